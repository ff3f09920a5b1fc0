/*
 * Edits one colour profile in a dialog. On the left is a list of every symbol variant and edge
 * type from the installed extensions; on the right, the editor card for the selected item sits
 * next to a preview. Selecting an item runs showSelected, which loads the profile's values into
 * the editors while suppressUpdate is set. Later edits fire property changes that write straight
 * into the scheme object and refresh the preview. The changes reach storage only when OK runs save
 * on a worker thread; Cancel disposes the dialog without saving.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Edits a colour profile: for each symbol variant of the installed extensions its colour
 * transformer and border, for each edge type its stroke and colour, with a preview. OK saves the
 * profile (and rereads it where it is the current repository's); Cancel leaves it as stored.
 */
public class ColorSchemeEditor extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Names of the three cards in editors: the symbol card (transformer and border editors), the
     * edge card, and an empty card for when nothing is selected.
     */
    private static final String SYMBOL_CARD = "symbol";
    private static final String EDGE_CARD = "edge";
    private static final String EMPTY_CARD = "empty";

    /**
     * Every editor change is written into this object at once, and save persists it. When it is
     * null the list is never put in the dialog and nothing is selected, so showSelected and the
     * edit listeners never run.
     */
    private final MTColorScheme scheme;
    /**
     * Holds SymbolVariant and EdgeType objects side by side, hence the Object element type and the
     * instanceof checks throughout.
     */
    private final JList<Object> items;
    private final ColorTransformerEditor transformerEditor = new ColorTransformerEditor();
    /**
     * Separate stroke editors sit on the symbol card and the edge card, each with its own listener
     * writing to its own part of the scheme.
     */
    private final StrokeEditor borderEditor = new StrokeEditor(true);
    private final StrokeEditor edgeEditor = new StrokeEditor(false);
    private final ColorTransformerPreview preview;
    private final CardLayout cards = new CardLayout();
    private final JPanel editors = new JPanel(cards);
    /**
     * Set while the dialog pushes the selected item's values into the editors.
     */
    private boolean suppressUpdate;

    /**
     * @param parent the colour profiles manager
     * @param modal whether the dialog blocks its owner
     * @param scheme the profile to edit; null shows a message and no editor
     */
    public ColorSchemeEditor(Dialog parent, boolean modal, MTColorScheme scheme) {
        super(parent, modal);
        this.scheme = scheme;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // A null scheme gives the bare title.
        setTitle(langBundle.getString("Edit_Profile") + (scheme != null ? " - " + scheme.getTitle() : ""));
        // Built before the null check below, so the preview is handed the null scheme too.
        preview = new ColorTransformerPreview(scheme);

        DefaultListModel<Object> model = new DefaultListModel<>();
        // The order from collectItems is kept: variants by name, then edge types by name.
        for (Object item : collectItems()) {
            model.addElement(item);
        }
        items = new JList<>(model);
        items.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        items.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Anything that is not a SymbolVariant is taken as an EdgeType, since collectItems
                // yields only those two.
                String text = value instanceof SymbolVariant ? ((SymbolVariant) value).getName()
                        : ((EdgeType) value).getName();
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        items.addListSelectionListener(e -> {
            // Reacts only once a selection change settles, so dragging across the list doesn't
            // reload the editors for every row passed.
            if (!e.getValueIsAdjusting()) {
                showSelected();
            }
        });

        JPanel symbolCard = new JPanel(new BorderLayout());
        symbolCard.add(transformerEditor, BorderLayout.CENTER);
        symbolCard.add(borderEditor, BorderLayout.SOUTH);
        JPanel edgeCard = new JPanel(new BorderLayout());
        edgeCard.add(edgeEditor, BorderLayout.NORTH);
        editors.add(symbolCard, SYMBOL_CARD);
        editors.add(edgeCard, EDGE_CARD);
        editors.add(new JPanel(), EMPTY_CARD);
        // Starts on the empty card until an item is selected.
        cards.show(editors, EMPTY_CARD);
        edgeEditor.setTitle(langBundle.getString("EdgeAppearanceEditor.title"));

        // Writes back only real user edits. suppressUpdate is set while showSelected loads values,
        // and the instanceof check keeps this card's change from being applied while an edge type
        // is selected.
        transformerEditor.addPropertyChangeListener("transformer", evt -> {
            if (!suppressUpdate && items.getSelectedValue() instanceof SymbolVariant) {
                scheme.setTransformer((SymbolVariant) items.getSelectedValue(), transformerEditor.getTransformer());
                updatePreview();
            }
        });
        borderEditor.addPropertyChangeListener("custom-stroke", evt -> {
            if (!suppressUpdate && items.getSelectedValue() instanceof SymbolVariant) {
                SymbolVariant variant = (SymbolVariant) items.getSelectedValue();
                // Stroke and colour are written together because the one custom-stroke event
                // covers both.
                scheme.setBorderStroke(variant, borderEditor.getStroke());
                scheme.setBorderColor(variant, borderEditor.getColor());
                updatePreview();
            }
        });
        edgeEditor.addPropertyChangeListener("custom-stroke", evt -> {
            if (!suppressUpdate && items.getSelectedValue() instanceof EdgeType) {
                EdgeType type = (EdgeType) items.getSelectedValue();
                scheme.setStroke(type, edgeEditor.getStroke());
                scheme.setStrokeColor(type, edgeEditor.getColor());
                updatePreview();
            }
        });

        // GridLayout gives the editor cards and the preview equal halves of the right side.
        JPanel right = new JPanel(new GridLayout(1, 2, 8, 0));
        right.add(editors);
        right.add(preview);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(items), right);
        // The item list starts 220 pixels wide.
        split.setDividerLocation(220);

        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.addActionListener(e -> save());
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        if (scheme == null) {
            // Without a profile only the message shows and OK is disabled, which leaves Cancel as
            // the only action.
            content.add(new JLabel(langBundle.getString("ColorSchemeEditor.notFound")), BorderLayout.CENTER);
            ok.setEnabled(false);
        } else {
            content.add(split, BorderLayout.CENTER);
        }
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter triggers OK, and so save.
        getRootPane().setDefaultButton(ok);
        setSize(900, 520);
        // Selecting the first item runs showSelected through the listener, so the dialog opens
        // with an editor filled in. This is skipped for a null profile, whose values can't be
        // read, and for an empty list.
        if (scheme != null && !model.isEmpty()) {
            items.setSelectedIndex(0);
        }
    }

    /**
     * The symbol variants of the installed extensions, then their edge types, each by name.
     */
    private static List<Object> collectItems() {
        // The sets drop variants and edge types reported more than once, whether by several
        // extensions or by several pairs of symbol types.
        Set<SymbolVariant> variants = new LinkedHashSet<>();
        Set<EdgeType> edgeTypes = new LinkedHashSet<>();
        // When the framework is not started, both sets stay empty and the dialog shows only the
        // empty card.
        if (ExtensionFramework.isStarted()) {
            for (ModelExtension ext : ExtensionFramework.getServices(ModelExtension.class)) {
                for (SymbolType from : ext.getSymbolTypes()) {
                    variants.addAll(from.getVariants());
                    // Edge types come from the recommendations for every ordered pair of the
                    // extension's symbol types, a type with itself included: three symbol types
                    // mean nine calls.
                    for (SymbolType to : ext.getSymbolTypes()) {
                        edgeTypes.addAll(ext.getEdgeRecommendations(from, to));
                    }
                }
            }
        }
        List<SymbolVariant> sortedVariants = new ArrayList<>(variants);
        Collections.sort(sortedVariants, Comparator.comparing(SymbolVariant::getName));
        List<EdgeType> sortedEdges = new ArrayList<>(edgeTypes);
        Collections.sort(sortedEdges, Comparator.comparing(EdgeType::getName));
        // Variants come first, then edge types.
        List<Object> result = new ArrayList<>(sortedVariants);
        result.addAll(sortedEdges);
        return result;
    }

    private void showSelected() {
        Object selected = items.getSelectedValue();
        // Set before the editors are filled, so the change events they fire are not written back
        // into the scheme; the finally block clears it even if a setter throws.
        suppressUpdate = true;
        try {
            if (selected instanceof SymbolVariant) {
                SymbolVariant variant = (SymbolVariant) selected;
                transformerEditor.setTransformer(scheme.getTransformer(variant));
                borderEditor.setStroke(scheme.getBorderColor(variant), scheme.getBorderStroke(variant));
                cards.show(editors, SYMBOL_CARD);
            } else if (selected instanceof EdgeType) {
                EdgeType type = (EdgeType) selected;
                edgeEditor.setStroke(scheme.getStrokeColor(type), scheme.getStroke(type));
                cards.show(editors, EDGE_CARD);
            } else {
                cards.show(editors, EMPTY_CARD);
            }
        } finally {
            suppressUpdate = false;
        }
        // Runs after the flag is cleared, once per selection.
        updatePreview();
    }

    private void updatePreview() {
        Object selected = items.getSelectedValue();
        if (selected instanceof SymbolVariant) {
            SymbolVariant variant = (SymbolVariant) selected;
            preview.update(new ColorTransformerPreview.DecoratedDrawable(createDrawable(variant, null), null, null,
                    variant, variant.getDefaultSize(), variant.getName()));
        } else if (selected instanceof EdgeType) {
            EdgeType type = (EdgeType) selected;
            preview.update(new ColorTransformerPreview.DecoratedDrawable(createDrawable(null, type), null, null,
                    type, type.getName()));
        } else {
            preview.update((ColorTransformerPreview.DecoratedDrawable) null);
        }
    }

    /**
     * The drawable of the first factory that supports the variant or edge type, or the null
     * drawable when none does.
     */
    private static Drawable createDrawable(SymbolVariant variant, EdgeType edgeType) {
        // The first factory in service order that supports the item wins; within each factory the
        // variant is tested before the edge type, though callers pass only one of the two.
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (variant != null && factory.supportsSymbolVariant(variant)) {
                return factory.createDrawable(variant);
            }
            if (edgeType != null && factory.supportsEdgeType(edgeType)) {
                return factory.createDrawable(edgeType);
            }
        }
        DrawableSupport support = ExtensionFramework.getService(DrawableSupport.class);
        // Null when no DrawableSupport service is registered; the preview then gets a null
        // drawable.
        return support == null ? null : support.createNullDrawable();
    }

    private void save() {
        // The dialog stays busy until done runs, on success or failure.
        setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs on a worker thread; an exception from saving or from the repository check
                // reaches done through get.
                scheme.save();
                // Open models take the new colours where this is the repository's profile.
                MTStore store = ExtensionFramework.getStore();
                if (store != null && store.getCurrentRepository() != null) {
                    MTColorSchemeHeader current = store.getCurrentRepository().findColorScheme();
                    if (current != null && current.getID() == scheme.getID()) {
                        store.updateColorScheme();
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    get();
                    // Closes only after a successful save; on failure the dialog stays open with
                    // its edits, so the user can press OK again or cancel.
                    dispose();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ColorSchemeEditor.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(ColorSchemeEditor.this,
                            langBundle.getString("ColorSchemeEditor.saveFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
