/*
 * Lists the symbol headers of one type in a tree table whose root is a plain string. A background
 * worker fetches the ids; up to BATCH_SIZE ids it loads every header into one flat list, and above
 * that it splits the ids into batches, fetching only each batch's two end headers. A batch fetches
 * its remaining headers the first time the tree asks for one of its children, or when a search
 * needs it. Store events add and remove headers in whichever list is active. The filter method
 * narrows the display by a case-insensitive title prefix and swaps the narrowed lists in on the
 * event thread.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * The model also acts as a store listener: the constructor registers it, and dispose unregisters
 * it.
 */
public class SymbolTreeTableModel implements TreeTableModel, MTSymbolStoreListener {
    
    /**
     * Column indices used by getColumnName and getValueAt; any other index makes either method
     * throw IllegalArgumentException, so COL_COUNT must match the number of cases.
     */
    public static final int COL_COUNT        = 4;
    public static final int COL_TITLE        = 0;
    public static final int COL_OWNER        = 1;
    public static final int COL_LAST_MOD     = 2;
    public static final int COL_LAST_MOD_BY  = 3;    
            
    /**
     * Fetched once, when the class is initialised; it supplies the column names and the loading
     * placeholder text.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();    
    /**
     * Up to this many ids, the headers load as one flat list; above it, the ids are split into
     * batches. The last batch can hold one id more than this, as traced in the worker.
     */
    private static final int BATCH_SIZE = 100;
    
    private String objectType;
    private MTStore store;
    
    private EventListenerList listeners = new EventListenerList();
    /**
     * getValueAt, getChild and isLeaf compare nodes against this object by identity, because any
     * other String node in the tree is the loading placeholder.
     */
    private Object root = "Symbols";
    
    /**
     * After a load finishes, exactly one of batches and symbols is non-null. The filtered lists
     * are what the tree actually shows; while both filtered lists are null, the root shows a
     * single loading row.
     */
    private List<SymbolBatch> batches;
    private List<SymbolBatch> filteredBatches;
    
    private List<MTSymbolHeader> symbols;
    private List<MTSymbolHeader> filteredSymbols;
    
    /**
     * Set from reload until SymbolInfoWorker.done; while it is set, filter and findBatches do
     * nothing.
     */
    private boolean loadingSymbolInfo = true;
    /**
     * Records the language in effect at the last reload; validateModel compares the store's
     * current language against it.
     */
    private String languageUUID;
    /**
     * Holds the last search passed to filter; it is reapplied after each reload and used by
     * batches when they load or gain a symbol.
     */
    private String currentSearchString = "";
    
    private ExtensionsHelperImpl helper = 
            new ExtensionsHelperImpl(ExtensionFramework.getContext());
    
    public SymbolTreeTableModel(MTStore store, String objectType) {
        this.store = store;
        this.objectType = objectType;
        // reload starts the background load, so the tree first shows only the loading row.
        reload();
        store.getSymbolStore().addMTSymbolStoreListener(this);
    }
    
    /**
     * Call this when the model is discarded; until then the store keeps a reference to the model
     * and keeps sending it symbol events.
     */
    public void dispose() {
        store.getSymbolStore().removeMTSymbolStoreListener(this);
    }
    
    public boolean isLoaded() {
        return !loadingSymbolInfo;
    }
    
    /**
     * A language change triggers a full reload; otherwise listeners are told that the whole tree
     * changed, so the view reads it again.
     */
    public void validateModel() {
        if (!store.getCurrentLanguage().getUUID().equals(languageUUID)) {
            reload();
        } else {
            fireTreeStructureChanged(root);
        }
    }
    
