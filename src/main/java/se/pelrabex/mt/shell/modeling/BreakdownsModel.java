/*
 * Declares how symbols and edges are linked to the models they break down into, with a matching
 * set of methods for each. A breakdown is either created as a new model of a given type or made
 * from a model that already exists. Lookups take only headers and return sets, while removal needs
 * the complete symbol or edge.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * The breakdowns of symbols and edges into sub-models: creates new models for them, links
 * existing ones, finds and removes the links.
 */
public interface BreakdownsModel {

    /**
     * Creates a new model of a type that the symbol of a vertex breaks down into.
     *
     * @return the new model
     */
    MTModelHeader createBreakdown(ModelType type, MTCompleteVertex sourceVertex);

    /**
     * Makes an existing model the breakdown of a symbol.
     */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge);

    /**
     * Symbol counterpart of the edge lookup above.
     */
    Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol);

    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    /**
     * Creates a new model of a type that an edge breaks down into.
     *
     * @return the new model
     */
    MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge);

    /**
     * Makes an existing model the breakdown of an edge.
     */
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /**
     * Edge counterpart of removing a symbol's breakdown.
     */
    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);
}
