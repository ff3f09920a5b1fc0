/*
 * Builds lazily filled list models of symbol search results. create first picks the matching
 * symbol IDs, either by filtering a draft model in memory or by running a store query, then wraps
 * them in a SymbolListModel whose rows all start as null. When the list asks for a row that is not
 * loaded, the model queues that index. A background LoadThread then turns the ID into a
 * SearchMatch through the ResultCache shared by all models of this factory, stores it in the row,
 * and fires a change event on the event dispatch thread. The shared cache holds matches only
 * through soft references, and clear empties it.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Creates lazy {@link ListModel}s for the search of symbols.
 *
 */
public class SearchMatchListFactory {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ResultCache resultCache;
    private final QueryCache queryCache;

    /**
     * Both arguments are checked up front because the caches keep them and use them only later,
     * when rows are loaded.
     */
    public SearchMatchListFactory(MTStore store, DrawableIconFactory dif) {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }
        if (dif == null) {
            throw new IllegalArgumentException("drawable icon factory can not be null");
        }
        resultCache = new ResultCache(store, dif);
        queryCache = new QueryCache(store);
    }

    public ListModel create(MTCompleteModel model, SymbolType type, String title, Set<MTCategoryHeader> categories, Set<MTStatusHeader> statuses) {
        // Draft models are searched in memory from model.getSymbols() and keep the model's order;
        // any other workflow state queries the store's current workspace, which sorts by title.
        if (model.getWorkflowState() == WorkflowState.DRAFT) {
            return new SymbolListModel(resultCache, queryCache.getFromModel(model, type, title, categories, statuses));
        } else {
            return new SymbolListModel(resultCache, queryCache.getFromCacheOrLoad(type, title, categories, statuses));
        }
    }

    /**
     * Only the shared SearchMatch cache is emptied; models already created keep the rows they have
     * loaded.
     */
    public void clear() {
        resultCache.clear();
    }

    /**
     * This class is responsible for getting the IDs of symbols from the result of a symbol query.
     */
    private static class QueryCache {

        private final MTStore store;

        public QueryCache(MTStore store) {
            this.store = store;
        }

        /**
         * The type must be equal. The title is a case-insensitive substring test, skipped when
         * null; an empty title matches every symbol. A category set matches when any of the
         * symbol's categories is in it, so {A} matches a symbol in A and B. The status must be in
         * the status set. A null or empty set turns that filter off.
         */
        public List<Long> getFromModel(MTCompleteModel model, SymbolType type, String title,
                Set<MTCategoryHeader> categories, Set<MTStatusHeader> statuses) {

            return model.getSymbols().stream().filter(symbol
                    -> symbol.getType().equals(type)
                    && (title == null || symbol.getTitle().toLowerCase().contains(title.toLowerCase()))
                    && (categories == null || categories.isEmpty()
                            || symbol.getCategories().stream().anyMatch(c -> categories.contains(c)))
                    && (statuses == null || statuses.isEmpty()
                            || statuses.contains(symbol.getStatus()))
            ).map(symbol -> symbol.getID()).collect(Collectors.toList());

        }

        /**
         * Each builder call returns the query to continue with, so the result is reassigned at
         * every step. Null or empty filters are not added. The IDs come back in the order given by
         * the title sort for the current language and the default locale.
         */
        public List<Long> getFromCacheOrLoad(SymbolType type, String title, Set<MTCategoryHeader> categories, Set<MTStatusHeader> statuses) {
            MTLanguage language = store.getCurrentLanguage();
            MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols();
            query = query.selectAll();
            query = query.withTypes(type);
            if (title != null && !title.isEmpty()) {
                query = query.withPattern(title, language);
            }
            if (categories != null && !categories.isEmpty()) {
                MTCategoryHeader[] arr = categories.toArray(new MTCategoryHeader[categories.size()]);
                query = query.withCategories(false, arr);
            }
            if (statuses != null && !statuses.isEmpty()) {
                MTStatusHeader[] arr = statuses.toArray(new MTStatusHeader[statuses.size()]);
                query = query.withStatuses(false, arr);
            }
            query = query.sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault());
            return query.execute().getIDs(MTSymbolHeader.class);
        }
    }

    /**
     * Maps symbol IDs to SearchMatch objects through soft references, so the garbage collector may
     * reclaim entries under memory pressure; a reclaimed entry is rebuilt from the store on the
     * next request. Every method locks the cache, because the loaders of several models can call
     * it at the same time.
     */
    private static class ResultCache {

        private final MTStore store;
        private final Map<Long, SoftReference<SearchMatch>> cache = new HashMap<>();
        private final DrawableIconFactory iconFactory;

        private static final Dimension iconSize = new Dimension(16, 16);

        public ResultCache(MTStore store, DrawableIconFactory iconFactory) {
            this.store = store;
            this.iconFactory = iconFactory;
        }

        public synchronized void clear() {
            cache.clear();
        }

        /**
         * Returns null when the ID is neither cached nor found in the store. Nothing is cached in
         * that case, so the store is asked again on the next request.
         */
        public synchronized SearchMatch getFromCacheOrLoad(long id) {
            SearchMatch result = getFromCache(id);
            if (result == null) {
                result = load(id);
            }
            return result;
        }

        private synchronized SearchMatch getFromCache(long id) {
            SoftReference<SearchMatch> ref = cache.get(id);
            SearchMatch result = ref != null ? ref.get() : null;
            // A reference whose match has been collected is removed, so the map does not keep dead
            // entries.
            if (ref != null && result == null) {
                cache.remove(id);
            }
            return result;
        }

        private synchronized SearchMatch load(long id) {
            MTSymbol symbol = store.getSymbolStore().findSymbol(id);
            if (symbol != null) {
                // Every icon is drawn from the symbol's variant at the fixed 16x16 size.
                Icon icon = iconFactory.createDrawableIcon(symbol.getVariant(), iconSize);
                SearchMatch result = new SearchMatch(symbol, icon);
                cache.put(id, new SoftReference<>(result));
                return result;
            }
            return null;
        }
    }

    /**
     * Provides a lazy model for lists of symbols.
     */
    private static class SymbolListModel implements ListModel {

        /**
         * symbolIDs fixes the row count and order. loadedSymbols has one slot per ID, null until
         * that row is loaded. indexOfLoadedSymbols records indices the loader has claimed, which
         * happens before their loading finishes. indicesToLoad is the queue shared with LoadThread
         * and also serves as the lock and wait monitor for both sets.
         */
        private final List<Long> symbolIDs;
        private final List<SearchMatch> loadedSymbols = new ArrayList<>();
        private final Set<Integer> indexOfLoadedSymbols = new HashSet<>();
        private final List<Integer> indicesToLoad = Collections.synchronizedList(new ArrayList<>());
        /**
         * One loader runs per model; load starts a new one only after the previous thread has
         * exited.
         */
        private LoadThread loadingThread = null;
        private final ResultCache cache;
        private final EventListenerList listeners = new EventListenerList();

        public SymbolListModel(ResultCache cache, List<Long> ids) {
            this.cache = cache;
            this.symbolIDs = ids;
            // insert null values
            for (int i = 0; i < ids.size(); i++) {
                loadedSymbols.add(null);
            }

        }

        @Override
        public int getSize() {
            return symbolIDs.size();
        }

        @Override
        public Object getElementAt(int index) {
            // loadedSymbols is empty only when there are no IDs. The localized "Nothing" text is
            // then returned, and the renderer draws it as a plain string row.
            if (loadedSymbols.isEmpty()) {
                return langBundle.getString("Nothing");
            }
            SearchMatch row = loadedSymbols.get(index);
            // A null row means not loaded yet. The index is queued unless it is already queued or
            // claimed, and null is returned so the renderer shows the loading placeholder until
            // fireAdded reports the row.
            if (row == null) {
                if (!isLoadedOrLoading(index)) {
                    load(index);
                }
                return null;
            } else {
                return row;
            }
        }

        /**
         * An index counts as busy while it is queued or once the loader has claimed it. Both
         * checks hold the queue lock, so an index cannot be missed while LoadThread moves it from
         * the queue into the claimed set.
         */
        private boolean isLoadedOrLoading(int index) {
            synchronized (indicesToLoad) {
                if (indicesToLoad.contains(index)) {
                    return true;
                }
                if (indexOfLoadedSymbols.contains(index)) {
                    return true;
                }
                return false;
            }
        }

        /**
         * notify wakes a loader that is waiting on an empty queue. The liveness check replaces a
         * loader that has already ended after its idle wait.
         */
        private void load(int index) {
            synchronized (indicesToLoad) {
                indicesToLoad.add(index);
                indicesToLoad.notify();
            }
            if (loadingThread == null || !loadingThread.isAlive()) {
                loadingThread = new LoadThread();
                loadingThread.start();
            }
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listeners.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }

        /**
         *
         * @param index index of the element to set.
         */
        private void fireAdded(int index) {
            // Sent as CONTENTS_CHANGED rather than an add because the row count never changes;
            // only the row's value goes from null to a SearchMatch.
            ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index + 1);
            for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                l.contentsChanged(evt);
            }
        }

        private class LoadThread extends Thread {

            @Override
            public void run() {
                try {
                    // Each round takes up to four indices from the end of the queue, so the most
                    // recently requested rows are served first. Indices already in
                    // indexOfLoadedSymbols are dropped. Each index is inserted at the front of the
                    // batch: a queue of [3, 7, 9, 12, 15] yields the batch [7, 9, 12, 15] and
                    // leaves [3]. The thread ends when the queue is still empty after a one-second
                    // wait.
                    while (true) {
                        List<Integer> indices = new ArrayList<>();
                        synchronized (indicesToLoad) {
                            if (indicesToLoad.isEmpty()) {
                                indicesToLoad.wait(1000);
                                if (indicesToLoad.isEmpty()) {
                                    break;
                                }
                            }
                            while (!indicesToLoad.isEmpty() && indices.size() < 4) {
                                int index = indicesToLoad.remove(indicesToLoad.size() - 1);
                                if (indexOfLoadedSymbols.add(index)) {
                                    indices.add(0, index);
                                }
                            }
                        }
                        // Rows are loaded outside the lock, so store access does not block
                        // getElementAt or load on the event thread.
                        for (int index : indices) {
                            loadSymbol(index);
                        }
                    }
                } catch (InterruptedException ex) {
                } catch (Exception ex) {
                    Logger.getLogger(LoadThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            /**
             * A null result, for an ID the store no longer finds, is stored as null. Because the
             * index stays claimed, that row is not queued again. The listeners are notified
             * through invokeLater, so they run on the event dispatch thread.
             */
            private void loadSymbol(int index) {
                long id = symbolIDs.get(index);
                SearchMatch result = cache.getFromCacheOrLoad(id);
                loadedSymbols.set(index, result);
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        fireAdded(index);
                    }
                });
            }
        }
    }
}
