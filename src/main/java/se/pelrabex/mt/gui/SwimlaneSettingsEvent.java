/*
 * Carries the model's entry for the swimlane a change concerns. It is delivered to each
 * SwimlaneSettingsListener with the model as the source.
 */
package se.pelrabex.mt.gui;

import java.util.EventObject;
import java.util.Map;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Tells which swimlane setting changed: the swimlane type with its related types and the edge
 * type of each relation.
 */
public class SwimlaneSettingsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a serialized event loses it. For added and relation events its value is the
     * model's live relations map; for a removed swimlane it is the map that was removed.
     */
    private final transient Map.Entry<SymbolType, Map<SymbolType, EdgeType>> swimlaneSetting;

    public SwimlaneSettingsEvent(SwimlaneSettingsModel source,
            Map.Entry<SymbolType, Map<SymbolType, EdgeType>> swimlaneSetting) {
        super(source);
        this.swimlaneSetting = swimlaneSetting;
    }

    /**
     * @return the swimlane type with its relations
     */
    public Map.Entry<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneSetting() {
        return swimlaneSetting;
    }
}
