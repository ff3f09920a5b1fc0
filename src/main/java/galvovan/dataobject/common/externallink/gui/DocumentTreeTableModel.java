/*
 * Supplies a read-only tree table of document headers from an MTStore under one fixed String root.
 * A DocInfoWorker started by reload() fetches all document ids in the background. Up to BATCH_SIZE
 * ids are shown flat under the root; larger sets are cut into DocumentBatch nodes whose middle
 * headers are fetched only when a batch is first expanded, searched or inserted into. Until a list
 * exists, the root and any unloaded batch show a single "Loading..." placeholder string. The
 * documents and batches fields are never both non-null, every navigation method branches on which
 * one is set, and listeners learn of each change through TreeModelEvents.
 */
package galvovan.dataobject.common.externallink.gui;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * TreeTableModel for displaying documents. Documents are
 * displayed in a tree structure, and loaded in batches on demand.
 */
public class DocumentTreeTableModel implements TreeTableModel {

    /**
     * Number of columns; the column indices below run from 0 to COL_COUNT - 1.
     */
    public static final int COL_COUNT = 5;
    /**
     * Column index in the table representing the object's title.
     */
    public static final int COL_TITLE = 0;
    /**
     * Column index in the table representing the object's owner.
     */
    public static final int COL_OWNER = 1;
    /**
     * Column index in the table representing the time of the last modification
     * of the object.
     */
    public static final int COL_LAST_MOD = 2;
    /**
     * Column index in the table representing the name of the user who modified
     * the object last.
     */
    public static final int COL_LAST_MOD_BY = 3;
    /**
     * Column index in the table representing the types of the object.
     */
    public static final int COL_TYPES = 4;
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Largest id count shown as a flat list; above it, ids are grouped into batches of this many,
     * and the final batch may hold one more.
     */
    private static final int BATCH_SIZE = 1000;
    private MTStore store;
    private EventListenerList listeners = new EventListenerList();
    /**
     * Root node; the navigation methods recognise it by identity (==), not by equality.
     */
    private Object root = "Documents";
    /**
     * Once loading ends exactly one of batches and documents is set; both are null while
     * DocInfoWorker runs, which is what makes the root show its placeholder.
     */
    private List<DocumentBatch> batches;
    private List<MTDocumentHeader> documents;
    /**
     * True from reload() until DocInfoWorker.done(); the search methods find nothing while it is
     * set.
     */
    private boolean loadingDocInfo = true;
    /**
     * Language UUID at the time of the last reload, compared in validateModel().
     */
    private String languageUUID;

    public DocumentTreeTableModel(MTStore store) {
        this.store = store;
        reload();
    }

    public boolean isLoaded() {
        return !loadingDocInfo;
    }

    /**
     * Reloads from the store when its current language differs from the one recorded at the last
     * reload; otherwise it only makes listeners re-read the whole tree.
     */
    public void validateModel() {
        if (!store.getCurrentLanguage().getUUID().equals(languageUUID)) {
            reload();
        } else {
            fireTreeStructureChanged(root);
        }
    }

