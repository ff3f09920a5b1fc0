package se.pelrabex.extensions.type;

import java.util.List;
import java.util.UUID;

/**
 * A modeling method registered as a service: the model, symbol and edge types it defines and the
 * edges it recommends between its symbols.
 */
public interface ModelExtension {

    /**
     * @return the extension's UUID
     */
    UUID getUUID();

    /**
     * @return the model types the extension defines
     */
    List<ModelType> getModelTypes();

    /**
     * @return the symbol types the extension defines
     */
    List<SymbolType> getSymbolTypes();

    /**
     * @return the edge types the extension defines
     */
    List<EdgeType> getEdgeTypes();

    /**
     * @param from the source symbol's type
     * @param to the target symbol's type
     * @return the edge types recommended from the one to the other, never null
     */
    List<EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to);

    /**
     * @param from the source symbol's type
     * @param to the target symbol's type
     * @return whether only the recommended edge types may join the two
     */
    boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to);
}
