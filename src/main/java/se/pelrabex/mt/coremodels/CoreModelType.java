/*
 * Keeps, for one core model type, the ids of the symbol and edge types its models take. takes
 * answers by id, so any object with a listed id counts.
 */
package se.pelrabex.mt.coremodels;

import java.util.Set;
import java.util.TreeSet;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A model type of the core modeling method, holding the ids of the symbol and edge types its
 * models take as the definition file lists them.
 */
final class CoreModelType extends CoreType implements ModelType {

    /**
     * Ids are stored without regard to case, matching the extension's id lookup; the file's order
     * is not kept here.
     */
    private final Set<String> symbolTypeIDs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> edgeTypeIDs = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    CoreModelType(CoreModelExtension extension, String id, String nameKey,
            Set<SymbolType> symbolTypes, Set<EdgeType> edgeTypes) {
        super(extension, id, nameKey);
        for (SymbolType type : symbolTypes) {
            symbolTypeIDs.add(type.getID());
        }
        for (EdgeType type : edgeTypes) {
            edgeTypeIDs.add(type.getID());
        }
    }

    /**
     * @param symbolType one of the core symbol types
     * @return whether the models of this type take symbols of that type
     */
    boolean takes(SymbolType symbolType) {
        // Compares by id only; the caller checks that the type is a core type first, as
        // CoreModelingRules does with defines.
        return symbolTypeIDs.contains(symbolType.getID());
    }

    /**
     * @param edgeType one of the core edge types
     * @return whether the models of this type take relations of that type
     */
    boolean takes(EdgeType edgeType) {
        return edgeTypeIDs.contains(edgeType.getID());
    }
}
