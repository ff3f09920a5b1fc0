/*
 * Builds a lazily loaded Swing tree with the model's lists under one shared root and, under each
 * list, the results of running that list. Asking for a list's children the first time puts a
 * single LoadNode under it and starts an ExecuteWorker. The worker runs the list off the event
 * thread and stores the results, or one EmptyNode, in the children map. It then fires a structure
 * change so the tree rereads that list. Each list is run at most once per model, because its entry
 * is never removed from the map.
 */
package galvovan.gui.objectinfo.listtab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * Tree of relation lists for one object: the root holds the lists, and a list holds the results
 * of running it for the object. A list is run the first time its children are asked for; until
 * then it holds one {@link LoadNode}, and a list without results holds one {@link EmptyNode}.
 */
public class MTListTreeModel implements TreeModel {

    private static final String ROOT = "";

    private final List<MTList> lists;
    private final Long actionID;
    /**
     * Maps each list that has been asked for to its current child nodes. The entry first holds the
     * LoadNode, and done() later swaps in a new list rather than changing the old one.
     */
    private final Map<MTList, List<Object>> children = new HashMap<>();
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param lists    the lists under the root
     * @param actionID the ID of the object the lists are run for; null runs them without one
     */
    public MTListTreeModel(List<MTList> lists, Long actionID) {
        // Copied, so later changes to the caller's list do not change the root's children.
        this.lists = new ArrayList<>(lists);
        this.actionID = actionID;
    }

    /**
     * @return the root node, the same for every model
     */
    public static Object getRootValue() {
        return ROOT;
    }

    @Override
    public Object getRoot() {
        return ROOT;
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
        // The root and every list report as non-leaves even before a list has run, so the tree
        // offers to expand them. Results, LoadNode and EmptyNode are always leaves.
        return !(ROOT.equals(node) || node instanceof MTList);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // The tree is not edited.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Follows the TreeModel rule that a null parent or child gives -1 instead of a lookup.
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

    /**
     * Lists the root's lists, a list's cached or loading children, and nothing for any other node.
     */
    private List<? extends Object> childrenOf(Object parent) {
        if (ROOT.equals(parent)) {
            return lists;
        }
        if (parent instanceof MTList) {
            MTList list = (MTList) parent;
            List<Object> loaded = children.get(list);
            // The placeholder is stored before the worker starts, so further calls for this list
            // return the same list and do not start a second run.
            if (loaded == null) {
                loaded = new ArrayList<>();
                loaded.add(new LoadNode(list));
                children.put(list, loaded);
                new ExecuteWorker(list).execute();
            }
            return loaded;
        }
        return Collections.emptyList();
    }

    private void fireStructureChanged(MTList list) {
        // The path root → list tells listeners to reread that list's whole subtree, which replaces
        // the LoadNode with the results.
        TreeModelEvent evt = new TreeModelEvent(this, new Object[]{ROOT, list});
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    /**
     * Runs one list for the object and puts its results under it.
     */
    private class ExecuteWorker extends SwingWorker<List<Object>, Void> {

        private final MTList list;

        ExecuteWorker(MTList list) {
            this.list = list;
        }

        @Override
        protected List<Object> doInBackground() throws Exception {
            // The object ID is passed as the only string parameter; without an ID the list runs
            // with no parameters.
            String[] parameters = actionID == null ? new String[0] : new String[]{"" + actionID};
            List<Object> result = new ArrayList<>();
            // Any result type other than MODEL or DOCUMENT is read as symbols.
            if (list.getResultType() == MTListHeader.ResultType.MODEL) {
                MTIterator<MTModelHeader> it = list.execute(MTModelHeader.class, parameters);
                while (it.hasNext()) {
                    result.add(it.next());
                }
            } else if (list.getResultType() == MTListHeader.ResultType.DOCUMENT) {
                MTIterator<MTDocumentHeader> it = list.execute(MTDocumentHeader.class, parameters);
                while (it.hasNext()) {
                    result.add(it.next());
                }
            } else {
                MTIterator<MTSymbolHeader> it = list.execute(MTSymbolHeader.class, parameters);
                while (it.hasNext()) {
                    MTSymbolHeader symbol = it.next();
                    // Symbols are drawn with their variant's icon, which needs the full symbol.
                    result.add(symbol instanceof MTSymbol ? symbol : symbol.expand());
                }
            }
            return result;
        }

        @Override
        protected void done() {
            List<Object> result = new ArrayList<>();
            try {
                // A failed or interrupted run is only logged and leaves the result empty, so the
                // list then shows an EmptyNode just as a list without results does.
                result.addAll(get());
            } catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(MTListTreeModel.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (result.isEmpty()) {
                result.add(new EmptyNode());
            }
            children.put(list, result);
            fireStructureChanged(list);
        }
    }

    /**
     * Stands in a list's place while the list runs.
     */
    public static class LoadNode {

        private final MTList toLoad;

        public LoadNode(MTList toLoad) {
            this.toLoad = toLoad;
        }

        /**
         * @return the list being run
         */
        public MTList getToLoad() {
            return toLoad;
        }
    }

    /**
     * Stands in a list's place when it has no results.
     */
    public static class EmptyNode {
    }
}
