/*
 * Filters the models of a store's current workspace by title and passes each search's query result
 * to the consumer given at construction. Each search cancels any running query and runs a
 * case-insensitive substring match on a SwingWorker. Empty or blank text, and a reset, pass null
 * to the consumer instead, meaning no filter. Listeners hear searchStarted for every search,
 * searchFinished once a result is delivered or the empty case is handled, and searchReset on
 * reset. Only the worker that the worker field still refers to may deliver its result.
 */
package se.pelrabex.mt.ui.search.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

/**
 * A search field for the models of the store's current workspace: it finds the models whose
 * title contains the typed text and hands the result to a consumer, or <code>null</code> when the
 * text is empty or the search is reset, meaning no filter.
 */
public class ModelSearchField extends UISearchField<Void> {

    /**
     * @param store the store whose current workspace is searched
     * @param resultConsumer gets each search's result, or <code>null</code> for no filter
     */
    public ModelSearchField(MTStore store, Consumer<MTQueryResult> resultConsumer) {
        // The model's context type is Void, so search always receives a context that it ignores.
        super(null, new ModelSearchModel(store, resultConsumer), null, null);
    }

    /**
     * Runs one query at a time in the background; a newer search or a reset drops the running
     * one, whose result is then not delivered.
     */
    private static class ModelSearchModel implements UISearchModel<Void> {

        private final EventListenerList listeners = new EventListenerList();
        private final MTStore store;
        private final Consumer<MTQueryResult> resultConsumer;
        /**
         * Volatile because isFiltered reads it without taking the model's lock.
         */
        private volatile boolean filtered;
        /**
         * The worker whose result may still be delivered; it is guarded by the model's lock and
         * set to null when the worker is cancelled or when its done claims the result.
         */
        private SearchWorker worker;

        ModelSearchModel(MTStore store, Consumer<MTQueryResult> resultConsumer) {
            this.store = store;
            this.resultConsumer = resultConsumer;
        }

        @Override
        public void addSearchListener(UISearchListener listener) {
            listeners.add(UISearchListener.class, listener);
        }

        @Override
        public void removeSearchListener(UISearchListener listener) {
            listeners.remove(UISearchListener.class, listener);
        }

        @Override
        public synchronized void search(String searchString, Void context) {
            // Cancelling first means a slower earlier query can never overwrite this search's
            // result, because its done sees that worker no longer points at it.
            cancelWorker();
            // Null and blank text both become empty, e.g. "  Road " is searched as "Road".
            String pattern = searchString != null ? searchString.trim() : "";
            fireSearchStarted();
            // Empty text runs no query: the filter is dropped at once on the calling thread, and
            // started and finished fire back to back.
            if (pattern.isEmpty()) {
                filtered = false;
                resultConsumer.accept(null);
                fireSearchFinished();
                return;
            }
            worker = new SearchWorker(pattern);
            worker.execute();
        }

        @Override
        public synchronized void reset() {
            // Unlike an empty search, reset fires searchReset and fires neither searchStarted nor
            // searchFinished.
            cancelWorker();
            filtered = false;
            resultConsumer.accept(null);
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchReset();
            }
        }

        @Override
        public boolean isFiltered() {
            return filtered;
        }

        private void cancelWorker() {
            if (worker != null) {
                // Passing true interrupts the background thread; doInBackground also polls
                // isCancelled between models, so it stops at the next header.
                worker.cancel(true);
                worker = null;
            }
        }

        private void fireSearchStarted() {
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchStarted();
            }
        }

        private void fireSearchFinished() {
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchFinished();
            }
        }

        private class SearchWorker extends SwingWorker<MTQueryResult, Void> {

            private final String pattern;

            SearchWorker(String pattern) {
                this.pattern = pattern;
            }

            @Override
            protected MTQueryResult doInBackground() throws Exception {
                // Titles are matched ignoring case, anywhere in the title; the matching ids are
                // then selected as the result.
                MTWorkspace workspace = store.getCurrentWorkspace();
                // Both sides are lower-cased with the same locale, so the match ignores case, e.g.
                // pattern "Road" matches the title "Main roads" because "main roads" contains
                // "road".
                String lowerPattern = pattern.toLowerCase(Locale.getDefault());
                List<Long> ids = new ArrayList<>();
                for (MTModelHeader model : workspace.createQuery().models().selectAll().execute()
                        .getIterator(MTModelHeader.class)) {
                    // On cancel the partial id list is thrown away; done ignores the null because
                    // isCancelled is then true.
                    if (isCancelled()) {
                        return null;
                    }
                    String title = model.getTitle();
                    if (title != null && title.toLowerCase(Locale.getDefault()).contains(lowerPattern)) {
                        ids.add(model.getID());
                    }
                }
                // A second query turns the collected ids into the result that is handed to the
                // consumer; with no matches the id list is empty.
                return workspace.createQuery().models().select(ids).execute();
            }

            @Override
            protected void done() {
                // done runs on the event dispatch thread, and the lock pairs this check with
                // search and reset, so a worker that was replaced after finishing cannot slip its
                // result in.
                synchronized (ModelSearchModel.this) {
                    // A dropped search tells nobody; the search or reset that dropped it does.
                    if (isCancelled() || worker != this) {
                        return;
                    }
                    // Clearing the field claims the result, so a later cancelWorker does not
                    // cancel a worker that has already finished.
                    worker = null;
                }
                try {
                    MTQueryResult result = get();
                    filtered = true;
                    resultConsumer.accept(result);
                } catch (InterruptedException | ExecutionException | CancellationException ex) {
                    // A failed query is logged and the consumer keeps its previous result, but
                    // listeners still get searchFinished from the finally block.
                    Logger.getLogger(ModelSearchField.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    fireSearchFinished();
                }
            }
        }
    }
}
