/*
 * Holds a fixed snapshot of a selection: the vertex and edge collections are copied when it is
 * built and only read-only views are handed out. The empty, single and multiple tests are all
 * worked out from those two counts. The edge control point and segment are kept as the references
 * passed in. The two refresh methods do not change the snapshot; they send the new value to the
 * owning selection model and log a warning when the snapshot was built without one.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;

public final class DefaultSelection implements Selection {

    private SelectionModel selectionModel;
    private boolean labelSelection;
    private MTCompleteModel model;
    private MTCompleteVertex leadSelection;
    private Collection<MTCompleteVertex> vertices;
    private Collection<MTCompleteEdge> edges;
    private Point edgeControlPoint = null;
    private Point[] edgeSegment = null;

    public DefaultSelection(SelectionModel selectionModel, MTCompleteModel model,
            boolean labelSelection, MTCompleteVertex leadSelection,
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges,
            Point controlPoint, Point[] segment) {
        this.selectionModel = selectionModel;
        this.model = model;
        this.labelSelection = labelSelection;
        this.leadSelection = leadSelection;
        // Copying into new lists means later changes to the model's live sets do not reach this
        // snapshot.
        this.vertices = new ArrayList<MTCompleteVertex>(vertices);
        this.edges = new ArrayList<MTCompleteEdge>(edges);
        this.edgeControlPoint = controlPoint;
        this.edgeSegment = segment;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        // Callers get a read-only view, so trying to change it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableCollection(edges);
    }

    @Override
    public MTCompleteVertex getLeadSelection() {
        return leadSelection;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        return Collections.unmodifiableCollection(vertices);
    }

    @Override
    public boolean isLabelSelection() {
        return labelSelection;
    }

    @Override
    public boolean isEmpty() {
        return vertices.isEmpty() && edges.isEmpty();
    }

    @Override
    public boolean isMultipleSelection() {
        // Vertices and edges are counted together, so one vertex plus one edge gives 2 and counts
        // as multiple, even though neither single test holds.
        return (vertices.size() + edges.size()) > 1;
    }

    @Override
    public boolean isSingleEdgeSelection() {
        // An edge alone counts as single only when no vertex is selected; for example 0 vertices
        // and 1 edge gives true, and 1 vertex and 1 edge gives false.
        return vertices.isEmpty() && edges.size() == 1;
    }

    @Override
    public boolean isSingleVertexSelection() {
        return edges.isEmpty() && vertices.size() == 1;
    }

    @Override
    public Point getEdgeControlPoint() {
        return edgeControlPoint;
    }

    @Override
    public Point[] getEdgeSegment() {
        return edgeSegment;
    }

    @Override
    public boolean isEdgeControlPointSelection() {
        // A null control point means none is chosen, whatever edges are selected.
        return edgeControlPoint != null;
    }

    @Override
    public boolean isEdgeSegmentSelection() {
        return edgeSegment != null;
    }

    /**
     * With DefaultSelectionModel this changes only the model's pending control point, and no event
     * is fired; this snapshot still returns its old point.
     */
    public void refreshEdgeControlPoint(Point p) {
        if (selectionModel != null) {
            selectionModel.refreshControlPointSelection(p);
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not refresh control point selection, no model");
        }
    }

    @Override
    public void refreshEdgeSegment(Point[] segment) {
        // With DefaultSelectionModel a segment without exactly two non-null endpoints clears the
        // model's segment and fires an event; any other segment only becomes the pending one.
        if (selectionModel != null) {
            selectionModel.refreshSegmentSelection(segment);
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not refresh segment selection, no model");
        }
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }
}
