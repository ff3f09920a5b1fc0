/*
 * Lists the symbols of the store's current workspace, optionally of one type, and narrows the list
 * by a title search run off the event thread. query() builds a fresh symbol query on every call,
 * so loadContent and each search see the workspace and language current at that moment. The search
 * field calls into SymbolSearchModel, which starts one SearchWorker per non-empty pattern and
 * hands the worker's id set to filter. An empty pattern or a reset calls filter(null) straight
 * away. SymbolRenderer draws each header of the list.
 */
package se.pelrabex.mt.selectors;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

/**
 * A selector of one symbol of the current workspace, of one symbol type or of any: the symbols
 * are listed by title in the current language, and the search field narrows them to the titles
 * that hold the typed text.
 */
public class SymbolSelector extends AbstractListSelector<MTSymbolHeader> {

    /**
     * Size of the variant icon drawn beside each title.
     */
    private static final Dimension ICON_SIZE = new Dimension(16, 16);
    private final MTStore store;
    private final SymbolType type;
    private final DrawableIconFactory iconFactory;

    /**
     * @param store       the store whose current workspace holds the symbols
     * @param type        the symbol type to offer, null for every type
     * @param iconFactory the factory of the symbols' icons, null for none
     */
    public SymbolSelector(MTStore store, SymbolType type, DrawableIconFactory iconFactory) {
        this.store = store;
        this.type = type;
        this.iconFactory = iconFactory;
        // The search model is typed on Void, so a search carries nothing beyond the typed text.
        UISearchField<Void> searchField = new UISearchField<>(null, new SymbolSearchModel(), null, null);
        searchField.setSearchHelp(Babel.getInstance().getLanguageBundle().getString("SymbolSelector.searchHelp"));
        init(searchField, new SymbolRenderer());
    }

    @Override
    protected List<MTSymbolHeader> loadContent() {
        // Copies the query's iterator into a list, sorted by title for the store's current
        // language and the default locale, so the order follows the user's language.
        List<MTSymbolHeader> symbols = new ArrayList<>();
        for (MTSymbolHeader symbol : query().sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(),
                Locale.getDefault()).execute().getIterator(MTSymbolHeader.class)) {
            symbols.add(symbol);
        }
        return symbols;
    }

    @Override
    protected long getID(MTSymbolHeader item) {
        // The long id of a header; the search collects ids of the same class through getIDs, and
        // filter receives those.
        return item.getID();
    }

    /**
     * @return a query on the symbols of the type offered
     */
    private MTSymbolQuery query() {
        // A null type leaves the query on all symbols; a set type narrows it with withTypes.
        MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols().selectAll();
        return type != null ? query.withTypes(type) : query;
    }

    /**
     * Runs one title search at a time in the background; a newer search or a reset drops the
     * running one, whose result is then not shown.
     */
    private class SymbolSearchModel implements UISearchModel<Void> {

        private final EventListenerList listeners = new EventListenerList();
        /**
         * Volatile, so a read from any thread sees the last value written by search, reset or
         * done.
         */
        private volatile boolean filtered;
        /**
         * The worker whose result may still be shown, or null when none runs; done() compares
         * itself with this field to learn whether it is still current.
         */
        private SearchWorker worker;

        @Override
        public void addSearchListener(UISearchListener listener) {
            listeners.add(UISearchListener.class, listener);
        }

        @Override
        public void removeSearchListener(UISearchListener listener) {
            listeners.remove(UISearchListener.class, listener);
        }

        @Override
        public void search(String searchString, Void context) {
            // Cancelling first marks the running worker cancelled, so its done() returns without
            // touching the filter even if it ends later.
            cancelWorker();
            // For example "  pump " becomes "pump"; null or blank text becomes "" and takes the
            // unfiltered branch.
            String pattern = searchString != null ? searchString.trim() : "";
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchStarted();
            }
            // An empty pattern finishes within this same call: listeners see searchStarted and
            // then searchFinished, with no worker.
            if (pattern.isEmpty()) {
                filtered = false;
                filter(null);
                fireSearchFinished();
                return;
            }
            // For a real pattern, filtered keeps its old value until the worker's done() sets it.
            worker = new SearchWorker(pattern);
            worker.execute();
        }

        @Override
        public void reset() {
            // Unlike search, listeners get only searchReset here, with no searchStarted or
            // searchFinished.
            cancelWorker();
            filtered = false;
            filter(null);
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchReset();
            }
        }

        @Override
        public boolean isFiltered() {
            return filtered;
        }

        /**
         * cancel(true) may interrupt the background query; clearing the field makes the dropped
         * worker's done() see worker != this.
         */
        private void cancelWorker() {
            if (worker != null) {
                worker.cancel(true);
                worker = null;
            }
        }

        private void fireSearchFinished() {
            for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
                l.searchFinished();
            }
        }

        private class SearchWorker extends SwingWorker<Set<Long>, Void> {

            private final String pattern;

            SearchWorker(String pattern) {
                this.pattern = pattern;
            }

            @Override
            protected Set<Long> doInBackground() throws Exception {
                // Runs off the event thread; only the ids of the matching symbols come back,
                // gathered into a set for filter.
                return new HashSet<>(query().withPattern(pattern, store.getCurrentLanguage()).execute()
                        .getIDs(MTSymbolHeader.class));
            }

            @Override
            protected void done() {
                // A dropped search shows nothing; the search or reset that dropped it does.
                if (isCancelled() || worker != this) {
                    return;
                }
                // The worker != this test also covers a worker that finished before cancel(true)
                // reached it: the cancel then fails and isCancelled stays false, but a newer
                // search has already replaced the field. Clearing the field here keeps a later
                // cancelWorker from cancelling a finished worker.
                worker = null;
                try {
                    // get() returns at once because done runs after the work is over; a failed
                    // query arrives as ExecutionException and leaves the filter and the flag as
                    // they were.
                    Set<Long> ids = get();
                    filtered = true;
                    filter(ids);
                } catch (InterruptedException | ExecutionException | CancellationException ex) {
                    Logger.getLogger(SymbolSelector.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // searchFinished fires on success and on failure alike, so a listener that saw
                    // searchStarted always sees the end.
                    fireSearchFinished();
                }
            }
        }
    }

    /**
     * Shows a symbol with its title and the icon of its variant.
     */
    private class SymbolRenderer extends UIListCellRenderer {

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            MTSymbolHeader symbol = (MTSymbolHeader) value;
            // A null title is drawn as empty text rather than as "null".
            label.setText(symbol.getTitle() != null ? symbol.getTitle() : "");
            // The icon is set, or cleared with null, on every call, so nothing from an earlier
            // value drawn on this label remains; without a factory or a variant there is no icon.
            label.setIcon(iconFactory != null && symbol.getVariant() != null
                    ? iconFactory.createDrawableIcon(symbol.getVariant(), ICON_SIZE) : null);
        }
    }
}
