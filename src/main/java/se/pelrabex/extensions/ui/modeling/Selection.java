package se.pelrabex.extensions.ui.modeling;

import java.awt.Point;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * What is selected in a modeling view at one moment: vertices, edges, possibly a label, and on a
 * single edge a control point or a segment.
 */
public interface Selection {

    /**
     * Returns the model the selection is made in.
     */
    MTCompleteModel getModel();

    /**
     * Returns the selected vertices.
     */
    Collection<MTCompleteVertex> getVertices();

    /**
     * Returns the selected edges.
     */
    Collection<MTCompleteEdge> getEdges();

    /**
     * Returns the vertex selected first or last clicked, or null.
     */
    MTCompleteVertex getLeadSelection();

    /**
     * Returns whether nothing is selected.
     */
    boolean isEmpty();

    /**
     * Returns whether more than one vertex or edge is selected.
     */
    boolean isMultipleSelection();

    /**
     * Returns whether exactly one vertex, and no edge, is selected.
     */
    boolean isSingleVertexSelection();

    /**
     * Returns whether exactly one edge, and no vertex, is selected.
     */
    boolean isSingleEdgeSelection();

    /**
     * Returns whether a label, rather than its vertex or edge, is selected.
     */
    boolean isLabelSelection();

    /**
     * Returns whether a control point of an edge is selected.
     */
    boolean isEdgeControlPointSelection();

    /**
     * Returns the selected control point of an edge, or null.
     */
    Point getEdgeControlPoint();

    /**
     * Returns whether a segment of an edge is selected.
     */
    boolean isEdgeSegmentSelection();

    /**
     * Returns the two end points of the selected edge segment, or null.
     */
    Point[] getEdgeSegment();

    /**
     * Moves the selected edge segment to the given end points in the selection it was taken from.
     */
    void refreshEdgeSegment(Point[] segment);
}
