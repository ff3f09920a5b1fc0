/*
 * Declares the selection state of a modeling view. Whole vertices and edges can be added or
 * removed one at a time or in bulk. A single control point or segment of one edge can be selected,
 * and a labels-only mode is set by a flag. A rubber band rectangle is tracked together with the
 * selection it would give on release. Changes are reported to the SelectionListener instances
 * registered here, each receiving a SelectionEvent whose source is this model.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * The selected vertices, edges, labels and edge parts of the model shown in a modeling view,
 * telling its listeners when the selection changes.
 */
public interface SelectionModel {

    void addSelectionListener(SelectionListener l);

    void removeSelectionListener(SelectionListener l);

    void addToSelection(MTCompleteVertex vertex);

    void addToSelection(MTCompleteEdge edge);

    /**
     * Takes both collections in one call, so a mixed group of vertices and edges is added
     * together.
     */
    void addToSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    /**
     * Selects one control point of an edge.
     */
    void setControlPointSelection(MTCompleteEdge edge, Point controlPoint);

    /**
     * Selects one segment of an edge, given by its two ends.
     */
    void setSegmentSelection(MTCompleteEdge edge, Point[] segment);

    /**
     * Moves the selected control point to where a move put it.
     */
    void refreshControlPointSelection(Point p);

    /**
     * Moves the selected segment to where a move put it.
     */
    void refreshSegmentSelection(Point[] newSegment);

    void removeFromSelection(MTCompleteVertex vertex);

    void removeFromSelection(MTCompleteEdge edge);

    void removeFromSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);

    void clearSelection();

    /**
     * @param labelSelection true when the labels of the selected objects, not the objects, are
     *        selected
     */
    void setLabelSelection(boolean labelSelection);

    /**
     * @return the bounds around the selected segment, or else around the selected vertices and
     *         the control points of the selected edges
     */
    Rectangle getSelectionBounds();

    /**
     * @return the rubber band rectangle being dragged, or null
     */
    Rectangle getSelectionRect();

    void setSelectionRect(Rectangle rect);

    /**
     * getCurrentSelection gives the selection as it stands now, while getFutureSelection also
     * takes the rubber band from getSelectionRect into account.
     */
    Selection getCurrentSelection();

    /**
     * @return the selection as it will be when the rubber band being dragged is released
     */
    Selection getFutureSelection();
}
