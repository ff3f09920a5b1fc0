/*
 * Relays changes from the store and from the model extensions to the listeners of the attribute
 * tables. When a symbol changes, or gets or changes a revision, every attribute value of its type
 * is read and sent on the event thread, one call per attribute. Attribute type changes are also
 * forwarded later on the event thread. Symbol and model types are kept as private copies, and
 * typesChanged compares new sets with them to report what came and what went. The constructor
 * registers with the store, so dispose must be called to remove those registrations.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Tells the attribute tables and filters of the open models when attribute values of symbols
 * change in the store, when attribute types are connected or removed there, and when the model
 * extensions bring or take away symbol and model types; opens the property editor for an object
 * of a table.
 */
public class AttributeEventHandler {

    /**
     * Is told of changed attribute values and attribute types.
     */
    public interface AttributeListener extends EventListener {

        void attributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data);

        void attributeChanged(MTModelHeader model, MTAttributeType type, String data);

        void attributeTypeAdded(MTAttributeType type);

        void attributeTypeChanged(MTAttributeType type);

        void attributeTypeRemoved(MTAttributeType type);
    }

    /**
     * Is told when symbol and model types come and go with the model extensions.
     */
    public interface TypeListener extends EventListener {

        void symbolTypeAdded(SymbolType type);

        void symbolTypeRemoved(SymbolType type);

        void modelTypeAdded(ModelType type);

        void modelTypeRemoved(ModelType type);
    }

    private final ShellImpl shell;
    private final MTStore store;
    private final EventListenerList listeners = new EventListenerList();
    private final Set<ModelType> modelTypes;
    private final Set<SymbolType> symbolTypes;

    /**
     * Each handled event resends all values of the symbol, not only the changed one, and the
     * event's details are not read.
     */
    private final MTSymbolStoreListener symbolListener = new MTSymbolStoreListener() {
        @Override
        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            // A new symbol has no values yet that a table shows.
        }

        @Override
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
            fireSymbolAttributes(symbol);
        }

        @Override
        public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            // The model tables drop removed symbols with their vertices.
        }

        @Override
        public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions,
                MTWorkspace workspace, MTRepository repo) {
            fireSymbolAttributes(symbol);
        }

        @Override
        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            // Locking changes no value.
        }

        @Override
        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            fireSymbolAttributes(symbol);
        }
    };

    /**
     * Always posted with invokeLater, even from the event thread, so listeners never run inside
     * the store's callback. Only attributeTypeChanged is sent from here, whatever the store did to
     * the type.
     */
    private final MTAttributeTypeListener attributeTypeListener = type -> SwingUtilities.invokeLater(() -> {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeTypeChanged(type);
        }
    });

    /**
     * @param shell the shell whose editors open objects
     * @param store the store whose symbol changes are passed on
     * @param modelTypes the model types there are now
     * @param symbolTypes the symbol types there are now
     */
    public AttributeEventHandler(ShellImpl shell, MTStore store, Set<ModelType> modelTypes,
            Set<SymbolType> symbolTypes) {
        this.shell = shell;
        this.store = store;
        // Copied so that typesChanged can clear and refill these sets without touching the
        // caller's sets.
        this.modelTypes = new HashSet<>(modelTypes);
        this.symbolTypes = new HashSet<>(symbolTypes);
        // Without a store or a symbol store nothing is registered, so no symbol or attribute type
        // change is passed on, and fireSymbolAttributes, which needs the store, is never reached.
        if (store != null && store.getSymbolStore() != null) {
            store.getSymbolStore().addMTSymbolStoreListener(symbolListener);
            store.addMTAttributeTypeListener(attributeTypeListener);
        }
    }

    /**
     * EventListenerList keeps duplicates, so a listener added twice hears every event twice.
     */
    public void addAttributeListener(AttributeListener listener) {
        listeners.add(AttributeListener.class, listener);
    }

    public void removeAttributeListener(AttributeListener listener) {
        listeners.remove(AttributeListener.class, listener);
    }

    /**
     * Type listeners are removed only by dispose.
     */
    public void addTypeListener(TypeListener listener) {
        listeners.add(TypeListener.class, listener);
    }

    /**
     * @return the symbol types there are now
     */
    public Collection<SymbolType> getCurrentSymbolTypes() {
        // A live read-only view, not a copy, so later typesChanged calls show through it.
        return Collections.unmodifiableSet(symbolTypes);
    }

    /**
     * Takes the types the model extensions bring now and tells the type listeners which came and
     * which went.
     */
    public void typesChanged(Set<SymbolType> newSymbolTypes, Set<ModelType> newModelTypes) {
        // The differences are taken against the old sets before those are replaced. Example: old
        // {A, B} and new {B, C} give added [C] and removed [A]; B is reported nowhere.
        List<SymbolType> addedSymbols = new ArrayList<>(newSymbolTypes);
        addedSymbols.removeAll(symbolTypes);
        List<SymbolType> removedSymbols = new ArrayList<>(symbolTypes);
        removedSymbols.removeAll(newSymbolTypes);
        List<ModelType> addedModels = new ArrayList<>(newModelTypes);
        addedModels.removeAll(modelTypes);
        List<ModelType> removedModels = new ArrayList<>(modelTypes);
        removedModels.removeAll(newModelTypes);
        // Updated before any listener runs, so a listener that reads getCurrentSymbolTypes already
        // sees the new types.
        symbolTypes.clear();
        symbolTypes.addAll(newSymbolTypes);
        modelTypes.clear();
        modelTypes.addAll(newModelTypes);
        // Runs on the caller's thread, unlike the attribute events. Each listener hears all four
        // lists in turn before the next listener starts.
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            addedSymbols.forEach(l::symbolTypeAdded);
            removedSymbols.forEach(l::symbolTypeRemoved);
            addedModels.forEach(l::modelTypeAdded);
            removedModels.forEach(l::modelTypeRemoved);
        }
    }

    /**
     * Opens the property editor of an object on a tab.
     *
     * @param object the symbol or model of a table row
     * @param context the tab to open, such as "attributes" or "description"
     */
    public void edit(MTDataObject object, String context) {
        shell.edit(object, context);
    }

    /**
     * Stops passing on the store's changes.
     */
    public void dispose() {
        // Uses the same condition as the constructor, so it removes exactly what was added.
        if (store != null && store.getSymbolStore() != null) {
            store.getSymbolStore().removeMTSymbolStoreListener(symbolListener);
            store.removeMTAttributeTypeListener(attributeTypeListener);
        }
        // getListeners returns a fresh array, so removing entries while looping skips none.
        // Runnables already queued look up listeners only when they run, so after this they reach
        // no one.
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            listeners.remove(AttributeListener.class, l);
        }
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            listeners.remove(TypeListener.class, l);
        }
    }

    /**
     * Reads the attribute values of a changed symbol and tells the listeners on the event thread.
     */
    private void fireSymbolAttributes(MTSymbol symbol) {
        // Loading and reading happen on the thread that delivered the store event; only the
        // listener calls move to the event thread.
        MTCompleteSymbol complete = symbol.load();
        // Every attribute type of the symbol's type in the current repository is sent, including
        // those the symbol has no value for.
        List<MTAttributeType> types = store.getCurrentRepository().findAttributeTypes(symbol.getType());
        List<Object[]> values = new ArrayList<>();
        for (MTAttributeType type : types) {
            MTAttribute attribute = complete.getAttribute(type);
            // A missing attribute is sent as null data. Example: types [T1, T2] with only T1 set
            // to "x" give (T1, "x") and (T2, null).
            values.add(new Object[]{type, attribute == null ? null : attribute.getData()});
        }
        // The values are captured now, so a change to the symbol before this runs does not alter
        // what is sent; that change gets its own call.
        Runnable fire = () -> {
            for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
                for (Object[] v : values) {
                    l.attributeChanged(symbol, (MTAttributeType) v[0], (String) v[1]);
                }
            }
        };
        // On the event thread the listeners are called at once; on any other thread the call is
        // posted.
        if (SwingUtilities.isEventDispatchThread()) {
            fire.run();
        } else {
            SwingUtilities.invokeLater(fire);
        }
    }
}
