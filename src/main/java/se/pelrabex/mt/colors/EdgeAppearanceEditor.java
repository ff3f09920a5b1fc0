/*
 * Dialog for editing the stroke and stroke color of one edge, with a live preview. The constructor
 * copies the edge's values into fields, puts a StrokeEditor in the upper panel and a
 * ColorTransformerPreview in the lower one, and then loads the edge's values into the editor. Each
 * "custom-stroke" event from the editor copies its stroke and color back into the fields and
 * rebuilds the preview. The preview draws through a new color scheme seeded from the current
 * repository scheme for this edge type; the repository scheme is only read. After the dialog
 * closes, callers read getResult, then getStroke and getStrokeColor.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class EdgeAppearanceEditor extends UIDialog {

    public static final int CANCEL_OPTION = 0;

    public static final int OK_OPTION = 1;
    private static final ResourceBundle langBundle =
            Babel.getInstance().getLanguageBundle();
    /**
     * Stays CANCEL_OPTION unless Ok is pressed; pressing Cancel or closing the window both leave
     * it unchanged.
     */
    private int result = CANCEL_OPTION;
    /**
     * Scheme handed to the preview; it gets this edge type's stroke and stroke color copied from
     * the current scheme.
     */
    private final MTColorScheme colorScheme;
    /**
     * Last values taken from the editor; either may become null when the matching checkbox in the
     * editor is cleared.
     */
    private BasicStroke stroke;
    private Color strokeColor;
    private final EdgeType edgeType;
    private final ColorTransformerPreview preview;
    private StrokeEditor strokeEditor;
    private final MTCompleteEdge edge;

    public EdgeAppearanceEditor(Frame parent, boolean modal, MTCompleteEdge edge) {
        super(parent, modal);
        
         // Seeds the result fields with the edge's own values, so getStroke and getStrokeColor
         // return them unchanged if the user never edits anything.
         this.strokeColor = edge.getStrokeColor();
         this.stroke      = edge.getStroke();         
         this.edgeType    = edge.getType();
         this.edge        = edge; 
                
        
        
        
        setTitle(langBundle.getString("Appearance"));
        initComponents();
        // Replaces the fixed button labels set in initComponents with localized ones, so this must
        // run after initComponents.
        btnOk.setText(langBundle.getString("Ok"));
        btnCancel.setText(langBundle.getString("Cancel"));

        // Passing false keeps the separate color checkbox, so color and stroke can each be
        // switched off on their own.
        strokeEditor = new StrokeEditor(false );        
        pnlTransformer.add(strokeEditor,BorderLayout.CENTER);
        
        // Only the stroke and stroke color for this edge's type are copied from the repository's
        // current scheme into the preview's own scheme.
        MTColorScheme currentScheme = ExtensionFramework.getStore().getCurrentRepository().getCurrentColorScheme();
        colorScheme = ExtensionFramework.getStore().getServer().createColorScheme();

        colorScheme.setStroke(edgeType, currentScheme.getStroke(edgeType));
        colorScheme.setStrokeColor(edgeType, currentScheme.getStrokeColor(edgeType));


        preview = new ColorTransformerPreview(colorScheme);
        pnlPreview.add(preview);
       // Registered before the setStroke call below, but setStroke suppresses events, so loading
       // the edge's values does not reach this listener.
       strokeEditor.addPropertyChangeListener("custom-stroke", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                stroke      = strokeEditor.getStroke();        
                strokeColor = strokeEditor.getColor();
                
                updatePreview();
            }
        });

        // Enable the current value:
        strokeEditor.setStroke(edge.getStrokeColor(),edge.getStroke());
        strokeEditor.setTitle(langBundle.getString("EdgeAppearanceEditor.title"));
        // Needed because the suppressed setStroke call above never triggers the listener; the
        // first preview is drawn here from the seeded fields.
        updatePreview();

    }

    /**
     * Returns one of {@link #CANCEL_OPTION} or {@link #OK_OPTION}.
     */
    public int getResult() {
        return result;
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    /**
     * Wraps a new base drawable with the current stroke, color, edge type and edge title; a null
     * stroke or color from the editor is passed through as it is.
     */
    private void updatePreview() {
        preview.update(new ColorTransformerPreview.DecoratedDrawable(createEdgeDrawable(), stroke, strokeColor, edgeType, edge.getTitle()));
    }

    /**
     * Returns the drawable from the first registered factory that supports this edge type. If none
     * does, it falls back to the null drawable from DrawableSupport, and it returns null when that
     * service is absent too.
     */
    private Drawable createEdgeDrawable() {
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsEdgeType(edgeType)) {
                return factory.createDrawable(edgeType);
            }
        }
        DrawableSupport support = ExtensionFramework.getService(DrawableSupport.class);
        return support == null ? null : support.createNullDrawable();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCancel = new JButton();
        btnOk = new JButton();
        jSeparator2 = new JSeparator();
        pnlMain = new JPanel();
        pnlTransformer = new JPanel();
        pnlPreview = new JPanel();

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

        // Two equal rows: the stroke editor on top, the preview below.
        pnlMain.setLayout(new GridLayout(2, 1));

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
                    .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSeparator2, GroupLayout.DEFAULT_SIZE, 399, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives Ok and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * This is the only path that sets OK_OPTION; dispose closes the dialog, so a modal caller
     * resumes and can read the result.
     */
    private void btnOkActionPerformed(ActionEvent evt) {
        result = OK_OPTION;
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnOk;
    private JSeparator jSeparator2;
    private JPanel pnlMain;
    private JPanel pnlPreview;
    private JPanel pnlTransformer;
    // End of variables declaration//GEN-END:variables
}
