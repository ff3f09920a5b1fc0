/*
 * Presents the documents matching a text query and a set of lists as a flat tree-table: the root's
 * children are document headers, and every other node is a leaf. setFiltering, search or
 * redoLastFiltering clears the rows, fires searchStarted and queues a SwingWorker on a
 * single-thread executor, so queries run one after another in the background. The worker gathers
 * matching ids, loads their headers in pages and publishes them. Each chunk is appended only while
 * that worker is still current and its criteria still equal the stored ones. dispose unhooks the
 * store listeners and stops the executor.
 */
package galvovan.dataobject.common.externallink.gui;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class FilterModel implements TreeTableModel, UISearchModel<Set<MTList>> {

    /**
     * Number of ids per header lookup, and so the largest chunk published at once; 1200 ids give
     * pages of 500, 500 and 200.
     */
    private static final int PAGE_SIZE = 500;
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Holds both the TreeModelListeners and the UISearchListeners, kept apart by their class key.
     */
    private EventListenerList listeners = new EventListenerList();
    /**
     * Single thread, so a newly submitted worker starts only after the previous one has returned
     * from doInBackground.
     */
    private ExecutorService queryThread;
    /**
     * Rows under the root, in publication order; the indices in insertion events are positions in
     * this list.
     */
    private List<MTDocumentHeader> documents;
    private Object root;
    private MTStore store;
    /**
     * Set by dispose and read in a worker's done, which can run on another thread, so the write
     * must be visible across threads.
     */
    private volatile boolean disposed = false;
    /**
     * With currentFilterTypes, the criteria of the latest accepted filtering; workers compare
     * their own criteria with these to discard stale results.
     */
    private String currentFilterString = "";
    private Set<MTList> currentFilterTypes = new HashSet<>();
    /**
     * The latest worker created; an older worker compares itself with this by identity in process
     * and cancels itself when they differ.
     */
    private SwingWorker<Void, MTDocumentHeader> currentWorker;
    /**
     * Shared body of the already-completed futures returned when no query is run.
     */
    private Callable<Void> EMPTY_RESULT_CALLABLE = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            return null;
        }
    };
    private MTLanguageListener languageListener = new MTLanguageListener() {

        @Override
        public void languageAdded(MTLanguage language) {
        }

        @Override
        public void languageEdited(MTLanguage language) {
        }

        @Override
        public void languageRemoved(MTLanguage language) {
        }

        @Override
        public void languageChanged(MTLanguage oldLanguage,
                MTLanguage newLanguage) {
            // A language switch only triggers a full structure-changed event; the rows themselves
            // are kept.
            fireTreeStructureChanged(root);
        }
    };
    private MTRepositoryStateListener repositoryStateListener = new MTRepositoryStateListener() {

        @Override
        public void repositoryOpened(MTRepositoryHeader repository,
                MTWorkspaceHeader workspace) {
        }

        @Override
        public void repositoryClosing(MTRepositoryHeader repository,
                final MTWorkspaceHeader workspace) {
            // Replaces the row list instead of clearing it, and does so on the event dispatch
            // thread so tree listeners are notified there.
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    documents = new ArrayList<>();
                    fireTreeStructureChanged(root);
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }
    };

    /**
     * root is compared with equals in the tree methods and by identity in getValueAt. With a null
     * store no listeners are registered.
     */
    public FilterModel(Object root, MTStore store) {
        this.root = root;
        this.store = store;
        this.documents = new ArrayList<>();
        this.queryThread = Executors.newSingleThreadExecutor();
        if (this.store != null) {
            this.store.addRepositoryStateListener(repositoryStateListener);
            this.store.addLanguageListener(languageListener);
        }
    }

    /**
     * Removes the header from the current rows only and reports a whole structure change instead
     * of a removal event.
     */
    public void documentRemoved(MTDocumentHeader doc) {
        documents.remove(doc);
        fireTreeStructureChanged(root);
    }

    public Future<Void> setFiltering(String filter, Set<MTList> types) {
        // Make sure it's changed since previous filtering
        if (!disposed && (!currentFilterString.equals(filter) || !currentFilterTypes.equals(types))) {
            currentFilterString = filter;
            currentFilterTypes = types;
            documents.clear();
            fireTreeStructureChanged(root);

            // With no text and no lists, no worker is made, so no searchStarted or searchFinished
            // is fired for this call.
            if (types.isEmpty() && filter.isEmpty()) {
                return emptyResult();
            }

            SwingWorker<Void, MTDocumentHeader> worker = getFilterWorker(filter, types);
            // The worker is itself the returned Future; cancelling it with interruption stops the
            // query between pages.
            queryThread.submit(worker);
            return worker;
        } else {
            return emptyResult();
        }
    }

    /**
     * Repeats the stored query only when at least one criterion is non-empty; unlike setFiltering
     * it does not need the criteria to have changed.
     */
    public Future<Void> redoLastFiltering() {
        if (!disposed && (!currentFilterString.isEmpty() || !currentFilterTypes.isEmpty())) {
            documents.clear();
            fireTreeStructureChanged(root);
            SwingWorker<Void, MTDocumentHeader> worker = getFilterWorker(currentFilterString, currentFilterTypes);
            queryThread.submit(worker);
            return worker;
        }
        return emptyResult();
    }

    /**
     * disposed is set first, so a pending worker's done skips get and later filtering calls return
     * at once. shutdown still lets a queued worker run, and the wait for it lasts up to ten
     * seconds; an interrupt during the wait is only logged.
     */
    public void dispose() {
        disposed = true;
        if (store != null) {
            store.removeLanguageListener(languageListener);
            store.removeRepositoryStateListener(repositoryStateListener);
        }
        queryThread.shutdown();
        try {
            queryThread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(FilterModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        currentFilterString = "";
        currentFilterTypes = new HashSet<MTList>();
        store = null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    /**
     * The tree is one level deep: only the root has children, taken by index from the current
     * rows.
     */
    @Override
    public Object getChild(Object parent, int index) {
        if (parent.equals(root)) {
            return documents.get(index);
        }
        return null;

    }

    @Override
    public int getChildCount(Object parent) {
        if (parent.equals(root)) {
            return documents.size();
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        // The root counts as a leaf while there are no rows.
        if (node.equals(root)) {
            return documents.isEmpty();
        }
        return true;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Gives -1 for a child not among the rows and for any parent other than the root.
        if (parent.equals(root)) {
            return documents.indexOf(child);
        }
        return -1;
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
    public void addSearchListener(UISearchListener listener) {
        listeners.add(UISearchListener.class, listener);
    }

    @Override
    public void removeSearchListener(UISearchListener listener) {
        listeners.remove(UISearchListener.class, listener);
    }

    /**
     * A running worker is not cancelled here; its next chunk fails the criteria check in process,
     * which clears the rows again and cancels it.
     */
    @Override
    public void reset() {
        currentFilterString = "";
        currentFilterTypes = new HashSet<>();
        documents.clear();
        fireTreeStructureChanged(root);
        for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
            l.searchReset();
        }
    }

    @Override
    public void search(String searchString, Set<MTList> context) {
        // A null context means no list restriction. The Future from setFiltering is dropped, so
        // callers learn of completion only through search listeners.
        if (context == null) {
            context = new HashSet<>();
        }
        this.setFiltering(searchString, context);
    }

    @Override
    public boolean isFiltered() {

        // Same test redoLastFiltering uses to decide whether there is a query to repeat.
        return (currentFilterTypes != null && !currentFilterTypes.isEmpty())
                || (!currentFilterString.equals(""));

    }

    /**
     * started selects searchStarted, otherwise searchFinished, for every registered search
     * listener.
     */
    private void fireSearch(boolean started) {
        for (UISearchListener listener : listeners.getListeners(UISearchListener.class)) {
            if (started) {
                listener.searchStarted();
            } else {
                listener.searchFinished();
            }
        }
    }

    /**
     * The listener array holds class/listener pairs, so it is walked from the end in steps of two;
     * the event is built once, and only if a tree listener exists. The parameter shadows the root
     * field.
     */
    private void fireTreeStructureChanged(Object root) {
        Object[] listenersArray = listeners.getListenerList();
        TreeModelEvent event = null;
        for (int i = listenersArray.length - 2; i >= 0; i -= 2) {
            if (listenersArray[i] == TreeModelListener.class) {
                if (event == null) {
                    event = new TreeModelEvent(this, new Object[]{root});
                }
                ((TreeModelListener) listenersArray[i + 1]).treeStructureChanged(event);
            }
        }
    }

    /**
     * Same pairwise walk as fireTreeStructureChanged; indices and children must line up one to
     * one.
     */
    private void fireTreeNodesInserted(Object root, int[] indices, Object[] children) {
        Object[] listenersArray = listeners.getListenerList();
        TreeModelEvent event = null;
        for (int i = listenersArray.length - 2; i >= 0; i -= 2) {
            if (listenersArray[i] == TreeModelListener.class) {
                if (event == null) {
                    event = new TreeModelEvent(this, new Object[]{root}, indices,
                            children);
                }
                ((TreeModelListener) listenersArray[i + 1]).treeNodesInserted(event);
            }
        }
    }

    /**
     * Splits recursively into consecutive sublist views of at most PAGE_SIZE ids, so 1001 ids give
     * 500, 500 and 1, and an empty list gives one empty page. The views are backed by ids, which
     * must stay unchanged while the pages are used.
     */
    private List<List<Long>> pagenize(List<Long> ids) {
        List<List<Long>> result = new ArrayList<>();
        if (ids.size() > PAGE_SIZE) {
            result.add(ids.subList(0, PAGE_SIZE));
            result.addAll(pagenize(ids.subList(PAGE_SIZE, ids.size())));
        } else {
            result.add(ids);
        }
        return result;
    }

    /**
     * The task runs on the calling thread before returning, so the future is already done and get
     * returns null without blocking.
     */
    private Future<Void> emptyResult() {
        FutureTask<Void> emptyResult = new FutureTask<>(EMPTY_RESULT_CALLABLE);
        emptyResult.run();
        return emptyResult;
    }

    /**
     * Builds a list script whose show clause joins one named filter per type with " | ", each
     * filter selecting documents of that type's UUID. Names come from switchBase over the
     * lowercase alphabet, so indices 0, 1 and 26 give a, b and ba.
     */
    private String listScriptFor(Set<MTDocumentType> types) {
        StringBuilder builder = new StringBuilder(
                "list {\nactionobject is static;\nshow all matching (");
        for (int i = 0; i < types.size(); i++) {
            String filterName = switchBase(i, "abcdefghijklmnopqrstuvwxyz");
            builder.append(filterName);
            if (i < types.size() - 1) {
                builder.append(" | ");
            }
        }
        builder.append(");\n");
        // Show-clause names are counted by index and filter names by iteration order; both start
        // at zero, so the two sets of names match.
        int i = 0;
        for (MTDocumentType type : types) {
            String filterName = switchBase(i, "abcdefghijklmnopqrstuvwxyz");
            builder.append("filter ");
            builder.append(filterName);
            builder.append(" {\nsequence selecting document with(documenttype:");
            builder.append(type.getUUID());
            builder.append(")\n}");
            i++;
        }
        builder.append("}");
        return builder.toString();
    }

    private SwingWorker<Void, MTDocumentHeader> getFilterWorker(final String filter,
            final Set<MTList> lists) {

        // searchStarted fires as soon as the worker is built, before it is submitted.
        fireSearch(true);
        SwingWorker<Void, MTDocumentHeader> worker
                = new SwingWorker<Void, MTDocumentHeader>() {
                    @Override
                    protected Void doInBackground() throws Exception {

                        // Ids matched by title text in the current language, in the order the
                        // repository returns them; stays empty when no text was given.
                        List<Long> titleFiltered = new ArrayList<>();
                        Set<Long> listFiltered = new HashSet<>();
                        if (!filter.isEmpty()) {
                            titleFiltered = store.getCurrentRepository().
                                    findDocuments(filter, store.
                                    getCurrentLanguage());
                        }


                        if (lists != null && !lists.isEmpty()) {
                            Set<Long> unionOfTypeLists = new HashSet<Long>();
                            Set<Long> unionOfUserLists = new HashSet<Long>();
                            boolean hasTypeLists = false;
                            boolean hasUserLists = false;
                            // Lists that are UI-generated, or whose script lacks "transientList",
                            // count as user lists; the rest are per-type lists like those
                            // TypeListModel builds.
                            for (MTList list : lists) {
                                MTIterator<Long> it = list.execute(Long.class);
                                if (list.isUIGenerated() || !list.getScript().contains("transientList")) {
                                    hasUserLists = true;
                                    while (it.hasNext()) {
                                        unionOfUserLists.add(it.next());
                                    }
                                } else {
                                    hasTypeLists = true;
                                    // Type lists and user lists are each united; when both kinds
                                    // are present, the intersection of the two unions is used.
                                    while (it.hasNext()) {
                                        unionOfTypeLists.add(it.next());
                                    }
                                }
                            }
                            // Type union {1, 2, 3} and user union {2, 3, 4} give {2, 3}; when only
                            // one kind is present its union is used unchanged.
                            if (hasTypeLists && hasUserLists) {
                                unionOfTypeLists.retainAll(unionOfUserLists);
                                listFiltered.addAll(unionOfTypeLists);
                            } else if (hasTypeLists) {
                                listFiltered.addAll(unionOfTypeLists);
                            } else {
                                listFiltered.addAll(unionOfUserLists);
                            }
                        } else {
                            // Without lists, the list set is just the title hits, so the
                            // intersection below keeps every title hit.
                            listFiltered.addAll(titleFiltered);
                        }
                        // Without text, the ordered list is seeded from the list set, so the
                        // result follows that set's iteration order.
                        if (filter.isEmpty()) {
                            titleFiltered.addAll(listFiltered);
                        }

                        // Keeps title order and drops ids missing from the list set: title hits
                        // [5, 3, 9] with list set {3, 9, 7} give [3, 9].
                        List<Long> all
                                = mergeKeepingOrder(titleFiltered, listFiltered);
                        List<List<Long>> pages
                                = pagenize(all);

                        // The empty array only gives toArray its element type; publish then
                        // receives each header as a separate chunk element.
                        MTDocumentHeader[] tmp = new MTDocumentHeader[0];
                        for (List<Long> page : pages) {
                            // Thread.interrupted clears the flag as it checks; cancel(true) from
                            // process interrupts this thread, so the remaining pages are skipped.
                            if (!Thread.interrupted()) {
                                publish(store.getCurrentRepository().
                                        findDocuments(page).
                                        toArray(tmp));
                            } else {
                                return null;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void process(List<MTDocumentHeader> chunks) {
                        // A worker replaced by a newer one drops its chunks, even with equal criteria.
                        if (this != currentWorker) {
                            cancel(true);
                            return;
                        }
                        // A false return means the chunk was appended; true means the stored
                        // criteria have moved on and the rows were cleared.
                        if (FilterModel.this.process(chunks,
                                filter,
                                lists)) {
                            cancel(true);
                        }
                    }

                    @Override
                    protected void done() {
                        // searchFinished fires before the disposed check, so listeners hear it
                        // even after disposal. get then rethrows a background failure as a
                        // RuntimeException, while a cancellation is ignored.
                        try {
                            fireSearch(false);
                            if (disposed) {
                                return;
                            }
                            get();
                        } catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        } catch (ExecutionException ex) {
                            throw new RuntimeException(ex);
                        } catch (CancellationException e) {
                        }

                    }
                };

        // Set before the caller submits the worker, so process in any still-running older worker
        // finds it outdated.
        currentWorker = worker;
        return worker;
    }

    private List<Long> mergeKeepingOrder(List<Long> titleFiltered, Set<Long> listFiltered) {
        // Works on a copy, so the caller's list is left unchanged.
        List<Long> result = new ArrayList<>(titleFiltered);
        result.retainAll(listFiltered);
        return result;
    }

    private boolean process(List<MTDocumentHeader> chunks,
            String filter, Set<MTList> types) {
        boolean shouldCancel = false;
        // The criteria are compared with equals, so an equal but distinct set still counts as
        // current.
        if (!filter.equals(currentFilterString)) {
            shouldCancel = true;
        } else if (!types.equals(currentFilterTypes)) {
            shouldCancel = true;
        }
        if (!shouldCancel) {
            // Appended chunks get the indices following the existing rows: with 500 rows and a
            // chunk of 3 they are 500, 501 and 502.
            int[] indices = new int[chunks.size()];
            int startIndex = documents.size();

            for (int i = 0; i < indices.length; i++) {
                indices[i] = startIndex + i;
            }

            documents.addAll(chunks);
            fireTreeNodesInserted(root, indices, chunks.toArray());
            return false;
        }
        // On a mismatch, every row is discarded, including those published by the current query.
        documents.clear();

        fireTreeStructureChanged(root);
        return true;
    }

    /**
     * Writes number in base digits.length(), least significant digit first, then reverses. Zero is
     * handled apart because the loop would not run. 27 with 26 letters gives 1, i.e. b, then 1,
     * i.e. b, so "bb"; a negative number gives "".
     */
    private String switchBase(int number, String digits) {
        StringBuilder builder = new StringBuilder();
        if (number == 0) {
            return digits.charAt(0) + "";
        }
        while (number > 0) {
            int index = number % digits.length();
            builder.append(digits.charAt(index));
            number = number / digits.length();
        }
        return builder.reverse().toString();
    }

    // -------------------------------------------------- TreeTableModel methods
    @Override
    public Class<?> getColumnClass(int i) {
        return Object.class;
    }

    @Override
    public int getColumnCount() {
        // Title, owner, last modified, last modified by and types; getColumnName and getValueAt
        // share these indices.
        return 5;
    }

    @Override
    public String getColumnName(int i) {
        // Headers come from the language bundle, loaded once for the class; an index outside 0 to
        // 4 throws.
        switch (i) {
            case 0:
                return langBundle.getString("Title");
            case 1:
                return langBundle.getString("Owner");
            case 2:
                return langBundle.getString("Last_modified");
            case 3:
                return langBundle.getString("Last_modified_by");
            case 4:
                return langBundle.getString("Types");
        }
        throw new IllegalArgumentException("Column index out of range: " + i);
    }

    @Override
    public int getHierarchicalColumn() {
        return 0;
    }

    @Override
    public Object getValueAt(Object o, int i) {
        // The root is matched by identity here, so an object merely equal to the root falls to the
        // last branch.
        if (o == root) {
            return root;
        }

        if (o instanceof MTDocumentHeader) {
            MTDocumentHeader doc = (MTDocumentHeader) o;
            switch (i) {
                case 0:
                    // The header itself, not a string, so the hierarchical column renders the
                    // document object.
                    return doc;
                case 1:
                    return doc.getOwnerName();
                case 2:
                    return StringUtil.dateTime(doc.getLastModified());
                case 3:
                    return doc.getLastModifiedByName();
                case 4:
                    return typesString(doc);
            }
            throw new IllegalArgumentException("Column index out of range: "
                    + i);
        } else {
            if (i == 0) {
                return o.toString();
            } else {
                return "";
            }
        }
    }

    @Override
    public boolean isCellEditable(Object o, int i) {
        return false;
    }

    @Override
    public void setValueAt(Object o, Object o1, int i) {
    }

    /**
     * Joins the type titles with ", ": [Report, Memo] give "Report, Memo", and no titles give "".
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
}
