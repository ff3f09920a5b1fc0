/*
 * Recomputes the endpoints of a fixed set of edges against their vertices' current outlines and
 * makes that change undoable. The constructor snapshots each edge's router, control points and
 * label bounds into oldEntries. refreshEdges updates the paths and snapshots the result into
 * newEntries, so it must run before redo has anything to restore. undo and redo write one snapshot
 * back, queue a save for every edge and fire a change.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class RefreshEdgeEdit extends ModelingEdit {

    /**
     * Keyed by the edges given at construction; its key set is the edge list used by refreshEdges
     * and save.
     */
    private Map<MTCompleteEdge, EdgeEntry> oldEntries;
    private Map<MTCompleteEdge, EdgeEntry> newEntries;

    public RefreshEdgeEdit(
            DefaultModelingModel model,
            Collection<MTCompleteEdge> edges,
            MTRemoteChangeHandler exceptionHandler) {
        // No selection is passed; this edit works only on the given edges.
        super(model, null, exceptionHandler);
        oldEntries = new HashMap<MTCompleteEdge, EdgeEntry>();
        newEntries = new HashMap<MTCompleteEdge, EdgeEntry>();
        storeValues(edges, oldEntries);
    }

    public void refreshEdges() {
        for (MTCompleteEdge edge : oldEntries.keySet()) {
            MTCompleteVertex fromVertex = edge.getFrom();
            MTCompleteVertex toVertex = edge.getTo();
            // Outlines come from each vertex's current bounds, unlike MoveEdit, which uses the
            // stored old bounds.
            Shape fromShape = fromVertex.getDrawable().
                    getOutline(fromVertex.getBounds());
            Shape toShape = toVertex.getDrawable().
                    getOutline(toVertex.getBounds());
            // The current control points are passed in, so the path's interior is kept while its
            // endpoints are recomputed.
            edge.getPath().updateEndpoints(edge.getPath().getControlPoints(),
                    fromShape, toShape);
        }
        storeValues(oldEntries.keySet(), newEntries);
    }

    @Override
    public void save() {
        for (MTCompleteEdge edge : oldEntries.keySet()) {
            edge.queueSave(getExceptionHandler());
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        setValues(oldEntries);
        save();
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        setValues(newEntries);
        super.redo();
        save();
        fireChange();
    }

    private void storeValues(
            Collection<MTCompleteEdge> edges,
            Map<MTCompleteEdge, EdgeEntry> map) {
        for (MTCompleteEdge edge : edges) {
            map.put(edge, new EdgeEntry(edge, getLanguages()));
        }
    }

    private void setValues(Map<MTCompleteEdge, EdgeEntry> map) {
        for (Entry<MTCompleteEdge, EdgeEntry> e : map.entrySet()) {
            // The router is restored before the control points are set on the path.
            e.getKey().setEdgeRouter(e.getValue().getEdgeRouter());
            e.getKey().getPath().setControlPoints(e.getValue().
                    getControlPoints());
            for (MTLanguage language : getLanguages()) {
                Rectangle labelBounds = e.getValue().getLabelBounds(language);
                // Languages with no stored label rectangle leave the edge's current label
                // unchanged.
                if (labelBounds != null) {
                    e.getKey().setLabelBounds(language, labelBounds);
                }
            }
        }
    }
    
    /**
     * Snapshot of one edge. The control-point list is new, but it holds the same Point objects
     * that the path returned.
     */
    private static class EdgeEntry {

        private EdgeRouter edgeRouter;
        private Map<MTLanguage, Rectangle> labelBounds;
        private List<Point> controlPoints;

        public EdgeEntry(
                MTCompleteEdge edge, 
                Collection<MTLanguage> languages) {
            labelBounds = new HashMap<MTLanguage, Rectangle>();
            controlPoints = new ArrayList<Point>();
            edgeRouter = edge.getEdgeRouter();
            for (MTLanguage language : languages) {
                labelBounds.put(language, edge.getLabelBounds(language));
            }
            controlPoints.addAll(edge.getPath().getControlPoints());
        }

        public Rectangle getLabelBounds(MTLanguage language) {
            return labelBounds.get(language);
        }

        public List<Point> getControlPoints() {
            return controlPoints;
        }

        public EdgeRouter getEdgeRouter() {
            return edgeRouter;
        }
    }
}
