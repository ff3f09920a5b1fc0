/*
 * Loads the repository's document types and its static document-result lists in a background
 * SwingWorker and exposes them as read-only views. For each type it also builds a temporary list
 * whose script selects that type's documents through a filter named transientList, marked not
 * UI-generated, which is the shape FilterModel treats as a type list. Both fields are replaced
 * together in done on the event dispatch thread, and ChangeListeners are then told. Adding or
 * removing lists or types, and adding, removing or changing languages, start a new load; each load
 * returns a latch released when it ends.
 */
package galvovan.dataobject.common.externallink.gui;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;

/**
 * Notice that the results of {@link #getTypes() } and {@link #getLists() }
 * are only guaranteed to be in synch when a load is complete.
 */
public class TypeListModel {

    /**
     * Replaced, not mutated, by each completed load.
     */
    private List<MTDocumentType> types;
    private List<MTList> lists;
    private MTStore store;
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * store must not be null, as listeners are registered on it before load's own null check. The
     * initial load runs in the background, so both getters return empty lists until it finishes.
     */
    public TypeListModel(MTStore store) {
        this.store = store;
        this.lists = new ArrayList<>();
        this.types = new ArrayList<>();
        store.addMTDocumentTypeListener(documentTypeListener);
        store.addListListener(listListener);
        store.addLanguageListener(languageListener);
        load();
    }

    public List<MTDocumentType> getTypes() {
        // The view wraps the list held at call time; a later load swaps the field, so a view kept
        // by the caller goes on showing the old contents.
        return Collections.unmodifiableList(types);
    }

    public List<MTList> getLists() {
        return Collections.unmodifiableList(lists);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * The latch is released when the worker's done ends, on success or failure, or at once when
     * there is no store or no open repository. Since done runs on the event dispatch thread,
     * awaiting the latch there would block its release. Overlapping loads are not cancelled; the
     * one finishing last sets the fields.
     */
    public final CountDownLatch load() {
        CountDownLatch cdl = new CountDownLatch(1);

        if (store == null || store.getCurrentRepository() == null) {
            cdl.countDown();
            return cdl;
        }

        RetrieveWorker loader = new RetrieveWorker(cdl);
        loader.execute();
        return cdl;
    }

    /**
     * Only unhooks the store listeners; a load already running still completes and replaces the
     * fields.
     */
    public void dispose() {
        store.removeLanguageListener(languageListener);
        store.removeMTDocumentTypeListener(documentTypeListener);
        store.removeListListener(listListener);
    }

    private class RetrieveWorker extends
            SwingWorker<AbstractMap.SimpleEntry<List<MTList>, List<MTDocumentType>>, Void> {

        private final CountDownLatch cdl;

        public RetrieveWorker(CountDownLatch cdl) {
            this.cdl = cdl;
        }

        @Override
        protected AbstractMap.SimpleEntry<List<MTList>, List<MTDocumentType>> doInBackground()
                throws Exception {
            // Type lists come first, in type order, followed by repository lists whose action
            // object is STATIC and whose results are documents. Each temporary list gets a random
            // UUID name, so every load creates new list objects.
            List<MTList> result = new ArrayList<>();
            List<MTDocumentType> typeResult = new ArrayList<>();
            MTIterator<MTDocumentType> types = store.getCurrentRepository().
                    findDocumentTypes();
            while (types.hasNext()) {
                MTDocumentType type = types.next();
                typeResult.add(type);
                MTList temporary = store.getCurrentRepository().
                        createList(true, UUID.randomUUID().toString());
                // FilterModel's worker recognizes type lists by "transientList" in the script
                // together with isUIGenerated being false; changing either here changes how these
                // lists are combined there.
                temporary.setScript("list {\n"
                        + "actionobject is static;\n"
                        + "show all matching transientList;\n"
                        + "filter transientList {\n"
                        + "sequence selecting document with documenttype:"
                        + type.getUUID()
                        + "}\n"
                        + "}");
                temporary.setUIGenerated(false);
                temporary.setTitle(type.getTitle());
                result.add(temporary);
            }
            List<MTList> lists = store.getCurrentRepository().findLists();
            for (MTList list : lists) {
                if (list.getActionObject().equals("STATIC")
                        && list.getResultType() == MTListHeader.ResultType.DOCUMENT) {
                    result.add(list);
                }
            }
            return new AbstractMap.SimpleEntry<>(result, typeResult);
        }

        @Override
        protected void done() {
            // On failure both fields become empty lists and no change event fires; the finally
            // block releases the latch in every case, including when get throws a cancellation.
            try {
                AbstractMap.SimpleEntry<List<MTList>, List<MTDocumentType>> result = get();
                lists = result.getKey();
                types = result.getValue();
                fireChange();
            } catch (InterruptedException ex) {
                lists = new ArrayList<>();
                types = new ArrayList<>();
                Logger.getLogger(TypeListModel.class.getName()).
                        log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                lists = new ArrayList<>();
                types = new ArrayList<>();
                Logger.getLogger(TypeListModel.class.getName()).
                        log(Level.SEVERE, null, ex);
            } finally {
                cdl.countDown();
            }
        }
    }
    private final MTListListener listListener = new MTListListener() {

        @Override
        public void listAdded(MTList list, MTRepository repository) {
            // Defers the reload to the event dispatch thread, whichever thread delivers the event.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    load();
                }
            });
        }

        @Override
        public void listRemoved(MTList list, MTRepository repository) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    load();
                }
            });
        }

        // Edits to a list start no reload; only additions and removals do.
        @Override
        public void listChanged(MTList list, ListChangeEvent evt) {
        }
    };
    private final MTDocumentTypeListener documentTypeListener
            = new MTDocumentTypeListener() {

                @Override
                public void documentTypeAdded(MTDocumentType added,
                                              MTRepository repository) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            load();
                        }
                    });

                }

                @Override
                public void documentTypeRemoved(MTDocumentType removed,
                                                MTRepository repository) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            load();
                        }
                    });
                }
            };

    private void fireChange() {
        // A fresh event is created for each listener.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(new ChangeEvent(this));
        }
    }
    /**
     * Unlike the list and type listeners, these call load directly on the notifying thread;
     * language edits are ignored.
     */
    private MTLanguageListener languageListener = new MTLanguageListener() {

        @Override
        public void languageAdded(MTLanguage language) {
            load();
        }

        @Override
        public void languageEdited(MTLanguage language) {

        }

        @Override
        public void languageRemoved(MTLanguage language) {
            load();
        }

        @Override
        public void languageChanged(MTLanguage oldLanguage,
                                    MTLanguage newLanguage) {
            load();
        }
    };
}
