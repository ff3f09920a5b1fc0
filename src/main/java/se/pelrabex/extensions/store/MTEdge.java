package se.pelrabex.extensions.store;

import java.util.List;

/**
 * An edge of a model with its stored properties.
 */
public interface MTEdge extends MTEdgeHeader {

    /**
     * @return the models this edge is broken down into
     */
    List<MTModelHeader> findBreakdownHeaders();
}