    private void addSymbol(MTSymbolHeader symbol) {
        // Headers of any other type are ignored.
        if (!symbol.getTypeID().equals(objectType)) {
            return;
        }
        
        if (symbols != null) {
            // An existing equal header is removed first, so a re-added header moves to its title
            // position instead of appearing twice.
            symbols.remove(symbol);
            
            // Inserts before the first title that compares greater, ignoring case, so equal titles
            // go after existing ones. For example, adding "beta" to [Alpha, Beta, Gamma] passes
            // Alpha and Beta and breaks at Gamma, which gives index 2.
            int row = 0;
            for (; row < symbols.size(); ++row) {
                MTSymbolHeader otherSymbol = symbols.get(row);
                int compare = symbol.getTitle().
                        compareToIgnoreCase(otherSymbol.getTitle());
                if (compare < 0) {
                    break;
                }
            }
            symbols.add(row, symbol);
            
            if (filteredSymbols != null) {
                filteredSymbols.remove(symbol);
                
                for (row = 0; row < filteredSymbols.size(); ++row) {
                    MTSymbolHeader otherSymbol = filteredSymbols.get(row);
                    int compare = symbol.getTitle().
                            compareToIgnoreCase(otherSymbol.getTitle());
                    if (compare < 0) {
                        break;
                    }
                }
                filteredSymbols.add(row, symbol);
            }
        } else if (batches != null) {
            // Picks the first batch whose last title compares greater than the new title. If no
            // batch qualifies, the loop leaves the last batch selected. batches is never empty
            // here, because done only assigns it from a non-empty result.
            SymbolBatch containingBatch = null;
            
            for (int i = 0; i < batches.size(); ++i) {
                containingBatch = batches.get(i);
                
                int compare = symbol.getTitle().
                        compareToIgnoreCase(containingBatch.getLast().getTitle());
                if (compare < 0) {
                    break;
                }
            }
            
            containingBatch.addSymbol(symbol);
        }
    }
    
    /**
     * Removes the header, by equals, from every list that exists; every batch is asked, because
     * the code does not look up which batch holds the id.
     */
    private void removeSymbol(MTSymbolHeader symbol) {
        if (!symbol.getTypeID().equals(objectType)) {
            return;
        }
        
        if (symbols != null) {
            symbols.remove(symbol);
        }
        if (filteredSymbols != null) {
            filteredSymbols.remove(symbol);
        }
        if (batches != null) {
            for (SymbolBatch batch : batches) {
                batch.removeSymbol(symbol);
            }
        }
    }
    
