/*
 * Feeds a JTree from a document service, reading each folder's children lazily and caching them.
 * Every TreeModel query for a parent goes through childrenOf. On first use it reads the folder
 * from the service, keeps only folders and documents, and stores that list. Later calls to
 * getChild, getChildCount and getIndexOfChild all use the stored list, so their indexes stay
 * consistent. Nothing is ever read again, so changes in the service after a folder was opened do
 * not show.
 */
package galvovan.sidebars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * The tree of a document service: folders ({@link DocumentHierarchy}) hold folders and documents
 * ({@link Document}), which are the leaves. A folder's content is read from the service once, the
 * first time it is asked for.
 */
public class DocumentTreeModel implements TreeModel {

    private final DocumentHierarchy root;
    /**
     * Keyed by object identity, not equals: two distinct objects for the same folder each get
     * their own read and their own list.
     */
    private final Map<Object, List<?>> children = new IdentityHashMap<>();
    private final EventListenerList listeners = new EventListenerList();

    public DocumentTreeModel(DocumentHierarchy root) {
        this.root = root;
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
        // Anything that is not a folder counts as a leaf, including a document and any object the
        // tree does not know.
        return !(node instanceof DocumentHierarchy);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Documents and folders are not renamed from the tree.
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        // indexOf compares with equals on the cached list; a child that is not in it, or a parent
        // that is a document, gives -1.
        return childrenOf(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(javax.swing.event.TreeModelListener l) {
        listeners.add(javax.swing.event.TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(javax.swing.event.TreeModelListener l) {
        listeners.remove(javax.swing.event.TreeModelListener.class, l);
    }

    private List<?> childrenOf(Object parent) {
        if (!(parent instanceof DocumentHierarchy)) {
            // Documents and other non-folders have no children; this path reads nothing and caches
            // nothing.
            return Collections.emptyList();
        }
        List<?> result = children.get(parent);
        if (result == null) {
            List<Object> read = new ArrayList<>();
            try {
                List<?> content = ((DocumentHierarchy) parent).getChildren();
                if (content != null) {
                    for (Object o : content) {
                        // Only folders and documents can be shown.
                        if (o instanceof DocumentHierarchy || o instanceof Document) {
                            read.add(o);
                        }
                    }
                }
            } catch (DocumentServiceException ex) {
                // A failed read is logged, and the folder keeps whatever was collected before the
                // failure; it is never read again.
                Logger.getLogger(DocumentTreeModel.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Even an empty result is stored, so each folder is read from the service at most
            // once.
            children.put(parent, read);
            result = read;
        }
        return result;
    }
}
