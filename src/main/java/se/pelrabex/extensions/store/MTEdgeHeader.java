/*
 * The light form of an edge: the ids of its two end symbols and its type; expand gives the full
 * edge.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

/**
 * The light form of an edge: a relation between two symbols on a model.
 */
public interface MTEdgeHeader {

    long getFromSymbolID();

    long getToSymbolID();

    EdgeType getType();

    /**
     * @return the stored properties of this edge
     */
    MTEdge expand();
}
