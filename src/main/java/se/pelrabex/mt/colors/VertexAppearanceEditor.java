package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Dialog for editing a vertex's color transformer and, when its drawable has border shapes, its
 * border stroke and color. The edits are previewed against a private color scheme, so the
 * repository's own scheme is never changed here.
 */
public class VertexAppearanceEditor extends UIDialog {

    /**
     * This value is returned when the editor window was cancelled.
     */
    public static final int CANCEL_OPTION = 0;

    /**
     * This value is returned when the changes made in the editor where OK'd.
     */
    public static final int OK_OPTION = 1;

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private int result = CANCEL_OPTION;
    private final MTColorScheme colorScheme;
    private MTColorTransformer transformer;
    private BasicStroke borderStroke;
    private Color borderColor;
    private final MTColorTransformer defaultTransformer;
    private final SymbolVariant variant;
    private final ColorTransformerEditor transformerEditor;
    private final ColorTransformerPreview preview;
    private StrokeEditor strokeEditor;
    /**
     * Set while the dialog itself pushes values into the editors, so the listeners don't treat
     * that as a user edit.
     */
    private boolean suppressUpdate;
    private final MTCompleteVertex vertex;
    private final Dimension defaultSize;
    private final boolean strokeTransformable;

    /**
     * Creates a dialog where the drawable style of the
     * represented vertex can be edited. The result can be retrieved using
     * {@link #getTransformer()} or {@link #getBorderStroke()} and {@link #getBorderColor()}.
     * @param parent the parent window, typically the application main window
     * @param modal if <code>true</code> the dialog will be modal, otherwise not
     * @param vertex the vertex to represent
     * @param vertexDefaultSize the default size that has been assigned to the type
     * via the renderer, as this may depend on drawable specific parameters.
     */
    public VertexAppearanceEditor(Frame parent, boolean modal, MTCompleteVertex vertex, Dimension vertexDefaultSize) {
        super(parent, modal);
        this.transformer = vertex.getColorTransformer();
        this.borderColor = vertex.getBorderColor();
        this.borderStroke = vertex.getBorderStroke();
        this.variant = vertex.getSymbol().getVariant();
        this.vertex = vertex;
        this.defaultSize = vertexDefaultSize;
        setTitle(langBundle.getString("Appearance"));
        initComponents();
        btnOk.setText(langBundle.getString("Ok"));
        btnCancel.setText(langBundle.getString("Cancel"));

        // The editor is assigned inline here because the listener registered further down depends
        // on it.
        pnlTransformer.add(transformerEditor = new ColorTransformerEditor(), BorderLayout.CENTER);
        // strokeEditor stays null when the drawable has no border shape, so every use of it is
        // guarded by this flag.
        strokeTransformable = isStrokeTransformable(vertex);
        if (strokeTransformable) {
            pnlTransformer.add(strokeEditor = new StrokeEditor(true), BorderLayout.SOUTH);
        }
        // The preview scheme is new and starts with the current scheme's border color and stroke
        // for this variant. defaultTransformer is used in the preview when the vertex has no
        // transformer of its own.
        final MTColorScheme currentScheme = ExtensionFramework.getStore().getCurrentRepository().getCurrentColorScheme();
        defaultTransformer = currentScheme.getTransformer(variant);
        colorScheme = ExtensionFramework.getStore().getServer().createColorScheme();
        colorScheme.setBorderColor(variant, currentScheme.getBorderColor(variant));
        colorScheme.setBorderStroke(variant, currentScheme.getBorderStroke(variant));
        pnlPreview.add(preview = new ColorTransformerPreview(colorScheme));
        transformerEditor.addPropertyChangeListener("transformer", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (!suppressUpdate) {
                    transformerChanged((MTColorTransformer) evt.getNewValue());
                }
            }
        });
        if (strokeTransformable) {
            strokeEditor.addPropertyChangeListener("custom-stroke", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!suppressUpdate) {
                        borderStroke = strokeEditor.getStroke();
                        borderColor = strokeEditor.getColor();
                        updatePreview();
                   }
                }
            });
            // Runs after the listener is attached and while suppressUpdate is false. Any
            // "custom-stroke" event this fires copies the values back and refreshes the preview,
            // which already exists at this point.
            strokeEditor.setStroke(vertex.getBorderColor(), vertex.getBorderStroke());
            strokeEditor.setTitle(langBundle.getString("BorderEditor.heading"));
        }
        // Must run after the preview and listeners are in place, since it renders the first
        // preview.
        setCurrentTransformer();
        pack();
    }

    /**
     * Shall be called after the dialog object has been disposed to establish
     * if the changes should be applied.
     * @return {@link #OK_OPTION} if the dialog was OK'd, {@link #CANCEL_OPTION}
     * otherwise.
     */
    public int getResult() {
        // The getters below return the live edit state even after a cancel, so callers should
        // check this value first.
        return result;
    }

    /**
     * Returns the created transformer. This should be called after the dialog
     * was closed.
     * @return the transformer manipulated through the dialog
     */
    public MTColorTransformer getTransformer() {
        return transformer;
    }

    /**
     * Returns the new border stroke. May be
     * <code>null</code>, which in that case represents the current default as
     * stored in the repositories current color scheme.
     * @return the new border stroke
     */
    public BasicStroke getBorderStroke() {
        return borderStroke;
    }

    /**
     * The present border color.
     * @return the color
     */
    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Loads the current transformer into the editor and draws the preview without calling
     * transformerChanged.
     */
    private void setCurrentTransformer() {
        suppressUpdate = true;
        transformerEditor.setTransformer(transformer);
        updatePreview();
        suppressUpdate = false;
    }

    private void transformerChanged(MTColorTransformer newTransformer) {
        transformer = newTransformer;
        updatePreview();
    }

    private void updatePreview() {
        // Compared by fully qualified name, so only that exact class takes this branch, not
        // subclasses. Swimlanes are previewed with the transformer even when it is null; other
        // drawables fall back to the scheme default.
        if (vertex.getDrawable().getClass().getName().equals("se.pelrabex.core.drawables.SwimlaneDrawable")) {
            colorScheme.setTransformer(variant, transformer);
        } else {
            colorScheme.setTransformer(variant, transformer == null ? defaultTransformer : transformer);
        }
        // borderStroke and borderColor may be null, which stands for the current scheme's
        // defaults.
        preview.update(new ColorTransformerPreview.DecoratedDrawable(vertex.getDrawable(), borderStroke,
                borderColor, this.variant, this.defaultSize, this.vertex.getSymbol().getTitle()));
    }

    /**
     * True when at least one shape index of the drawable is flagged as a border. A null drawable
     * gives false. The shape count is taken for the vertex's current bounds.
     */
    private boolean isStrokeTransformable(MTCompleteVertex vertex) {
        final Drawable drawable = vertex.getDrawable();
        if (drawable != null) {
            for (int i = 0; i < drawable.getShapeCount(vertex.getBounds()); i++) {
                if (drawable.isBorder(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        btnCancel = new JButton();
        btnOk = new JButton();
        pnlMain = new JPanel();
        pnlTransformer = new JPanel();
        pnlPreview = new JPanel();

        // Closing the window just disposes it, leaving result at CANCEL_OPTION.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        pnlMain.setLayout(new GridLayout(1, 2));

        pnlTransformer.setLayout(new BorderLayout());
        pnlMain.add(pnlTransformer);

        pnlPreview.setLayout(new BorderLayout());
        pnlMain.add(pnlPreview);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlMain, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 642, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Both buttons get the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 341, Short.MAX_VALUE)
                .addGap(14, 14, 14)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnOkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        // result is set before dispose() so it is ready once the dialog is gone. The transformer
        // is read from the editor once more to match what it shows.
        result = OK_OPTION;
        transformer = transformerEditor.getTransformer();
        dispose();
    }//GEN-LAST:event_btnOkActionPerformed

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Only disposes. Fields changed during editing keep their edited values, and result stays
        // CANCEL_OPTION.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnOk;
    private JPanel pnlMain;
    private JPanel pnlPreview;
    private JPanel pnlTransformer;
    // End of variables declaration//GEN-END:variables

}
