/*
 * Loads the current repository's descriptions, sorted by title without regard to case, and shows
 * them twice: as a list, and in a tree whose first level holds the object types (the models key,
 * then each symbol type's ID) and whose second level holds the descriptions connected to each, in
 * order. buildConnections turns each description's stored positions into that ordered map, which
 * FilteredDescriptionTreeModel then holds; every button edits through the tree model. The list's
 * selection, together with the filter check box, narrows the tree. Closing, by the button or the
 * window, saves every loaded description and disposes.
 */
package galvovan.repository.settings;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelper;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Manages where the descriptions (attribute types) of the current repository apply: the models
 * and each symbol type, with the descriptions connected to it in their order. A description is
 * connected to, or taken from, the chosen object types, and moved up or down among them; the view
 * can be narrowed to the object types a description applies to. The changed descriptions are
 * stored when the dialog closes.
 */
public class DescriptionsManager extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ExtensionsHelper helper;
    /**
     * The same description objects back the list, the tree's connections and the saves in close.
     */
    private final List<MTAttributeType> attributeTypes;
    private final FilteredDescriptionTreeModel treeModel;
    private final JList<MTAttributeType> typeList;
    private final JTree tree;
    private final JCheckBox filterBox;

    public DescriptionsManager(Frame parent, boolean modal, MTStore store) {
        super(parent, modal);
        setTitle(langBundle.getString("DescriptionsManager.title"));
        // With DO_NOTHING_ON_CLOSE the window's close button reaches windowClosing below instead
        // of just hiding the dialog, so closing that way also runs close and its saves.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
        attributeTypes = new ArrayList<>(store.getCurrentRepository().findAttributeTypes());
        // Sorting before the list and the tree are built gives both the same title order; since
        // List.sort is stable, descriptions with equal positions in buildConnections keep this
        // title order too.
        attributeTypes.sort(Comparator.comparing(MTAttributeType::getTitle, String.CASE_INSENSITIVE_ORDER));
        treeModel = new FilteredDescriptionTreeModel(helper, buildConnections());

        typeList = new JList<>(attributeTypes.toArray(new MTAttributeType[0]));
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        typeList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((MTAttributeType) value).getTitle(),
                        index, isSelected, cellHasFocus);
            }
        });
        typeList.addListSelectionListener(e -> {
            // Waiting for the end of an adjusting sequence refilters once per settled selection
            // rather than on every drag step.
            if (!e.getValueIsAdjusting()) {
                applyFilter();
            }
        });

        tree = new JTree(treeModel);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                    boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // Each tree node is rendered through describe, so descriptions show their title
                // and object-type keys a readable name.
                return super.getTreeCellRendererComponent(tree, describe(value), sel, expanded, leaf, row, hasFocus);
            }
        });

        filterBox = new JCheckBox(langBundle.getString("DescriptionsManager.onlyConnected"));
        // Ticking or unticking the box refilters right away using the list's current selection.
        filterBox.addActionListener(e -> applyFilter());

        JPanel left = new JPanel(new BorderLayout(0, 4));
        left.add(new JLabel(langBundle.getString("DescriptionsManager.descriptions")), BorderLayout.NORTH);
        left.add(new JScrollPane(typeList), BorderLayout.CENTER);
        left.add(filterBox, BorderLayout.SOUTH);

        JPanel right = new JPanel(new BorderLayout(0, 4));
        right.add(new JLabel(langBundle.getString("DescriptionsManager.objectTypes")), BorderLayout.NORTH);
        right.add(new JScrollPane(tree), BorderLayout.CENTER);
        JPanel treeButtons = new JPanel(new GridLayout(0, 1, 0, 4));
        treeButtons.add(new JButton(connectAction()));
        treeButtons.add(new JButton(connectEverywhereAction()));
        treeButtons.add(new JButton(disconnectAction()));
        treeButtons.add(new JButton(disconnectEverywhereAction()));
        treeButtons.add(new JButton(moveAction(true)));
        treeButtons.add(new JButton(moveAction(false)));
        JPanel treeButtonsHolder = new JPanel(new BorderLayout());
        treeButtonsHolder.add(treeButtons, BorderLayout.NORTH);
        right.add(treeButtonsHolder, BorderLayout.EAST);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // Puts the divider 240 pixels in, giving the description list a fixed starting width in
        // the 820-pixel-wide dialog.
        split.setDividerLocation(240);
        split.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JButton closeButton = new JButton(new AbstractAction(langBundle.getString("Close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(820, 560);
    }

    /**
     * The object types, the models first, each with its descriptions in their order.
     */
    private LinkedHashMap<String, List<MTAttributeType>> buildConnections() {
        // A LinkedHashMap keeps insertion order, which becomes the tree's top-level order: models
        // first, then the symbol types as the helper lists them.
        LinkedHashMap<String, List<MTAttributeType>> result = new LinkedHashMap<>();
        List<MTAttributeType> models = new ArrayList<>();
        for (MTAttributeType type : attributeTypes) {
            if (type.isConnectedToModels()) {
                models.add(type);
            }
        }
        // Example: descriptions A at model position 2 and B at position 0 give the models the
        // order B, A.
        models.sort(Comparator.comparingInt(MTAttributeType::getConnectedToModelPosition));
        result.put(BaseDescriptionTreeModel.MODEL_TYPE, models);
        for (final SymbolType symbolType : helper.getSymbolTypes()) {
            List<MTAttributeType> connected = new ArrayList<>();
            for (MTAttributeType type : attributeTypes) {
                // A symbol type with no connected description still gets an entry, with an empty
                // list.
                if (position(type, symbolType) != null) {
                    connected.add(type);
                }
            }
            // Only descriptions with a non-null position are in connected, so position always
            // yields a number to compare here; e.g. positions 1 and 0 put the second description
            // first.
            connected.sort(Comparator.comparingInt(t -> position(t, symbolType)));
            result.put(symbolType.getID(), connected);
        }
        return result;
    }

    /**
     * @return the description's position among those of the symbol type, or null if it is not
     *         connected to it
     */
    private static Integer position(MTAttributeType type, SymbolType symbolType) {
        // Matches on the symbol type's ID, not on object identity, so a key held by the
        // description counts even when it is a different SymbolType object from the helper's.
        for (Map.Entry<SymbolType, Integer> entry : type.getConnectedSymbolTypes().entrySet()) {
            if (entry.getKey().getID().equals(symbolType.getID())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String describe(Object value) {
        if (value instanceof MTAttributeType) {
            return ((MTAttributeType) value).getTitle();
        }
        // This test must come before the generic String case, since the models key is itself a
        // String and would otherwise be looked up as a symbol type.
        if (BaseDescriptionTreeModel.MODEL_TYPE.equals(value)) {
            return langBundle.getString("DescriptionsManager.models");
        }
        if (value instanceof String) {
            SymbolType type = helper.getSymbolType((String) value);
            // A key the helper does not know is shown as the raw key.
            return type == null ? (String) value : type.getName();
        }
        // Anything else, such as the root, falls back to String.valueOf.
        return String.valueOf(value);
    }

    private void applyFilter() {
        // null is passed when the box is unticked, and also when it is ticked but nothing is
        // selected in the list.
        treeModel.filter(filterBox.isSelected() ? typeList.getSelectedValue() : null);
    }

    /**
     * @return the object types (tree keys) of the tree's selection: each selected object type, and
     *         the object type of each selected description
     */
    private List<String> getSelectedObjectTypes() {
        List<String> result = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // Paths of two components end at an object-type row and paths of three at a
                // description row, and component 1 is the object type in both. Example: selecting
                // object type S and two descriptions under S yields the single entry S.
                if (path.getPathCount() >= 2) {
                    String objectType = (String) path.getPathComponent(1);
                    if (!result.contains(objectType)) {
                        result.add(objectType);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the description chosen in the tree, or else in the list
     */
    private MTAttributeType getChosenDescription() {
        // Only the tree's first selected path is considered; when it ends at an object type, or
        // nothing is selected, the list's selection is used.
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getLastPathComponent() instanceof MTAttributeType) {
            return (MTAttributeType) path.getLastPathComponent();
        }
        return typeList.getSelectedValue();
    }

    private Action connectAction() {
        return new AbstractAction(langBundle.getString("DescriptionsManager.connect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The description always comes from the list, not the tree, and is connected to
                // every object type picked in the tree, including the object type of a picked
                // description row.
                MTAttributeType type = typeList.getSelectedValue();
                if (type != null) {
                    for (String objectType : getSelectedObjectTypes()) {
                        treeModel.connectAttributeType(type, objectType);
                    }
                }
            }
        };
    }

    private Action connectEverywhereAction() {
        return new AbstractAction(langBundle.getString("DescriptionsManager.connectEverywhere")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTAttributeType type = typeList.getSelectedValue();
                if (type != null) {
                    // Needs only a description selected in the list; the tree's selection plays no
                    // part.
                    treeModel.connectAttributeTypeCompletely(type);
                }
            }
        };
    }

    private Action disconnectAction() {
        return new AbstractAction(langBundle.getString("DescriptionsManager.disconnect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath[] paths = tree.getSelectionPaths();
                if (paths == null) {
                    return;
                }
                for (TreePath path : paths) {
                    // Only description rows are acted on; selected object-type rows are skipped,
                    // so this action never clears a whole object type.
                    if (path.getPathCount() == 3) {
                        treeModel.disconnectAttributeType((String) path.getPathComponent(1),
                                (MTAttributeType) path.getLastPathComponent());
                    }
                }
            }
        };
    }

    private Action disconnectEverywhereAction() {
        return new AbstractAction(langBundle.getString("DescriptionsManager.disconnectEverywhere")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Here the tree's choice takes precedence, so a description row in the tree can be
                // removed everywhere without first finding it in the list.
                MTAttributeType type = getChosenDescription();
                if (type != null) {
                    treeModel.disconnectAttributeTypeCompletely(type);
                }
            }
        };
    }

    private Action moveAction(final boolean up) {
        return new AbstractAction(langBundle.getString(up ? "DescriptionsManager.moveUp" : "DescriptionsManager.moveDown")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath path = tree.getSelectionPath();
                // Acts on a single description row; object-type rows and an empty selection do
                // nothing.
                if (path == null || path.getPathCount() != 3) {
                    return;
                }
                String objectType = (String) path.getPathComponent(1);
                MTAttributeType type = (MTAttributeType) path.getLastPathComponent();
                if (up) {
                    treeModel.moveConnectionUp(objectType, type);
                } else {
                    treeModel.moveConnectionDown(objectType, type);
                }
                // The object type's branch was rebuilt; the moved description stays selected.
                TreePath moved = new TreePath(new Object[]{treeModel.getRoot(), objectType, type});
                // Expanding the parent first makes the moved row visible, so the selection lands
                // on a shown row.
                tree.expandPath(moved.getParentPath());
                tree.setSelectionPath(moved);
            }
        };
    }

    /**
     * Stores the descriptions and closes.
     */
    private void close() {
        try {
            // Every loaded description is saved, changed or not.
            for (MTAttributeType type : attributeTypes) {
                type.save();
            }
        } catch (RuntimeException ex) {
            // A RuntimeException from a save ends the loop and is shown; dispose below runs either
            // way, so the dialog always closes.
            ExceptionHandler.show(ex);
        }
        dispose();
    }
}
