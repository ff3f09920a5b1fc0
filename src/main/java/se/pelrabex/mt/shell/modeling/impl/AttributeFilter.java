/*
 * Tracks which attribute types belong to each symbol type and to one model type, and lets a view
 * hide or show attributes, statuses and categories per type. The type-to-attribute map is built
 * from the event handler's current symbol types plus the model type. Listeners registered with
 * that handler then keep the map current. Lookups return position-sorted lists, and getConnections
 * also drops attribute types whose visibility for this model type is off. Each filter change
 * writes to an attribute type or a filter holder, queues a save and then notifies the registered
 * FilterListeners.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

public class AttributeFilter {

    /**
     * Keyed by each symbol type known to the event handler plus appliesTo; each value holds the
     * attribute types connected to that key, by the same rule as isNaturallyConnected.
     */
    private final Map<Type, Set<MTAttributeType>> all;
    /**
     * The model type these filters belong to; passed to every visibility call and every queueSave,
     * and used as the key for any ModelType in getNaturalConnections.
     */
    private final ModelType appliesTo;
    /**
     * Notified in registration order after every change to the map or to any filter.
     */
    private final List<FilterListener> listeners;
    private final AttributeEventHandler eventHandler;
    private final StatusFilter statusFilters;
    private final CategoryFilter categoryFilters;

    public AttributeFilter(
            ModelType appliesTo,
            AttributeEventHandler eventHandler,
            Collection<MTAttributeType> attributes,
            StatusFilter statusFilters,
            CategoryFilter categoryFilters) {

        all = new HashMap<>();
        this.appliesTo = appliesTo;
        listeners = new ArrayList<>();
        this.eventHandler = eventHandler;
        this.statusFilters = statusFilters;
        this.categoryFilters = categoryFilters;
        // Symbol types are filled first and appliesTo last, so each key starts with exactly the
        // attributes connected to it.
        for (Type t : eventHandler.getCurrentSymbolTypes()) {
            putAll(t, attributes);
        }
        putAll(appliesTo, attributes);

        eventHandler.addAttributeListener(new AttributeEventHandler.AttributeListener() {
            public void attributeChanged(
                    MTSymbolHeader symbol,
                    MTAttributeType type,
                    String data) {

                // We don't care about this here
            }

            public void attributeChanged(
                    MTModelHeader model,
                    MTAttributeType type,
                    String data) {

                // We don't care about this either
            }

            // Only sets for types the new attribute is connected to gain it; the map's keys
            // themselves do not change.
            public void attributeTypeAdded(MTAttributeType type) {
                for (Type t : all.keySet()) {
                    if (isNaturallyConnected(type, t)) {
                        all.get(t).add(type);
                    }
                }
                fireFilterStateChanged();
            }

            public void attributeTypeChanged(MTAttributeType type) {
                for (Type t : all.keySet()) {
                    if (isNaturallyConnected(type, t)) {
                        // HashSet.add keeps an existing equal element, so the old instance is
                        // removed first to make the set hold the changed object.
                        all.get(t).remove(type);
                        all.get(t).add(type);
                    } else {
                        // Dropping it where it no longer connects means a change of connected
                        // types moves the attribute between sets.
                        all.get(t).remove(type);
                    }
                }
                fireFilterStateChanged();
            }

            public void attributeTypeRemoved(MTAttributeType type) {
                for (Type t : all.keySet()) {
                    all.get(t).remove(type);
                }
                fireFilterStateChanged();
            }
        });

        eventHandler.addTypeListener(new AttributeEventHandler.TypeListener() {

            public void symbolTypeAdded(SymbolType type) {
                // The new type's set is built only from attribute types already held under some
                // key, because getAllAttributeTypes unions the current sets.
                Set<MTAttributeType> connected = new HashSet<>();
                for (MTAttributeType attribute : getAllAttributeTypes()) {
                    if (isNaturallyConnected(attribute, type)) {
                        connected.add(attribute);
                    }
                }
                all.put(type, connected);
                fireFilterStateChanged();
            }

            public void symbolTypeRemoved(SymbolType type) {
                all.remove(type);
                fireFilterStateChanged();
            }

            public void modelTypeAdded(ModelType type) {
            }

            public void modelTypeRemoved(ModelType type) {
            }
        });
    }

    /**
     * Union of every set in the map; an attribute connected to several types appears once.
     */
    public Collection<MTAttributeType> getAllAttributeTypes() {
        Set<MTAttributeType> result = new HashSet<>();
        for (Set<MTAttributeType> set : all.values()) {
            result.addAll(set);
        }
        return result;
    }

    /**
     * Ignores visibility and keeps every connected attribute. After any ModelType is mapped to
     * appliesTo, objectType is expected to be a key of the map.
     */
    public List<MTAttributeType> getNaturalConnections(Type objectType) {
        objectType = getRealType(objectType);

        List<MTAttributeType> result = new ArrayList<>(all.get(objectType));
        Collections.sort(result, new PositionComparator(objectType));
        return result;
    }

    /**
     * Unlike getNaturalConnections, the type is looked up as given. An unknown type, including a
     * ModelType not equal to appliesTo, yields an empty list.
     */
    public List<MTAttributeType> getConnections(Type objectType) {
        List<MTAttributeType> result = new ArrayList<>();
        if (!all.containsKey(objectType)) {
            return new ArrayList<>();
        }
        for (MTAttributeType attributeType : all.get(objectType)) {
            if (attributeType.isVisible(appliesTo, objectType)) {
                result.add(attributeType);
            }
        }
        Collections.sort(result, new PositionComparator(objectType));
        return result;
    }

    /**
     * Models connect through isConnectedToModels and symbol types through the keys of the
     * attribute's connected-symbol map; any other type is never connected.
     */
    public final boolean isNaturallyConnected(
            final MTAttributeType type,
            Type objectType) {

        return objectType instanceof ModelType
                ? type.isConnectedToModels()
                : objectType instanceof SymbolType
                ? type.getConnectedSymbolTypes().keySet()
                .contains((SymbolType) objectType)
                : false;
    }

    /**
     * A type with no entry counts as not shown; getFilters copies the map, so each lookup reads a
     * fresh copy.
     */
    public boolean showStatus(Type type) {
        return statusFilters.getFilters().get(type) == null
                ? false : statusFilters.getFilters().get(type);
    }

    /**
     * True only when the type has a category set containing this category; no set means false.
     */
    boolean showCategory(Type type, MTCategoryHeader category) {
        Set<MTCategoryHeader> cats = categoryFilters.getFilters().get(type);
        if (cats == null) {
            return false;
        }
        return cats.contains(category);
    }

    public void addFilterListener(FilterListener listener) {
        listeners.add(listener);
    }

    public void removeFilterListener(FilterListener listener) {
        listeners.remove(listener);
    }

    /**
     * The holder is changed before the save is queued and listeners are fired, so listeners
     * already see the new state.
     */
    void addCategoryFilter(Type selectedType, MTCategoryHeader category) {
        categoryFilters.addFilter(selectedType, category);
        categoryFilters.queueSave(appliesTo);
        fireFilterStateChanged();
    }

    void removeCategoryFilter(Type selectedType, MTCategoryHeader category) {
        categoryFilters.removeFilter(selectedType, category);
        categoryFilters.queueSave(appliesTo);
        fireFilterStateChanged();
    }

    /**
     * Stores TRUE; removeStatusFilter stores FALSE rather than deleting the entry, and showStatus
     * treats FALSE and a missing entry alike.
     */
    public void addStatusFilter(Type type) {
        statusFilters.setFilter(type, Boolean.TRUE);
        statusFilters.queueSave(appliesTo);
        fireFilterStateChanged();
    }

    public void removeStatusFilter(Type type) {
        statusFilters.setFilter(type, Boolean.FALSE);
        statusFilters.queueSave(appliesTo);
        fireFilterStateChanged();
    }

    /**
     * Adding a filter hides the attribute: visibility for appliesTo and this type becomes false,
     * and getConnections then omits it.
     */
    public void addFilter(Type type, MTAttributeType attributeType) {
        attributeType.setVisibility(appliesTo, type, false);
        queueSave(attributeType);
        fireFilterStateChanged();
    }

    /**
     * Restores visibility to true and persists it the same way.
     */
    public void removeFilter(Type type, MTAttributeType attributeType) {
        attributeType.setVisibility(appliesTo, type, true);
        queueSave(attributeType);
        fireFilterStateChanged();
    }

    /**
     * Replaces the whole map, so symbol types dropped from the handler lose their keys and
     * attributes absent from the list disappear.
     */
    public void setAttributeTypes(List<MTAttributeType> attributeTypes) {
        all.clear();
        for (Type t : eventHandler.getCurrentSymbolTypes()) {
            putAll(t, attributeTypes);
        }
        putAll(appliesTo, attributeTypes);
        fireFilterStateChanged();
    }

    /**
     * save runs on a SwingWorker background thread and this method returns at once; the worker's
     * result is never read.
     */
    private void queueSave(final MTAttributeType attributeType) {
        SwingWorker saver = new SwingWorker() {

            @Override
            protected Object doInBackground() throws Exception {
                attributeType.save();
                return null;
            }

        };
        saver.execute();
    }

    public static interface FilterListener {

        void filterStateChanged();
    }

    /**
     * Holds a per-type Boolean; subclasses decide how queueSave persists it.
     */
    public static abstract class StatusFilter {

        private final Map<Type, Boolean> filters;

        public StatusFilter() {
            filters = new HashMap<>();
        }

        public void setFilter(Type t, Boolean b) {
            filters.put(t, b);
        }

        public Map<Type, Boolean> getFilters() {
            // Returns a copy, so callers cannot change the stored map through it.
            return new HashMap<>(filters);
        }

        public abstract void queueSave(ModelType modelType);
    }

    /**
     * Holds a per-type set of categories; subclasses decide how queueSave persists it.
     */
    public static abstract class CategoryFilter {

        private final Map<Type, Set<MTCategoryHeader>> filters;

        public CategoryFilter() {
            filters = new HashMap<>();
        }

        public void setFilter(Type t, Set<MTCategoryHeader> cs) {
            filters.put(t, cs);
        }

        /**
         * Creates the type's set on first use.
         */
        public void addFilter(Type t, MTCategoryHeader c) {
            Set<MTCategoryHeader> cs = filters.get(t);
            if (cs == null) {
                cs = new HashSet<>();
                filters.put(t, cs);
            }
            cs.add(c);
        }

        /**
         * Does nothing for a type without a set; removing the last category leaves an empty set in
         * place.
         */
        public void removeFilter(Type t, MTCategoryHeader c) {
            Set<MTCategoryHeader> cs = filters.get(t);
            if (cs != null) {
                cs.remove(c);
            }
        }

        public Map<Type, Set<MTCategoryHeader>> getFilters() {
            // Shallow copy: the returned map holds the same set objects that addFilter and
            // removeFilter change.
            return new HashMap<>(filters);
        }

        public abstract void queueSave(ModelType modelType);
    }

    /**
     * Overwrites any earlier set for t. An attribute connected to models and to symbol type S ends
     * up in the sets of both appliesTo and S.
     */
    private void putAll(
            Type t,
            Collection<MTAttributeType> attributes) {

        final Set<MTAttributeType> allSet = new HashSet<>();
        for (MTAttributeType attribute : attributes) {
            if (t instanceof ModelType && attribute.isConnectedToModels()) {
                allSet.add(attribute);
            } else if (t instanceof SymbolType
                    && attribute.getConnectedSymbolTypes().containsKey(
                    (SymbolType) t)) {
                allSet.add(attribute);
            }
        }
        all.put(t, allSet);
    }

    /**
     * Maps every ModelType onto appliesTo, the only model type used as a key.
     */
    private Type getRealType(Type objectType) {
        if (objectType instanceof ModelType) {
            objectType = appliesTo;
        }
        return objectType;
    }

    private void fireFilterStateChanged() {
        for (FilterListener l : listeners) {
            l.filterStateChanged();
        }
    }

    /**
     * Orders attributes by their stored position for one type: the model position for a ModelType
     * and the per-symbol-type position for a SymbolType.
     */
    private static class PositionComparator
            implements Comparator<MTAttributeType> {

        private final Type type;

        public PositionComparator(Type type) {
            this.type = type;
        }

        public int compare(
                MTAttributeType o1,
                MTAttributeType o2) {

            Integer pos1;
            Integer pos2;

            if (type instanceof ModelType) {
                pos1 = o1.getConnectedToModelPosition();
                pos2 = o2.getConnectedToModelPosition();
            } else if (type instanceof SymbolType) {
                pos1 = o1.getConnectedSymbolTypes().get((SymbolType) type);
                pos2 = o2.getConnectedSymbolTypes().get((SymbolType) type);
            } else {
                // For a type that is neither kind, every pair compares equal and the sort keeps
                // the set's iteration order.
                return 0;
            }

            // With positions 2 and 5 the result is negative, so the attribute at position 2 sorts
            // first.
            return pos1.compareTo(pos2);
        }
    }
}