    /**
     * Inserts doc in case-insensitive title order and returns the path it will have. The list
     * change and the insert event are posted to the event thread, so the returned path matches the
     * model only once that runnable has run. Throws IllegalStateException while neither list
     * exists.
     */
    public TreePath addDocument(final MTDocumentHeader doc) {
        if (documents != null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // Stops at the first document whose title sorts after doc, so equal titles go
                    // after existing ones; e.g. 'b' among 'a', 'B', 'c' lands at index 2.
                    int row = 0;
                    for (; row < documents.size(); row++) {
                        MTDocumentHeader other = documents.get(row);
                        if (doc.getTitle().compareToIgnoreCase(other.getTitle()) < 0) {
                            break;
                        }
                    }
                    documents.add(row, doc);
                    fireDocumentInserted(null, doc);
                }
            });
            return new TreePath(new Object[]{root, doc});
        } else if (batches != null) {
            // Picks the first batch whose last title sorts after doc; if none does, the loop ends
            // with batch set to the final batch, so titles beyond every range go there.
            DocumentBatch batch = null;
            for (int i = 0; i < batches.size(); i++) {
                batch = batches.get(i);
                if (doc.getTitle().compareToIgnoreCase(batch.getLast().getTitle()) < 0) {
                    break;
                }
            }
            final DocumentBatch insertBatch = batch;
            // Loads the batch's middle headers synchronously on the calling thread if no load has
            // begun, so the insert index is taken against the full list rather than only its two
            // end headers.
            if (!insertBatch.isLoadStarted()) {
                insertBatch.setLoadStarted();
                insertBatch.loadBatch();
            }
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    insertBatch.addDocument(doc);
                    fireDocumentInserted(insertBatch, doc);
                }
            });
            return new TreePath(new Object[]{root, batch, doc});
        }
        throw new IllegalStateException("Document tree is not loaded.");
    }

    /**
     * Indices are gathered before removal, since the event must report each child's position in
     * the list it was removed from. Only loaded batches are searched, and no event is fired where
     * none of the given documents is found.
     */
    public void removeDocuments(Collection<MTDocumentHeader> removedDocs) {
        if (documents != null) {
            List<Integer> indexList = new ArrayList<Integer>();
            for (MTDocumentHeader doc : removedDocs) {
                int index = documents.indexOf(doc);
                if (index != -1) {
                    indexList.add(index);
                }
            }
            if (!indexList.isEmpty()) {
                documents.removeAll(removedDocs);
                Object[] path = {root};
                fireDocumentsRemoved(path, indexList);
            }
        } else if (batches != null) {
            for (DocumentBatch batch : batches) {
                if (batch.isLoaded()) {
                    List<Integer> indexList = new ArrayList<Integer>();
                    for (MTDocumentHeader doc : removedDocs) {
                        int index = batch.indexOf(doc);
                        if (index != -1) {
                            indexList.add(index);
                        }
                    }
                    if (!indexList.isEmpty()) {
                        batch.removeDocuments(removedDocs);
                        Object[] path = {root, batch};
                        fireDocumentsRemoved(path, indexList);
                    }
                }
            }
        }
    }

    /**
     * Clears both lists so the root shows its placeholder, records the current language for
     * validateModel(), and starts a new background load; the tree is filled when that worker
     * finishes.
     */
    public void reload() {
        loadingDocInfo = true;
        documents = null;
        batches = null;
        languageUUID = store.getCurrentLanguage().getUUID();
        fireTreeStructureChanged(root);
        new DocInfoWorker().execute();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Object.class;
    }

    @Override
    public int getColumnCount() {
        return COL_COUNT;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case COL_TITLE:
                return langBundle.getString("Title");
            case COL_OWNER:
                return langBundle.getString("Owner");
            case COL_LAST_MOD:
                return langBundle.getString("Last_modified");
            case COL_LAST_MOD_BY:
                return langBundle.getString("Last_modified_by");
            case COL_TYPES:
                return langBundle.getString("Types");
            default:
                throw new IllegalArgumentException("Column index out of range: " + column);
        }
    }

    @Override
    public int getHierarchicalColumn() {
        return COL_TITLE;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        // The root shows its own value in every column.
        if (node == root) {
            return root;
        }
        if (node instanceof MTDocumentHeader) {
            MTDocumentHeader doc = (MTDocumentHeader) node;
            switch (column) {
                // The title column returns the header object itself rather than its title string.
                case COL_TITLE:
                    return doc;
                case COL_OWNER:
                    return doc.getOwnerName();
                case COL_LAST_MOD:
                    return StringUtil.dateTime(doc.getLastModified());
                case COL_LAST_MOD_BY:
                    return doc.getLastModifiedByName();
                case COL_TYPES:
                    return typesString(doc);
                default:
                    throw new IllegalArgumentException("Column index out of range: " + column);
            }
        } else if (node instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) node;
            // A batch shows its range label only in the title column.
            return column == COL_TITLE ? batch.getCompoundTitle() : "";
        } else {
            return column == COL_TITLE ? node.toString() : "";
        }
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            if (batches == null && documents == null) {
                return langBundle.getString("Loading...");
            } else if (batches == null) {
                return documents.get(index);
            } else {
                return batches.get(index);
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            if (batch.isLoaded()) {
                return batch.getDocument(index);
            } else {
                // Asking for a child of an unloaded batch starts a BatchWorker once, guarded by
                // the loadStarted flag; the placeholder stays until the worker's done() makes
                // listeners re-read that batch.
                String ret = langBundle.getString("Loading...");
                if (!batch.isLoadStarted()) {
                    batch.setLoadStarted();
                    new BatchWorker(batch).execute();
                }
                return ret;
            }
        }
        throw new IllegalStateException("Documents should not have children");
    }

    @Override
    public int getChildCount(Object parent) {
        // Counts must agree with getChild: one placeholder child for the root while loading and
        // for any unloaded batch.
        if (parent == root) {
            if (batches == null && documents == null) {
                return 1;
            } else if (batches == null) {
                return documents.size();
            } else {
                return batches.size();
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            return batch.isLoaded() ? batch.size() : 1;
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            if (batches == null && documents == null) {
                return 0;
            }
            if (batches == null) {
                return documents.indexOf(child);
            } else {
                return batches.indexOf(child);
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            // Index 0 of an unloaded batch is its placeholder's position.
            return batch.isLoaded() ? batch.indexOf(child) : 0;
        }
        return -1;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Besides headers, any String other than the root is a leaf, which covers the placeholder
        // strings.
        return (node instanceof MTDocumentHeader) || (node != root && (node instanceof String));
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * Makes sure the batch whose title range covers the search prefix is loaded before
     * getSearchPath looks inside it. If a BatchWorker already began the load, the calling thread
     * polls every 100 ms until it finishes; otherwise the batch is loaded directly on the calling
     * thread.
     */
    public void loadBatch(String searchString) {
        if (!loadingDocInfo && batches != null) {
            DocumentBatch batch = findBatch(searchString);
            if (batch != null && !batch.isLoaded()) {
                if (batch.isLoadStarted()) {
                    while (!batch.isLoaded()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                } else {
                    batch.setLoadStarted();
                    batch.loadBatch();
                }
            }
        }
    }

    /**
     * Returns the path to the first document whose title starts with searchString, ignoring case.
     * Returns null while loading, when no batch range covers the prefix, when that batch is not
     * loaded yet, or when nothing matches.
     */
    public Object[] getSearchPath(String searchString) {
        if (!loadingDocInfo) {
            if (batches == null) {
                for (MTDocumentHeader doc : documents) {
                    if (doc.getTitle().toLowerCase().startsWith(searchString.toLowerCase())) {
                        return new Object[]{root, doc};
                    }
                }
            } else {
                DocumentBatch batch = findBatch(searchString);
                if (batch != null && batch.isLoaded()) {
                    MTDocumentHeader doc = batch.findDocument(searchString);
                    if (doc != null) {
                        return new Object[]{root, batch, doc};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Batch bounds are cut to the search string's length so a prefix is compared with prefixes of
     * the same size; e.g. 'ap' against a batch from 'Apple' to 'Banana' compares with 'ap' and
     * 'ba' and matches. The first matching batch wins, and batches holding no headers are skipped.
     */
    private DocumentBatch findBatch(String searchString) {
        if (!loadingDocInfo) {
            for (DocumentBatch batch : batches) {
                if (batch.size() > 0) {
                    String first = batch.getFirst().getTitle().toLowerCase();
                    if (first.length() > searchString.length()) {
                        first = first.substring(0, searchString.length());
                    }
                    String last = batch.getLast().getTitle().toLowerCase();
                    if (last.length() > searchString.length()) {
                        last = last.substring(0, searchString.length());
                    }
                    if (searchString.compareToIgnoreCase(first) >= 0
                            && searchString.compareToIgnoreCase(last) <= 0) {
                        return batch;
                    }
                }
            }
        }
        return null;
    }

    private void fireTreeStructureChanged(Object ... path) {
        TreeModelEvent evt = new TreeModelEvent(this, path);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    /**
     * Called after the document is in its list, since the index is read back from that list; a
     * null batch means the flat list under the root.
     */
    private void fireDocumentInserted(DocumentBatch batch, MTDocumentHeader doc) {
        Object[] path = batch == null ? new Object[]{root} : new Object[]{root, batch};
        Object[] children = new Object[]{doc};
        int[] indices = batch == null ? new int[]{documents.indexOf(doc)} : new int[]{batch.indexOf(doc)};
        TreeModelEvent evt = new TreeModelEvent(this, path, indices, children);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesInserted(evt);
        }
    }

    /**
     * Indices are sorted ascending, as TreeModelEvent expects, and no child objects are passed.
     */
    private void fireDocumentsRemoved(Object[] parentPath, List<Integer> indexList) {
        Collections.sort(indexList);
        int[] indices = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            indices[i] = indexList.get(i);
        }
        TreeModelEvent evt = new TreeModelEvent(this, parentPath, indices, null);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesRemoved(evt);
        }
    }

    /**
     * Joins the type titles with ', '; an empty list gives an empty string.
     */
    private String typesString(MTDocumentHeader doc) {
        String titleString = "";
        List<String> titles = doc.getTypeTitles();
        for (int i = 0; i < titles.size(); i++) {
            titleString += titles.get(i);
            if (i < titles.size() - 1) {
                titleString += ", ";
            }
        }
        return titleString;
    }

    /**
     * Produces either a list of headers, when there are at most BATCH_SIZE ids, or a list of
     * DocumentBatch objects; done() tells them apart by the type of the first element.
     */
    private class DocInfoWorker extends SwingWorker<List, Object> {

        @Override
        protected List doInBackground() throws Exception {
            List<Long> idList = store.getCurrentRepository().findDocumentIDs();
            if (idList.size() <= BATCH_SIZE) {
                return store.getDocumentStore().findDocumentHeaders(idList);
            } else {
                List<DocumentBatch> list = new ArrayList<DocumentBatch>();
                List<Long> titleIDList = new ArrayList<Long>();
                List<Long> tmp = new ArrayList<Long>();
                // Starts a new batch when tmp is empty and closes it at BATCH_SIZE ids or at the
                // final id, adding each batch's first and last id to titleIDList as a pair.
                // Closing is skipped at the second-to-last id so the final batch never holds a
                // single id, which loadBatch needs because it strips both a first and a last id;
                // with 2001 ids the batches get 1000 and 1001.
                for (int i = 0; i < idList.size(); i++) {
                    if (tmp.isEmpty()) {
                        titleIDList.add(idList.get(i));
                    }
                    tmp.add(idList.get(i));
                    if ((tmp.size() == BATCH_SIZE || i == idList.size() - 1) && i != idList.size() - 2) {
                        list.add(new DocumentBatch(tmp));
                        titleIDList.add(idList.get(i));
                        tmp = new ArrayList<Long>();
                    }
                }
                // Reads the headers two at a time, taking them to come back in titleIDList order:
                // entries 2k and 2k+1 are batch k's first and last.
                List<MTDocumentHeader> firstAndLast = store.getDocumentStore().findDocumentHeaders(titleIDList);
                for (int i = 0; i < firstAndLast.size(); i += 2) {
                    DocumentBatch batch = list.get(i / 2);
                    batch.setFirstAndLast(firstAndLast.get(i), firstAndLast.get(i + 1));
                }
                // Each label needs the neighbouring batches; the first and the last batch have
                // none on their outer side.
                for (int i = 0; i < list.size(); i++) {
                    DocumentBatch batch = list.get(i);
                    MTDocumentHeader previous = i == 0 ? null : list.get(i - 1).getLast();
                    MTDocumentHeader next = i == list.size() - 1 ? null : list.get(i + 1).getFirst();
                    batch.calculateTitles(previous, next);
                }
                return list;
            }
        }

        /**
         * Runs on the event thread. get() rethrows any failure from the background work, which is
         * logged and leaves an empty flat list. Either way the finally block ends the loading
         * state and makes listeners re-read the tree.
         */
        @Override
        protected void done() {
            try {
                batches = null;
                documents = null;
                List list = get();
                if (list.isEmpty()) {
                    documents = new ArrayList<MTDocumentHeader>();
                } else if (list.get(0) instanceof MTDocumentHeader) {
                    documents = list;
                } else {
                    batches = list;
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                batches = null;
                documents = new ArrayList<MTDocumentHeader>();
            } finally {
                loadingDocInfo = false;
                fireTreeStructureChanged(root);
            }
        }
    }

    /**
     * Loads one batch off the event thread, then makes listeners re-read that batch so its
     * placeholder is replaced by the documents.
     */
    private class BatchWorker extends SwingWorker<Void, Object> {

        private DocumentBatch batch;

        public BatchWorker(DocumentBatch batch) {
            this.batch = batch;
        }

        @Override
        protected Void doInBackground() throws Exception {
            batch.loadBatch();
            return null;
        }

        @Override
        protected void done() {
            fireTreeStructureChanged(root, batch);
        }
    }

    /**
     * Holds a run of document ids and their headers. Until loadBatch() runs, batchDocuments holds
     * only the first and last headers from setFirstAndLast(), which is enough for range checks,
     * choosing an insert batch and building the label.
     */
    private class DocumentBatch {

        /**
         * loadStarted is set before a load begins so only one load is started; loaded is set once
         * the headers are in place.
         */
        private boolean loaded = false;
        private boolean loadStarted = false;
        private List<Long> idList;
        private List<MTDocumentHeader> batchDocuments = new ArrayList<MTDocumentHeader>();
        private String title = "";

        DocumentBatch(List<Long> idList) {
            this.idList = idList;
        }

        boolean isLoaded() {
            return loaded;
        }

        boolean isLoadStarted() {
            return loadStarted;
        }

        void setLoadStarted() {
            loadStarted = true;
        }

        /**
         * Fetches the headers between the first and last ids and places them between the two end
         * headers already held, giving first, middle, last. It relies on batchDocuments holding
         * only those two ends and on at least two ids. If the fetch fails the error is shown and
         * the batch is still marked loaded with only its ends.
         */
        void loadBatch() {
            if (isLoaded()) {
                throw new IllegalStateException("Batch is already loaded.");
            }
            List<Long> middleIDList = new ArrayList<Long>(idList);
            middleIDList.remove(0);
            middleIDList.remove(middleIDList.size() - 1);
            MTDocumentHeader last = batchDocuments.remove(batchDocuments.size() - 1);
            if (!middleIDList.isEmpty()) {
                try {
                    batchDocuments.addAll(store.getDocumentStore().findDocumentHeaders(middleIDList));
                } catch (MTAccessException ex) {
                    ExceptionHandler.show(ex);
                }
            }
            batchDocuments.add(last);
            loaded = true;
        }

        /**
         * Same insertion rule as the flat list: before the first title that sorts after doc,
         * ignoring case.
         */
        void addDocument(MTDocumentHeader doc) {
            int row = 0;
            for (; row < batchDocuments.size(); row++) {
                MTDocumentHeader other = batchDocuments.get(row);
                if (doc.getTitle().compareToIgnoreCase(other.getTitle()) < 0) {
                    break;
                }
            }
            batchDocuments.add(row, doc);
        }

        MTDocumentHeader getFirst() {
            return batchDocuments.get(0);
        }

        MTDocumentHeader getLast() {
            return batchDocuments.get(batchDocuments.size() - 1);
        }

        String getCompoundTitle() {
            return title;
        }

        void setFirstAndLast(MTDocumentHeader first, MTDocumentHeader last) {
            batchDocuments.add(first);
            batchDocuments.add(last);
        }

        /**
         * Builds the html small-caps label 'first — last'. An end with no neighbour is the first
         * character of its title; otherwise it is the shortest prefix of the title that differs
         * from the neighbouring batch's title, so adjacent labels read apart.
         */
        void calculateTitles(MTDocumentHeader previous, MTDocumentHeader next) {
            MTDocumentHeader firstDoc = batchDocuments.get(0);
            MTDocumentHeader lastDoc = batchDocuments.get(batchDocuments.size() - 1);
            String first = "";
            if (previous == null) {
                String docTitle = firstDoc.getTitle();
                first = docTitle.isEmpty() ? "" : "" + docTitle.charAt(0);
            } else {
                first = leastDifference(firstDoc.getTitle(), previous.getTitle());
            }
            String last = "";
            if (next == null) {
                String docTitle = lastDoc.getTitle();
                last = docTitle.isEmpty() ? "" : ("" + docTitle.charAt(0));
            } else {
                last = leastDifference(lastDoc.getTitle(), next.getTitle());
            }
            title = "<html><span style='font-variant: small-caps;'>" + first + " \u2014 " + last + "</span></html>";
        }

        @Override
        public String toString() {
            return title;
        }

        /**
         * Only valid once loaded, since before that the list holds only the two end headers.
         */
        MTDocumentHeader getDocument(int index) {
            if (!isLoaded()) {
                throw new IllegalStateException("Batch is not loaded.");
            }
            return batchDocuments.get(index);
        }

        int size() {
            return batchDocuments.size();
        }

        int indexOf(Object obj) {
            return batchDocuments.indexOf(obj);
        }

        /**
         * Returns the first header whose title starts with searchString, ignoring case; an
         * unloaded batch gives null.
         */
        MTDocumentHeader findDocument(String searchString) {
            if (loaded) {
                for (MTDocumentHeader doc : batchDocuments) {
                    if (doc.getTitle().toLowerCase().startsWith(searchString.toLowerCase())) {
                        return doc;
                    }
                }
            }
            return null;
        }

        void removeDocuments(Collection<MTDocumentHeader> removedDocuments) {
            batchDocuments.removeAll(removedDocuments);
        }

        /**
         * Grows equal-length prefixes of both strings one character at a time while they match,
         * returning target's prefix at the first difference or when either string runs out; the
         * comparison is case-sensitive. E.g. 'Apple' against 'Apricot': 'A' and 'Ap' match, then
         * 'App' vs 'Apr' differ, giving 'App'.
         */
        private String leastDifference(String target, String other) {
            if (target.isEmpty()) {
                return target;
            }
            if (other.isEmpty()) {
                return "" + target.charAt(0);
            }
            String s1 = "" + target.charAt(0);
            String s2 = "" + other.charAt(0);
            int idx = 1;
            while (s1.equals(s2) && idx < target.length() && idx < other.length()) {
                s1 += target.charAt(idx);
                s2 += other.charAt(idx);
                idx++;
            }
            return s1;
        }
    }
}
