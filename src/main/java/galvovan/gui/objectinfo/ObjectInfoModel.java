/*
 * Holds the object the info panel shows and loads the data of its loaded tabs. loadDataObject sets
 * the current object and state and fires stateChanged at once. It then queues one executor task
 * per loaded tab type. Each task builds an ObjectInfoEvent from the store off the event dispatch
 * thread and posts it back with invokeLater. There it reaches infoLoaded only if its object is
 * still current, so results for an older object are dropped. currentObject and state are written
 * and checked on the event dispatch thread.
 */
package galvovan.gui.objectinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * What the object info panel shows: the current object (a complete model or symbol) and the data
 * of the tabs that are not read straight from it, loaded one tab at a time on an executor and
 * handed to the listeners on the event dispatch thread.
 */
public class ObjectInfoModel {

    /**
     * NONE: no current object. OBJECT: an object is current; the tabs read it or wait for their
     * data.
     */
    public enum State {
        NONE,
        OBJECT
    }

    /**
     * How many items a list tab gets while its load is limited. The rest is loaded on request.
     */
    public static final int LIMITED_RESULT_COUNT = 10;

    /**
     * Action object of the relation lists that start from the selected model.
     */
    private static final String MODEL_SELECTION_ACTION_OBJECT = "SELECTION@MODEL";

    /**
     * Prefix of the data type of a symbol type, under whose name the relation lists that start
     * from that symbol type are stored.
     */
    private static final String SYMBOL_ACTION_OBJECT_PREFIX = "s@";

    private final MTStore store;
    private final ExecutorService executor;
    /**
     * Copy-on-write lets a listener add or remove listeners during a fire loop without a
     * ConcurrentModificationException and without a lock.
     */
    private final List<ObjectInfoListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written only by loadDataObject; the posted check in load compares each finished result's
     * object against it.
     */
    private MTDataObject currentObject;
    private State state = State.NONE;

    /**
     * @param store    the store the data is read from
     * @param executor runs the loads; a single thread keeps them in request order
     */
    public ObjectInfoModel(MTStore store, ExecutorService executor) {
        this.store = store;
        this.executor = executor;
    }

    public void addObjectInfoListener(ObjectInfoListener listener) {
        listeners.add(listener);
    }

