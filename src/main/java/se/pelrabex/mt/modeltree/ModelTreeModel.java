/*
 * Holds the Models tree as a list of type folders, each with its list of model headers, and
 * answers the JTree through the TreeModel methods. setModels rebuilds everything and reports one
 * structure change from the root. addModel, removeModel and updateModel edit single rows while
 * keeping both sort orders, and they report each insert or removal with its index. A folder is
 * created when its type's first model arrives and dropped when its last model leaves, so no folder
 * is ever empty. Rows are found by UUID with a linear search, and updateModel is a removal
 * followed by an add, which moves the row when its title changed.
 */
package se.pelrabex.mt.modeltree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * The tree of the Models sidebar: under a hidden root, one folder per model type that has
 * models ({@link TypeNode}), sorted by name, each holding its models sorted by title. Changed on
 * the event dispatch thread only.
 */
public class ModelTreeModel implements TreeModel {

    /**
     * Case is ignored and a null title sorts as an empty string, so untitled models come first.
     */
    private static final Comparator<MTModelHeader> BY_TITLE =
            (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(titleOf(a), titleOf(b));

    /**
     * Compared by identity in childrenOf, so the JTree must pass this same object back as the
     * parent.
     */
    private final Object root;
    private final List<TypeNode> types = new ArrayList<>();
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param root the root object, not shown
     */
    public ModelTreeModel(Object root) {
        this.root = root;
    }

    /**
     * Replaces the whole tree with the given models.
     */
    public void setModels(Collection<? extends MTModelHeader> models) {
        types.clear();
        for (MTModelHeader model : models) {
            // Grouping is by type id, and the folder keeps the ModelType of the first model seen
            // with that id.
            TypeNode node = findType(model.getTypeID());
            if (node == null) {
                node = new TypeNode(model.getTypeID(), model.getType());
                types.add(node);
            }
            node.models.add(model);
        }
        types.sort(TypeNode.BY_NAME);
        for (TypeNode node : types) {
            node.models.sort(BY_TITLE);
        }
        // A single structure event from the root makes listeners read the whole tree again instead
        // of receiving per-row inserts.
        fireStructureChanged();
    }

    /**
     * Adds a model at its place; a model already in the tree is shown with the given header.
     */
    public void addModel(MTModelHeader model) {
        // A UUID already in the tree is not added twice; it goes through updateModel, which
        // removes the old row and then calls back here once the row is gone.
        if (findModel(model.getUUID()) != null) {
            updateModel(model);
            return;
        }
        TypeNode node = findType(model.getTypeID());
        if (node == null) {
            node = new TypeNode(model.getTypeID(), model.getType());
            // The index is taken before the insert; the inserted event needs the child's index
            // after it is added, which is the same position.
            int index = insertionPoint(types, node, TypeNode.BY_NAME);
            types.add(index, node);
            fireInserted(new TreePath(root), index, node);
        }
        int index = insertionPoint(node.models, model, BY_TITLE);
        node.models.add(index, model);
        // The model's insert is reported after its folder's, so listeners already know the parent
        // folder.
        fireInserted(new TreePath(new Object[]{root, node}), index, model);
    }

    /**
     * Removes the model with the given UUID, and its type's folder once that is empty.
     */
    public void removeModel(String uuid) {
        TreePath path = findModel(uuid);
        if (path == null) {
            return;
        }
        // Index 1 of a path built by findModel is always the folder.
        TypeNode node = (TypeNode) path.getPathComponent(1);
        Object model = path.getLastPathComponent();
        int index = node.models.indexOf(model);
        node.models.remove(index);
        // The row's own removal is reported first, with the index it had, and then the folder's
        // removal if the folder has become empty.
        fireRemoved(path.getParentPath(), index, model);
        if (node.models.isEmpty()) {
            int typeIndex = types.indexOf(node);
            types.remove(typeIndex);
            fireRemoved(new TreePath(root), typeIndex, node);
        }
    }

    /**
     * Shows a model that is in the tree with a newer header, moved to where its title now sorts.
     */
    public void updateModel(MTModelHeader model) {
        if (findModel(model.getUUID()) != null) {
            // A model that is not in the tree is ignored here; only addModel adds new ones.
            removeModel(model.getUUID());
            addModel(model);
        }
    }

    /**
     * @return the path to the model with the given UUID, or null when it is not in the tree
     */
    public TreePath findModel(String uuid) {
        for (TypeNode node : types) {
            for (MTModelHeader model : node.models) {
                if (model.getUUID().equals(uuid)) {
                    // The path holds the tree's own header, not the argument's.
                    return new TreePath(new Object[]{root, node, model});
                }
            }
        }
        return null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return childrenOf(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return childrenOf(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return node instanceof MTModelHeader;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Models are renamed through the shell, not edited in the tree.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // A null parent or child gives -1, as the TreeModel contract asks.
        if (parent == null || child == null) {
            return -1;
        }
        return childrenOf(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    private List<?> childrenOf(Object parent) {
        if (parent == root) {
            return types;
        }
        if (parent instanceof TypeNode) {
            return ((TypeNode) parent).models;
        }
        // Models and unknown objects have no children, so getChildCount gives 0 for them.
        return List.of();
    }

    private TypeNode findType(String typeID) {
        for (TypeNode node : types) {
            if (node.typeID.equals(typeID)) {
                return node;
            }
        }
        return null;
    }

    private static <T> int insertionPoint(List<T> list, T item, Comparator<? super T> order) {
        int index = 0;
        // Moves past every element that sorts equal or lower, so a new item goes after its equals.
        // Example: titles alpha, Beta, delta and a new Charlie: alpha and Beta compare lower and
        // delta higher, so the index is 2.
        while (index < list.size() && order.compare(list.get(index), item) <= 0) {
            index++;
        }
        return index;
    }

    private static String titleOf(MTModelHeader model) {
        return model.getTitle() != null ? model.getTitle() : "";
    }

    private void fireStructureChanged() {
        TreeModelEvent evt = new TreeModelEvent(this, new TreePath(root));
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    private void fireInserted(TreePath parent, int index, Object child) {
        TreeModelEvent evt = new TreeModelEvent(this, parent, new int[]{index}, new Object[]{child});
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesInserted(evt);
        }
    }

    private void fireRemoved(TreePath parent, int index, Object child) {
        TreeModelEvent evt = new TreeModelEvent(this, parent, new int[]{index}, new Object[]{child});
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesRemoved(evt);
        }
    }

    /**
     * The folder of the models of one model type.
     */
    public static class TypeNode {

        private static final Comparator<TypeNode> BY_NAME =
                (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());

        private final String typeID;
        private final ModelType type;
        private final List<MTModelHeader> models = new ArrayList<>();

        TypeNode(String typeID, ModelType type) {
            this.typeID = typeID;
            this.type = type;
        }

        /**
         * @return the name of the model type, or its id when no extension names it
         */
        public String getName() {
            // When no type is given, or the type has no name, the folder shows the raw type id.
            return type != null && type.getName() != null ? type.getName() : typeID;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