    public void reload() {
        // Clearing all four lists while the loading flag is set makes the structure event below
        // show the single loading row; the worker's done method fills the lists again on the event
        // thread.
        loadingSymbolInfo = true;

        symbols = null;
        filteredSymbols = null;
        batches = null;
        filteredBatches = null;
        
        languageUUID = store.getCurrentLanguage().getUUID();
        fireTreeStructureChanged(root);
        new SymbolInfoWorker().execute();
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
            default:
                throw new IllegalArgumentException(
                        "Column index out of range: " + column);
        }
    }

    @Override
    public int getHierarchicalColumn() {
        // The tree handles sit in the title column, which matches COL_TITLE.
        return 0;
    }

    @Override
    public Object getValueAt(Object node, int column) {

        // The title column returns the header object itself, not its title. A batch shows its
        // compound title there and blanks in the other columns, and the loading placeholder shows
        // its own text.
        if (node == root) {
            return root;
        } else if (node instanceof MTSymbolHeader) {
            MTSymbolHeader symbol = (MTSymbolHeader) node;
            switch (column) {
                case COL_TITLE: 
                    return symbol;
                case COL_OWNER:
                    return symbol.getOwnerName();
                case COL_LAST_MOD:
                    return StringUtil.dateTime(symbol.getLastModified());
                case COL_LAST_MOD_BY:
                    return symbol.getLastModifiedByName();
                default:
                    throw new IllegalArgumentException(
                            "Column index out of range: " + column);
            }
        } else if (node instanceof SymbolBatch) {
            SymbolBatch batch = (SymbolBatch) node;
            return (column == COL_TITLE) ? batch.getCompoundTitle() : "";
        }
        
        return (column == COL_TITLE) ? node.toString() : "";
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, Object node, int column) {}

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
        // Root children come from filteredBatches when it exists, and otherwise from
        // filteredSymbols; if neither exists, the only child is the loading string.
        if (parent == root) {
            if (filteredBatches == null && filteredSymbols == null) {
                return langBundle.getString("Loading...");
            } else if (filteredBatches == null) {
                return filteredSymbols.get(index);
            } else {
                return filteredBatches.get(index);
            }    
        } else if (parent instanceof SymbolBatch) {
            SymbolBatch batch = (SymbolBatch) parent;
            if (batch.isLoaded()) {
                return batch.getSymbol(index);
            } else {
                String ret = langBundle.getString("Loading...");
                
                // The loadStarted flag makes sure only one BatchWorker starts per batch, however
                // often the placeholder is asked for.
                if (!batch.isLoadStarted()) {
                    batch.setLoadStarted();
                    new BatchWorker(batch).execute();
                }
                
                return ret;
            }
        } else {
            throw new IllegalStateException("Symbols should not have children");
        }
    }

    @Override
    public int getChildCount(Object parent) {
        // Counts mirror getChild: 1 for a loading row at the root or in an unloaded batch, and 0
        // for symbols and placeholders.
        if (parent == root) {
            if (filteredBatches == null && filteredSymbols == null) {
                return 1;
            } else if (filteredBatches == null) {
                return filteredSymbols.size();
            } else {
                return filteredBatches.size();
            }
        } else if (parent instanceof SymbolBatch) {
            SymbolBatch batch = (SymbolBatch) parent;
            return batch.isLoaded() ? batch.size() : 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            if (filteredBatches == null && filteredSymbols == null) {
                return 0; //loading message
            } else if (filteredBatches == null) {
                return filteredSymbols.indexOf(child);
            } else {
                return filteredBatches.indexOf(child);
            }
        } else if (parent instanceof SymbolBatch) {
            SymbolBatch batch = (SymbolBatch) parent;
            // The second argument is the loading placeholder's index.
            return batch.isLoaded() ? batch.indexOf(child) : 0; //loading message
        } else {
            // Symbols and placeholders have no children, so any child is reported as not found.
            return -1;
        }
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Symbols and placeholder strings are leaves. The root is also a String, so it is excluded
        // by identity. Batches are never leaves, even when they are empty.
        return node instanceof MTSymbolHeader || 
                (node != root && node instanceof String);  //loading message
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {}

    public void filter(String searchString) {
        // Runs on the calling thread and can block there; the results reach the tree only through
        // the invokeLater calls below.
        if (!loadingSymbolInfo) {
            currentSearchString = searchString;
            
            if (batches != null) {
                final List<SymbolBatch> filtered = new ArrayList<>();
                
                // With an empty search, every batch is shown, and each loaded batch resets its
                // shown list to all of its symbols, since every title starts with "".
                if (searchString.isEmpty()) {
                    filtered.addAll(batches);
                    for (SymbolBatch batch : batches) {
                        if (batch.isLoaded()) {
                            batch.filter(searchString);
                        }
                    }
                } else {
                    // With a search, only batches whose title range can contain the prefix are
                    // kept, and each of them is forced to load. A batch that is already loading is
                    // polled every 100 ms until it finishes; a batch that has not started loads on
                    // this thread. Either way it is filtered, because currentSearchString was set
                    // above.
                    filtered.addAll(findBatches(searchString));
                    
                    Iterator<SymbolBatch> it = filtered.iterator();
                    while (it.hasNext()) {
                        SymbolBatch batch = it.next();
                        
                        if (!batch.isLoaded()) {
                            if (batch.isLoadStarted()) {
                                while (!batch.isLoaded()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {
                                        Logger.getLogger(getClass().getName()).
                                                log(Level.SEVERE, null, ex);
                                    }
                                }
                            } else {
                                batch.setLoadStarted();
                                batch.loadBatch();
                            }
                        } else {
                            batch.filter(searchString);
                        }
                        // A batch whose range brackets the prefix but holds no matching title is
                        // dropped from the display.
                        if (batch.findSymbol(searchString) == null) {
                            it.remove();
                        }
                    }
                    
                }
                
                // The new list is built separately and then swapped in on the event thread
                // together with its structure event, so the tree never reads a partly built list.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        filteredBatches = filtered;
                        fireTreeStructureChanged(root);
                    }
                });
                
            } else if (symbols != null) {
                final List<MTSymbolHeader> filtered = new ArrayList<>();
                
                if (searchString.isEmpty()) {
                    filtered.addAll(symbols);
                } else {
                    filtered.addAll(filteredSymbols(symbols, searchString));
                }
                
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        filteredSymbols = filtered;
                        fireTreeStructureChanged(root);
                    }
                });
            }
        }
    }
    
    /**
     * Builds the tree paths of matches for the current search. In batch mode there is one path per
     * shown batch, ending at that batch's first match. An empty search, or a model with no
     * filtered lists yet, gives an empty list.
     */
    public List<Object[]> getMatchingPaths(String searchString) {
        List<Object[]> paths = new ArrayList<>();
        
        if (!searchString.isEmpty()) {
            if (filteredBatches != null) {
                for (SymbolBatch batch : filteredBatches) {
                    MTSymbolHeader symbol = batch.findSymbol(searchString);
                    if (symbol != null) {
                        paths.add(new Object[] {root, batch, symbol});
                    }
                }
            } else if (filteredSymbols != null) {
                // only the first matching symbol
                for (MTSymbolHeader symbol : filteredSymbols) {
                    if (symbol.getTitle().toLowerCase().
                            startsWith(searchString.toLowerCase())) {
                        paths.add(new Object[] {root, symbol});
                        break;
                    }
                }
            } 
        }
        
        return paths;
    }

    /**
     * Only additions and removals change the listing; revision, lock and change events are
     * ignored.
     */
    @Override
    public void revisionChanged(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repo) {
        //no, not here.
    }

    @Override
    public void revisionCreated(MTSymbol symbol,
            Collection<MTModel> newModelRevisions, MTWorkspace workspace,
            MTRepository repo) {
        //no, not here.
    }

    @Override
    public void revisionLocked(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repo) {
        //no, not here.
    }

    @Override
    public void symbolAdded(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repo) {
        // addSymbol ignores the header if it has another type and otherwise places it by title.
        addSymbol(symbol);
    }

    @Override
    public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
        //no, not here.
    }

    @Override
    public void symbolRemoved(MTSymbol symbol,
            MTWorkspace workspace, MTRepository repo) {
        removeSymbol(symbol);
    }

    /**
     * Keeps each batch whose first and last titles, cut to the search length and lower-cased,
     * bracket the search, ignoring case. For example, searching "ca" in a batch from "Apple" to
     * "Cherry" compares against "ap" and "ch"; since "ca" falls between them, the batch is kept. A
     * prefix can match several neighbouring batches.
     */
    private List<SymbolBatch> findBatches(String searchString) {
        List<SymbolBatch> matching = new ArrayList<>();
        
        if (!loadingSymbolInfo) {
            for (SymbolBatch batch : batches) {
                String first = batch.getFirst().getTitle().toLowerCase();
                if (first.length() > searchString.length()) {
                    first = first.substring(0, searchString.length());
                }
                String last = batch.getLast().getTitle().toLowerCase();
                if (last.length() > searchString.length()) {
                    last = last.substring(0, searchString.length());
                }
                
                if (searchString.compareToIgnoreCase(first) >= 0 && 
                        searchString.compareToIgnoreCase(last) <= 0) {
                    matching.add(batch);
                }
            }
        }
        
        return matching;
    }
    
    /**
     * Matches titles case-insensitively by prefix and keeps the input order; an empty search
     * copies every element.
     */
    private List<MTSymbolHeader> filteredSymbols(List<MTSymbolHeader> symbolList, 
            String searchString) {
        List<MTSymbolHeader> filtered = new ArrayList<>();
        
        for (MTSymbolHeader symbol : symbolList) {
            if (symbol.getTitle().toLowerCase().startsWith(
                    searchString.toLowerCase())) {
                filtered.add(symbol);
            }
        }
        
        return filtered;
    }
    
    /**
     * path runs from the root to the changed node, for example (root, batch) after a batch loads;
     * every registered listener receives the same event.
     */
    private void fireTreeStructureChanged(Object... path) {
        TreeModelEvent evt = new TreeModelEvent(this, path);
        for (TreeModelListener l : listeners.getListeners(
                TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }
    
    /**
     * Uses a raw List because the result is either headers or batches; done tells the two apart by
     * the type of the first element.
     */
    private class SymbolInfoWorker extends SwingWorker<List, Object> {
        @Override
        protected List doInBackground() throws Exception {
            List<Long> idList = store.getCurrentWorkspace().findSymbolIDs(
                    helper.getSymbolType(objectType), null, null, null);
            
            if (idList.size() <= BATCH_SIZE) {
                return store.getSymbolStore().findSymbolHeaders(idList);
            } else {
                List<SymbolBatch> list = new ArrayList<>();
                
                // titleIDList receives a batch's first id when the batch opens and its last id
                // when it closes, giving two ids per batch in order, so all the end headers come
                // back in one call. For example, with 201 ids, index 99 closes a batch of 100. At
                // index 199 the open batch is also full, but that index is second to last, so it
                // stays open, and index 200 closes a batch of 101.
                List<Long> titleIDList = new ArrayList<>();
                List<Long> tmp = new ArrayList<>();
                
                for (int i = 0; i < idList.size(); ++i) {
                    if (tmp.isEmpty()) {
                        titleIDList.add(idList.get(i));
                    }
                    
                    tmp.add(idList.get(i));
                    // never close a batch just before the last id, so no batch ends up with a single symbol
                    if ((tmp.size() == BATCH_SIZE || i == idList.size() - 1) && 
                            i != idList.size() - 2) {
                        list.add(new SymbolBatch(tmp));
                        titleIDList.add(idList.get(i));
                        tmp = new ArrayList<>();
                    }              
                }
                
                List<MTSymbolHeader> firstAndLast = 
                        store.getSymbolStore().findSymbolHeaders(titleIDList);
                
                // Positions 2k and 2k+1 become the ends of batch k; this pairing matches
                // titleIDList only if the headers come back in the order and number requested.
                for (int i = 0; i < firstAndLast.size(); i += 2) {
                    SymbolBatch batch = list.get(i / 2);
                    batch.setFirstAndLast(
                            firstAndLast.get(i), firstAndLast.get(i + 1));
                }
                
                for (int i = 0; i < list.size(); ++i) {
                    SymbolBatch batch = list.get(i);
                    
                    // The first batch has no previous neighbour and the last has no next one, so
                    // their outer labels use a single letter.
                    MTSymbolHeader previous = i == 0 ? null : 
                            list.get(i - 1).getLast();
                    MTSymbolHeader next = i == (list.size() - 1) ? null : 
                            list.get(i + 1).getFirst();
                    batch.calculateTitles(previous, next);
                }
                
                return list;
            }
        }

        @Override
        protected void done() {
            // Runs on the event thread. An empty result becomes an empty flat list.
            try {
                batches = null;
                symbols = null;
                
                List result = get();
                if (result.isEmpty()) {
                    symbols = new ArrayList<>();
                } else if (result.get(0) instanceof MTSymbolHeader) {
                    symbols = result;
                } else {
                    batches = result;
                }
            } catch (Exception ex) {
                //Adds the stack trace to the console without the messagebox.
                Logger.getLogger(getClass().getName()).
                        log(Level.WARNING, null, ex);
                
                // Any failure, including one raised by get, is logged and leaves an empty flat
                // list instead of a permanent loading row.
                batches = null;
                symbols = new ArrayList<>();
            } finally {
                // The flag is cleared before filter runs, since filter returns at once while it is
                // set. filter publishes its lists through invokeLater, so the event fired right
                // below still finds both filtered lists null. The tree keeps showing the loading
                // row until that queued runnable runs.
                loadingSymbolInfo = false;
                filter(currentSearchString);
                fireTreeStructureChanged(root);
            }
        }
    }
    
    /**
     * Loads one batch's remaining headers off the event thread; done then fires a structure change
     * at (root, batch), so the tree replaces the loading row with the batch's symbols.
     */
    private class BatchWorker extends SwingWorker<Void, Object> {
        private SymbolBatch batch;
        
        public BatchWorker(SymbolBatch batch) {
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
     * Represents one slice of the id list. Before loading, batchSymbols holds only its two end
     * headers, which serve for range tests and the label; after loading, it holds every header,
     * and filteredBatchSymbols is what the tree shows. The batch's lock guards these lists between
     * the loading thread and the event thread.
     */
    private class SymbolBatch {
        private boolean loaded = false;
        private boolean loadStarted = false;
        
        private List<Long> idList;
        /**
         * Holds symbols added while the batch is unloaded whose ids are not among its ids; they
         * are merged in by title once loading ends.
         */
        private List<MTSymbolHeader> locallyCreatedSymbols = new ArrayList<>();
        private List<MTSymbolHeader> batchSymbols = new ArrayList<>();
        
        /**
         * Stays null until the first filter call, which loadBatch makes before setting loaded, so
         * size and getSymbol find it set once isLoaded returns true.
         */
        private List<MTSymbolHeader> filteredBatchSymbols;
        
        private String title = "";
        
        SymbolBatch(List<Long> idList) {
            this.idList = idList;
        }
        
        synchronized boolean isLoaded() {
            return loaded;
        }
        
        boolean isLoadStarted() {
            return loadStarted;
        }
        
        void setLoadStarted() {
            loadStarted = true;
        }
        
        /**
         * On entry, batchSymbols holds only the first and last headers from setFirstAndLast. The
         * last is taken off, the middle ids are appended and the last is put back, giving the
         * whole batch in id order. If the fetch fails, the error is shown and the batch is still
         * marked loaded, holding only its remaining ends plus any queued local symbols.
         */
        void loadBatch() {
            List<Long> middleIDList;
            synchronized (this) {
                if (isLoaded()) {
                    throw new IllegalStateException("Batch is already loaded.");
                }
                // Long.valueOf makes remove match by value rather than by index.
                middleIDList = new ArrayList<>(idList);
                middleIDList.remove(Long.valueOf(getFirst().getID()));
                middleIDList.remove(Long.valueOf(getLast().getID()));
            }
            
            // The fetch runs without holding the lock, so other synchronized calls on this batch
            // are not blocked while it runs.
            List<MTSymbolHeader> middleSymbols = new ArrayList<>();
            if (!middleIDList.isEmpty()) {
                try {
                    middleSymbols = store.getSymbolStore().
                            findSymbolHeaders(middleIDList);
                } catch (MTAccessException ex) {
                    ExceptionHandler.show(ex);
                }
            }
            
            synchronized (this) {
                MTSymbolHeader last = batchSymbols.remove(batchSymbols.size() - 1);
                
                batchSymbols.addAll(middleSymbols);
                
                batchSymbols.add(last);
                
                // Headers whose ids were removed before or during loading are dropped here.
                Iterator<MTSymbolHeader> it = batchSymbols.iterator();
                while (it.hasNext()) {
                    if (!idList.contains(it.next().getID())) {
                        it.remove();
                    }
                }
                
                // These symbols are merged after the id check on purpose: their ids are not in
                // idList, so the check would otherwise drop them.
                insertLocallyCreatedSymbols();
                
                // Filtering happens before loaded is set, so filteredBatchSymbols already exists
                // when other threads see the batch as loaded.
                filter(currentSearchString);
                
                loaded = true;
            }
        }
        
        synchronized void addSymbol(MTSymbolHeader symbol) {
            // A loaded batch inserts the symbol by title and filters again. An unloaded batch
            // queues it, unless its id is already among the batch ids, because loadBatch will
            // fetch that header anyway.
            if (isLoaded()) {
                insertSymbolSorted(symbol);
                filter(currentSearchString);
            } else if (!idList.contains(symbol.getID())) {
                locallyCreatedSymbols.add(symbol);
            }
        }
        
        synchronized void removeSymbol(MTSymbolHeader symbol) {
            idList.remove(Long.valueOf(symbol.getID()));
            // An unloaded batch keeps its two ends as range markers; loadBatch drops removed ones.
            if (isLoaded()) {
                batchSymbols.remove(symbol);
            }
            locallyCreatedSymbols.remove(symbol);
            
            if (filteredBatchSymbols != null) {
                filteredBatchSymbols.remove(symbol);
            }
        }
        
        /**
         * Before loading, getFirst and getLast return the ends from setFirstAndLast; after
         * loading, they return the ends of the full list, which can move as symbols are inserted
         * by title.
         */
        synchronized MTSymbolHeader getFirst() {
            return batchSymbols.get(0);
        }
        
        synchronized MTSymbolHeader getLast() {
            return batchSymbols.get(batchSymbols.size() - 1);
        }
        
        String getCompoundTitle() {
            return title;
        }
        
        /**
         * Expects an empty list and one call, made before calculateTitles and loadBatch, both of
         * which read these two entries.
         */
        void setFirstAndLast(MTSymbolHeader first, MTSymbolHeader last) {
            batchSymbols.add(first);
            batchSymbols.add(last);
        }
        
        /**
         * Labels the batch with the shortest prefix of each end that differs from the adjacent end
         * of the neighbouring batch. For example, ends "Apple" and "Banana", with no previous
         * batch and a next batch starting "Bandit", give "A — Bana".
         */
        void calculateTitles(MTSymbolHeader previous, MTSymbolHeader next) {
            MTSymbolHeader firstSymbol = batchSymbols.get(0);
            MTSymbolHeader lastSymbol = batchSymbols.get(batchSymbols.size() - 1);
            
            String first = "";
            if (previous == null) {
                first = firstSymbol.getTitle().isEmpty() ? "" : 
                        "" + firstSymbol.getTitle().
                        charAt(0);
            } else {
                first = leastDifference(firstSymbol.getTitle(), 
                        previous.getTitle());
            }
            
            String last = "";
            if (next == null) {
                last = lastSymbol.getTitle().isEmpty() ? "" : 
                        "" + lastSymbol.getTitle().
                        charAt(0);
            } else {
                last = leastDifference(lastSymbol.getTitle(), 
                        next.getTitle());
            }
            
            title = "<html><span style='font-variant: small-caps;'>" + 
                    first + " \u2014 " + last + "</span></html>";
        }
        
        @Override
        public String toString() {
            return title;
        }
        
        /**
         * The index refers to the filtered list, which matches the counts reported by size.
         */
        synchronized MTSymbolHeader getSymbol(int index) {
            if (!isLoaded()) {
                throw new IllegalStateException("Batch is not loaded.");
            }
            return filteredBatchSymbols.get(index);
        }
        
        synchronized int size() {
            return filteredBatchSymbols.size();
        }
        
        synchronized int indexOf(Object obj) {
            return filteredBatchSymbols.indexOf(obj);
        }
        
        /**
         * Returns null for an unloaded batch; filter uses this result to drop batches that contain
         * no match.
         */
        synchronized MTSymbolHeader findSymbol(String searchString) {
            if (loaded) {
                for (MTSymbolHeader symbol : filteredBatchSymbols) {
                    if (symbol.getTitle().toLowerCase().
                            startsWith(searchString.toLowerCase())) {
                        return symbol;
                    }
                }
            }
            return null;
        }
        
        synchronized void filter(String searchString) {
            // The method called here belongs to the outer class and rebuilds the shown list from
            // every symbol in the batch. The call is reentrant under loadBatch's lock.
            filteredBatchSymbols = filteredSymbols(batchSymbols, searchString);
        }
        
        /**
         * Grows both prefixes one character at a time until they differ or either string runs out,
         * comparing case-sensitively, and returns the target's prefix. For example, "Cat" against
         * "Category" returns "Cat". Both strings must be non-empty because of charAt(0).
         */
        private String leastDifference(String target, String other) {
            String s1 = ""  + target.charAt(0);
            String s2 = "" + other.charAt(0);
            int idx = 1;
            
            while (s1.equals(s2) && idx < target.length() && 
                    idx < other.length()) {
                s1 += target.charAt(idx);
                s2 += other.charAt(idx);              
                ++idx;
            }      
            
            return s1;
        }
        
        private void insertSymbolSorted(MTSymbolHeader symbol) {
            // Holds no lock of its own; its callers, addSymbol and loadBatch, are already
            // synchronized. The ordering rule is the same as the outer addSymbol's.
            int row = 0;
            
            for (; row < batchSymbols.size(); ++row) {
                MTSymbolHeader otherSymbol = batchSymbols.get(row);
                int compare = symbol.getTitle().
                        compareToIgnoreCase(otherSymbol.getTitle());
                if (compare < 0) {
                    break;
                }
            }
            
            batchSymbols.add(row, symbol);
        }
        
        private void insertLocallyCreatedSymbols() {
            for (MTSymbolHeader symbol : locallyCreatedSymbols) {
                insertSymbolSorted(symbol);
            }
            // Clearing the queue means each queued symbol is inserted only once, even if loading
            // were ever repeated.
            locallyCreatedSymbols.clear();
        }
    }
}