    public void removeObjectInfoListener(ObjectInfoListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the object shown, a complete model or complete symbol; null when there is none
     */
    public MTDataObject getCurrentObject() {
        return currentObject;
    }

    public State getState() {
        return state;
    }

    /**
     * Makes the object current, tells the listeners, and loads the data of those of the given tab
     * types that are not read from the object itself. Call on the event dispatch thread.
     *
     * @param object  a complete model or complete symbol; null clears the model
     * @param tabs    the tab types shown
     * @param limited true to load at most {@link #LIMITED_RESULT_COUNT} items per list tab
     */
    public void loadDataObject(MTDataObject object, List<OrderedObjectTabType.TabType> tabs, boolean limited) {
        // Set before firing, so a listener that calls getCurrentObject or getState in stateChanged
        // sees the new values.
        currentObject = object;
        state = object == null ? State.NONE : State.OBJECT;
        fireStateChanged(new ObjectInfoEvent(this, object));
        // A null object queues no loads, so clear() and a selection that stands for nothing never
        // use the executor.
        if (object == null) {
            return;
        }
        // For example, tabs [Descriptions, X, Lists], where X is not a loaded type, queue two
        // tasks in that order; X gets no event.
        for (OrderedObjectTabType.TabType type : tabs) {
            if (isLoadedType(type)) {
                load(object, type, limited);
            }
        }
    }

    /**
     * Drops the current object.
     */
    public void clear() {
        // The tab list is empty because a null object returns before the tabs are read.
        loadDataObject(null, Collections.<OrderedObjectTabType.TabType>emptyList(), true);
    }

    /**
     * Loads the data of one tab again for the current object.
     *
     * @param type    the tab type
     * @param limited true to load at most {@link #LIMITED_RESULT_COUNT} items, false for all
     */
    public void reloadTab(OrderedObjectTabType.TabType type, boolean limited) {
        // Unlike loadDataObject, fires no stateChanged; only this tab's infoLoaded follows, and
        // limited false brings every item.
        if (currentObject != null && isLoadedType(type)) {
            load(currentObject, type, limited);
        }
    }

    /**
     * Stops the executor; no more data is loaded.
     */
    public void dispose() {
        // After shutdownNow, later load calls are rejected and only logged; a task already running
        // may still post its result.
        executor.shutdownNow();
    }

    /**
     * @return whether the tab of that type gets its data from a load rather than from the object
     */
    private static boolean isLoadedType(OrderedObjectTabType.TabType type) {
        // These six tab types get a load; every other tab type is skipped by loadDataObject and
        // reloadTab.
        switch (type) {
            case Descriptions:
            case Documents:
            case Participates:
            case Relationships:
            case ResponsibleFor:
            case Lists:
                return true;
            default:
                return false;
        }
    }

    /**
     * The parameters are final because the two anonymous runnables below capture them.
     */
    private void load(final MTDataObject object, final OrderedObjectTabType.TabType type, final boolean limited) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final ObjectInfoEvent evt;
                    // A RuntimeException from the store is logged and ends the task, so no
                    // infoLoaded is fired for that tab.
                    try {
                        evt = loadTab(object, type, limited);
                    } catch (RuntimeException ex) {
                        Logger.getLogger(ObjectInfoModel.class.getName()).log(Level.SEVERE, null, ex);
                        return;
                    }
                    // The check runs on the event dispatch thread, where currentObject is written,
                    // so it reads the current value without a race.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // A result for an object that is no longer current is dropped.
                            if (object.equals(currentObject)) {
                                fireInfoLoaded(evt);
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ex) {
            // Reached when the executor no longer takes tasks, as after dispose; the tab then gets
            // no data.
            Logger.getLogger(ObjectInfoModel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs off the event dispatch thread.
     */
    private ObjectInfoEvent loadTab(MTDataObject object, OrderedObjectTabType.TabType type, boolean limited) {
        // Null for a model, so Documents, ResponsibleFor and Participates give empty lists and
        // Relationships gives no edges.
        MTCompleteSymbol symbol = object instanceof MTCompleteSymbol ? (MTCompleteSymbol) object : null;
        switch (type) {
            case Descriptions: {
                Map<MTAttributeTypeHeader, String> texts = loadDescriptions(object);
                // Descriptions are never limited; resultSize is the number of non-blank texts.
                return new ObjectInfoEvent(this, object, type, texts, texts.size());
            }
            case Documents: {
                List<MTDocumentHeader> documents = symbol == null
                        ? new ArrayList<MTDocumentHeader>() : symbol.getDocuments();
                return limitedEvent(object, type, documents, limited);
            }
            case ResponsibleFor: {
                List<MTDocumentHeader> documents = new ArrayList<>();
                if (symbol != null) {
                    // Documents of every provider are gathered into one list first, so the limit
                    // and the count apply to all of them together.
                    for (String provider : symbol.getExtensionDocumentProviders()) {
                        documents.addAll(symbol.getExtensionDocuments(provider));
                    }
                }
                return limitedEvent(object, type, documents, limited);
            }
            case Participates: {
                List<MTModelHeader> models = symbol == null
                        ? new ArrayList<MTModelHeader>() : symbol.findParticipatesInModels();
                return limitedEvent(object, type, models, limited);
            }
            case Relationships: {
                Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>> relations = loadRelations(symbol);
                // The count is the number of edges; the symbol map can be smaller because edges
                // can share end symbols.
                return new ObjectInfoEvent(this, object, type, relations, relations.getFirst().size());
            }
            case Lists: {
                List<MTList> lists = loadLists(object);
                return new ObjectInfoEvent(this, object, type, lists, lists.size());
            }
            default:
                // load is only called for types isLoadedType accepts, and all six have a case, so
                // this empty event is never built from there.
                return new ObjectInfoEvent(this, object, type, null, 0);
        }
    }

    private <T> ObjectInfoEvent limitedEvent(MTDataObject object, OrderedObjectTabType.TabType type,
            List<T> items, boolean limited) {
        List<T> data = items;
        // For example, 25 items with limited give the first 10 as data and 25 as resultSize; 7
        // items give the list itself and 7. The copy keeps the event from holding a subList view
        // of items.
        if (limited && items.size() > LIMITED_RESULT_COUNT) {
            data = new ArrayList<>(items.subList(0, LIMITED_RESULT_COUNT));
        }
        return new ObjectInfoEvent(this, object, type, data, items.size());
    }

    /**
     * Texts of the object's descriptions that have something in them. The map finds a type by
     * its UUID, so any header object of that type reads it.
     */
    private Map<MTAttributeTypeHeader, String> loadDescriptions(MTDataObject object) {
        // Ordered by UUID; a second attribute whose type has the same UUID replaces the first
        // one's text.
        Map<MTAttributeTypeHeader, String> result =
                new TreeMap<>(Comparator.comparing(MTAttributeTypeHeader::getUUID));
        if (object instanceof MTCompleteSymbol) {
            for (MTAttribute attribute : ((MTCompleteSymbol) object).getAttributes()) {
                put(result, attribute);
            }
        } else if (object instanceof MTCompleteModel) {
            MTCompleteModel model = (MTCompleteModel) object;
            // For a model, every attribute type of the current repository is asked in turn; types
            // the model has no attribute for are skipped.
            for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
                MTAttribute attribute = model.getAttribute(type);
                if (attribute != null) {
                    put(result, attribute);
                }
            }
        }
        return result;
    }

    private static void put(Map<MTAttributeTypeHeader, String> texts, MTAttribute attribute) {
        String data = attribute.getData();
        // An attribute without a type, or with null or whitespace-only text, adds nothing, so the
        // map holds only descriptions that have text.
        if (attribute.getType() != null && data != null && !data.trim().isEmpty()) {
            texts.put(attribute.getType(), data);
        }
    }

    /**
     * The edges of the symbol and the symbols at their ends, keyed by symbol ID.
     */
    private Pair<List<MTEdgeHeader>, Map<Long, MTSymbolHeader>> loadRelations(MTCompleteSymbol symbol) {
        List<MTEdgeHeader> edges = new ArrayList<>();
        Map<Long, MTSymbolHeader> symbols = new HashMap<>();
        if (symbol != null) {
            List<Long> edgeIDs = symbol.findEdgeIDs();
            // Skips the store call when the symbol has no edges.
            if (!edgeIDs.isEmpty()) {
                edges.addAll(store.getModelStore().findEdgeHeaders(edgeIDs));
            }
            // A set, so a symbol at the end of several edges is requested once.
            Set<Long> symbolIDs = new HashSet<>();
            for (MTEdgeHeader edge : edges) {
                symbolIDs.add(edge.getFromSymbolID());
                symbolIDs.add(edge.getToSymbolID());
            }
            if (!symbolIDs.isEmpty()) {
                for (MTSymbolHeader header : store.getSymbolStore().findSymbolHeaders(new ArrayList<>(symbolIDs))) {
                    symbols.put(header.getID(), header);
                }
            }
        }
        return new Pair<>(edges, symbols);
    }

    /**
     * The relation lists that start from the object: from its symbol type for a symbol, from the
     * selected model for a model. Sorted by title.
     */
    private List<MTList> loadLists(MTDataObject object) {
        String actionObject;
        if (object instanceof MTCompleteSymbol) {
            // A symbol's lists are found under the string form of this DataType built from the
            // prefix and the symbol's type ID; any other object uses the model selection constant.
            actionObject = DataType.fromString(SYMBOL_ACTION_OBJECT_PREFIX,
                    ((MTCompleteSymbol) object).getTypeID()).toString();
        } else {
            actionObject = MODEL_SELECTION_ACTION_OBJECT;
        }
        // Copied so that sorting never changes the list the repository returned.
        List<MTList> lists = new ArrayList<>(store.getCurrentRepository().findListsFor(actionObject));
        Collections.sort(lists, new Comparator<MTList>() {
            @Override
            public int compare(MTList o1, MTList o2) {
                // Case-insensitive title order, so "beta" sorts before "Gamma".
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        return lists;
    }

    private void fireStateChanged(ObjectInfoEvent evt) {
        // Fired on the caller's thread, synchronously, in the order the listeners were added.
        for (ObjectInfoListener l : listeners) {
            l.stateChanged(evt);
        }
    }

    private void fireInfoLoaded(ObjectInfoEvent evt) {
        // Only called from the posted task in load, so listeners get infoLoaded on the event
        // dispatch thread.
        for (ObjectInfoListener l : listeners) {
            l.infoLoaded(evt);
        }
    }
}
