/*
 * Holds the swimlane settings as an ordered map from each swimlane type to its related types and
 * their edge types, and notifies listeners after each successful change. The add methods keep each
 * type either a swimlane or related to at most one swimlane. When they refuse a change they return
 * false and fire nothing. Removals fire only when something was actually removed. The outer map's
 * insertion order is the row order that getSwimlaneAt uses.
 */
package se.pelrabex.mt.gui;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The swimlane settings being edited: which symbol types are swimlanes, and for each the symbol
 * types related to it with the edge type of the relation. A symbol type is a swimlane or related
 * to one swimlane at most.
 */
public class SwimlaneSettingsModel {

    private final Map<SymbolType, Map<SymbolType, EdgeType>> settings = new LinkedHashMap<>();
    private final EventListenerList listeners = new EventListenerList();

    public void addSwimlaneSettingsListener(SwimlaneSettingsListener listener) {
        listeners.add(SwimlaneSettingsListener.class, listener);
    }

    /**
     * @return the settings: swimlane type to its related types and the edge type of each
     */
    public Map<SymbolType, Map<SymbolType, EdgeType>> getSettings() {
        // Returns the live map itself. Changes made through it fire no events and skip the
        // one-swimlane rule.
        return settings;
    }

    /**
     * @return the number of swimlane types
     */
    public int getRowCount() {
        return settings.size();
    }

    /**
     * @return the swimlane type at a row with its relations
     */
    public Map.Entry<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneAt(int row) {
        // Copies the entries on every call in order to index them, so a lookup takes time linear
        // in the number of swimlanes. A row outside 0 to getRowCount()-1 throws
        // IndexOutOfBoundsException.
        List<Map.Entry<SymbolType, Map<SymbolType, EdgeType>>> entries = new ArrayList<>(settings.entrySet());
        return entries.get(row);
    }

    /**
     * @return true if the symbol type with that id is a swimlane
     */
    public boolean isSwimlane(String typeID) {
        // Compares by getID, not equals, so a type is found from its id alone.
        for (SymbolType type : settings.keySet()) {
            if (type.getID().equals(typeID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes a symbol type a swimlane.
     *
     * @return false if it already is one or is related to one
     */
    public boolean addSwimlane(SymbolType type) {
        if (settings.containsKey(type) || isRelated(type)) {
            return false;
        }
        settings.put(type, new LinkedHashMap<>());
        // The event's value is the new, empty relations map.
        fire(type, 0);
        return true;
    }

    /**
     * Stops a symbol type from being a swimlane, with its relations.
     */
    public void removeSwimlane(SymbolType type) {
        // The removed map is kept and sent in the event, because settings.get would now return
        // null.
        Map<SymbolType, EdgeType> relations = settings.remove(type);
        if (relations != null) {
            fire(new AbstractMap.SimpleEntry<>(type, relations), 1);
        }
    }

    /**
     * Relates a symbol type to a swimlane through an edge type.
     *
     * @return false if the swimlane is none or the type is a swimlane or related already
     */
    public boolean addRelation(SymbolType swimlane, SymbolType related, EdgeType edgeType) {
        Map<SymbolType, EdgeType> relations = settings.get(swimlane);
        // Refuses a related type that is a swimlane or is already related to any swimlane,
        // including this one. Re-adding a type with another edge type therefore returns false
        // until the old relation is removed.
        if (relations == null || settings.containsKey(related) || isRelated(related)) {
            return false;
        }
        relations.put(related, edgeType);
        fire(swimlane, 2);
        return true;
    }

    public void removeRelation(SymbolType swimlane, SymbolType related) {
        Map<SymbolType, EdgeType> relations = settings.get(swimlane);
        // An event fires only when remove returns an edge type, so removing an unknown pair does
        // nothing silently.
        if (relations != null && relations.remove(related) != null) {
            fire(swimlane, 3);
        }
    }

    private boolean isRelated(SymbolType type) {
        for (Map<SymbolType, EdgeType> relations : settings.values()) {
            if (relations.containsKey(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs the swimlane with its current, live relations map.
     */
    private void fire(SymbolType swimlane, int kind) {
        fire(new AbstractMap.SimpleEntry<>(swimlane, settings.get(swimlane)), kind);
    }

    private void fire(Map.Entry<SymbolType, Map<SymbolType, EdgeType>> setting, int kind) {
        SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent(this, setting);
        for (SwimlaneSettingsListener l : listeners.getListeners(SwimlaneSettingsListener.class)) {
            // kind 0 means swimlane added, 1 swimlane removed and 2 relation added. 3 and any
            // other value go to relation removed.
            switch (kind) {
                case 0:
                    l.swimlaneAdded(evt);
                    break;
                case 1:
                    l.swimlaneRemoved(evt);
                    break;
                case 2:
                    l.swimlaneRelationAdded(evt);
                    break;
                default:
                    l.swimlaneRelationRemoved(evt);
                    break;
            }
        }
    }
}
