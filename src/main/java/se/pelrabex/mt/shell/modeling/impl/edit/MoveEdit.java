/*
 * Records the geometry of the selected vertices and their edges before a drag, moves them while
 * the drag runs, and makes the result undoable. The constructor snapshots bounds, label bounds and
 * control points into the "old" maps. move and alignToGrid then change the live objects starting
 * from those snapshots. save snapshots the current state into the "new" maps and queues
 * persistence, and undo and redo write one snapshot set back and queue saves again. Edges with
 * both endpoints selected are translated as a whole; edges with one selected endpoint get their
 * endpoints recomputed from the outlines at the old bounds.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class MoveEdit extends ModelingEdit {

    /**
     * Edges selected when the edit was created; only these have their labels moved in a label-only
     * drag.
     */
    private Collection<MTCompleteEdge> selectedEdges;
    /**
     * Selected edges plus every model edge with at least one endpoint among the selected vertices;
     * these are the edges snapshotted, restored and saved.
     */
    private Collection<MTCompleteEdge> edges;
    private Collection<MTCompleteVertex> vertices;
    private Map<String, BoundsEntry> oldBounds;
    private Map<String, BoundsEntry> newBounds;
    /**
     * Control points keyed by edge UUID; the old map holds point copies taken at construction, so
     * later path edits do not change it.
     */
    private Map<String, List<Point>> oldControlPoints;
    private Map<String, List<Point>> newControlPoints;
    private Grid grid;
    private boolean snapLabels;
    /**
     * Set by alignToGrid; from then on updateEdgesAfterVertexMoved also refreshes edges whose two
     * endpoints are both selected.
     */
    private boolean gridAlign = false;

    /**
     * Vertex bounds captured just before each move or alignment is applied.
     */
    private Map<MTCompleteVertex, Rectangle> previousBounds = new HashMap<>();

    public MoveEdit(
            DefaultModelingModel model,
            Selection selection,
            Grid grid,
            boolean snapLabels,
            MTRemoteChangeHandler errorHandler) {
        super(model, selection, errorHandler);
        this.grid = grid;
        this.snapLabels = snapLabels;
        oldBounds = new HashMap<String, BoundsEntry>();
        newBounds = new HashMap<String, BoundsEntry>();
        oldControlPoints = new HashMap<String, List<Point>>();
        newControlPoints = new HashMap<String, List<Point>>();
        // Copying into a new set fixes which vertices this edit covers, even if the selection
        // later changes.
        vertices = new HashSet<MTCompleteVertex>(getSelection().getVertices());
        selectedEdges = new HashSet<MTCompleteEdge>(getSelection().getEdges());
        // we adjust edges attached to vertices among selected vertices
        edges = new HashSet<MTCompleteEdge>(getSelection().getEdges());
        // Because edges is a HashSet, an edge that is both selected and attached to a selected
        // vertex is held only once.
        for (MTCompleteEdge edge : model.getModelData().getEdges()) {
            if (vertices.contains(edge.getFrom())
                    || vertices.contains(edge.getTo())) {
                edges.add(edge);
            }
        }
        // The snapshot must come before any move, because move computes every position from
        // oldBounds rather than from the current bounds.
        storeValues(oldBounds, oldControlPoints);
    }

    /**
     * Snaps each selected vertex's center to the grid through lockToGrid, even when the grid is
     * switched off, and then recomputes the attached edges.
     */
    public void alignToGrid() {
        gridAlign = true;
        updatePreviousBounds();
        for (MTCompleteVertex vertex : vertices) {
            vertex.setBounds(lockToGrid(vertex.getBounds()));
        }
        updateEdgesAfterVertexMoved(getSelection(), previousBounds);
    }

    /**
     * offset is the total displacement since the drag began and is applied to the stored bounds.
     * For example, with old x=100, calls with offsets 5 and then 12 give x=105 and then x=112, not
     * 117.
     */
    public void move(Point offset) {
        // The raw offset is kept for dragging a control point. Segment drags and vertex moves use
        // the grid-adjusted offset.
        Point virginOffset = (Point) offset.clone();
        offset = updateOffsetForGrid(offset);
        if (getSelection().isLabelSelection()) {
            // selection contains only labels
            // we simply move all labels
            for (MTCompleteVertex v : vertices) {
                // In a label drag only the label for the current language is moved.
                Rectangle newRect = new Rectangle(oldBounds.get(v.getUUID()).
                        labelBounds.get(getCurrentLanguage()));
                newRect.x += offset.x;
                newRect.y += offset.y;
                v.setLabelBounds(newRect);
            }
            for (MTCompleteEdge e : selectedEdges) {
                Rectangle newRect = new Rectangle(oldBounds.get(e.getUUID()).
                        labelBounds.get(getCurrentLanguage()));
                newRect.x += offset.x;
                newRect.y += offset.y;
                e.setLabelBounds(newRect);
                if (snapLabels) {
                    // With snapLabels set, the moved rectangle is handed to the path to be snapped
                    // against it.
                    e.getPath().snapLabelBoundsToPath(newRect);
                }
            }
        } else {
            updatePreviousBounds();
            Map<MTCompleteVertex, Rectangle> tmpBounds =
                    new HashMap<MTCompleteVertex, Rectangle>();
            for (MTCompleteVertex v : vertices) {
                Rectangle newRect = new Rectangle(oldBounds.get(v.getUUID()).bounds);
                newRect.x += offset.x;
                newRect.y += offset.y;
                tmpBounds.put(v, newRect);
            }
            // All candidate rectangles are checked before any is applied, so the move is
            // all-or-nothing. For example, with a maximum width of 1000, a 100-wide vertex moved
            // to x=950 gives 950+100=1060, which exceeds 1000, so no vertex moves and the
            // positions from the last accepted call stay.
            for (Rectangle rect : tmpBounds.values()) {
                if (rect.x < 0 || rect.y < 0 || rect.x + rect.width >
                        getModel().getMaximumModelSize().width ||
                        rect.y + rect.height > getModel().
                        getMaximumModelSize().height) {
                    // do not move outside the maximum model size
                    return;
                }
            }
            // everything seems ok, move
            for (Entry<MTCompleteVertex, Rectangle> entry :
                    tmpBounds.entrySet()) {
                entry.getKey().setBounds(entry.getValue());
            }
            for (MTCompleteEdge e : edges) {
                // shouldMove requires both endpoints in the selection. Label rectangles and
                // control points are rebuilt from the snapshot plus the offset, never from the
                // current values.
                if (shouldMove(e)) {
                    // both endpoints move, so the whole edge and its labels
                    // are translated by the offset
                    BoundsEntry be = oldBounds.get(e.getUUID());
                    for (Entry<MTLanguage, Rectangle> entry :
                            be.labelBounds.entrySet()) {
                        // make copy before rectangle is changed
                        Rectangle newRect = new Rectangle(entry.getValue());
                        newRect.x += offset.x;
                        newRect.y += offset.y;
                        e.setLabelBounds(entry.getKey(), newRect);
                    }
                    List<Point> controlPoints = new ArrayList<Point>();
                    for (Point p : oldControlPoints.get(e.getUUID())) {
                        Point p2 = new Point(p);
                        p2.x += offset.x;
                        p2.y += offset.y;
                        controlPoints.add(p2);
                    }
                    e.getPath().setControlPoints(controlPoints);
                } else if (getSelection().isSingleEdgeSelection()) {
                    Selection selection = getSelection();
                    if (selection.isEdgeControlPointSelection()) {
                        Point cp = selection.getEdgeControlPoint();
                        List<Point> controlPoints = oldControlPoints.get(e.
                                getUUID());
                        e.getPath().moveControlPoint(controlPoints, cp, virginOffset);
                        newControlPoints.put(e.getUUID(), 
                                             e.getPath().getControlPoints());
                    } else if (selection.isEdgeSegmentSelection()) {
                        Point[] segment = selection.getEdgeSegment();
                        Point[] movedSegment = new Point[2];
                        List<Point> controlPoints = oldControlPoints.get(e.
                                getUUID());
                        // movedSegment is passed in as an output array and then handed to the
                        // selection, so it tracks the segment at its moved position.
                        e.getPath().moveSegment(controlPoints, segment,
                                movedSegment, offset);
                        selection.refreshEdgeSegment(movedSegment);
                        newControlPoints.put(e.getUUID(),
                                             e.getPath().getControlPoints());
                    }
                }
            }
            // Runs after the vertices have their new bounds, so endpoint recomputation sees the
            // moved vertices.
            updateEdgesAfterVertexMoved(getSelection(), previousBounds);
        }
    }

    /**
     * Puts the construction-time snapshot back onto the objects without queueing saves or firing a
     * change.
     */
    public void resetOldValues() {
        updateValues(oldBounds, oldControlPoints);
    }

    @Override
    public void save() {
        // The "new" snapshot must be taken after the last move; redo replays exactly this state.
        storeValues(newBounds, newControlPoints);
        saveImpl();
    }

    @Override
    public void undo() throws CannotUndoException {
        // undo calls the superclass first and then restores; redo restores first and then calls
        // the superclass. Both end by queueing saves and firing a change.
        super.undo();
        updateValues(oldBounds, oldControlPoints);
        saveImpl();
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        updateValues(newBounds, newControlPoints);
        super.redo();
        saveImpl();
        fireChange();
    }

    /**
     * Uses the shared Grid instance, not the grid field. If that grid is off, it is enabled only
     * for the centering call and then disabled again, so its on/off state is unchanged afterwards.
     */
    private Rectangle lockToGrid(Rectangle bounds) {
        boolean gridOn = Grid.instance().isOn();
        if (!gridOn) {
            Grid.instance().enable();
        }
        Rectangle lockedBounds = Grid.instance().lockCenterToGrid(bounds);
        if (!gridOn) {
            Grid.instance().disable();
        }
        return lockedBounds;
    }

    /**
     * Collects edges with at least one endpoint among the selection's vertices. Unless gridAlign
     * is set, edges with both endpoints selected are skipped because move has already translated
     * them.
     */
    private void updateEdgesAfterVertexMoved(
            Selection selection,
            Map<MTCompleteVertex, Rectangle> previousBounds) {
        Collection<MTCompleteEdge> affectedEdges
                = new HashSet<MTCompleteEdge>();
        for (MTCompleteEdge edge : selection.getModel().getEdges()) {
            // we check if at least one vertex (endpoint) of an edge
            // is being updated. if so, we must update edge's start and end
            // points. unless aligning to grid, refresh is done only for
            // edges that do not move as a whole
            int verticesInSelection = 0;
            if (selection.getVertices().contains(edge.getFrom())) {
                verticesInSelection++;
            }
            if (selection.getVertices().contains(edge.getTo())) {
                verticesInSelection++;
            }
            if (verticesInSelection > 0 && (this.gridAlign || !shouldMove(edge))) {
                affectedEdges.add(edge);
            }
        }
        for (MTCompleteEdge edge : affectedEdges) {
            // Each path gets its stored control points and the endpoint outlines at their snapshot
            // bounds. An endpoint with no entry in oldBounds is passed as null.
            List<Point> controlPoints = oldControlPoints.get(edge.getUUID());
            Shape oldFrom = null;
            Shape oldTo = null;
            BoundsEntry entry = oldBounds.get(edge.getFrom().getUUID());
            if (entry != null) {
                Drawable drawable = edge.getFrom().getDrawable();
                oldFrom = drawable.getOutline(entry.bounds);
            }
            entry = oldBounds.get(edge.getTo().getUUID());
            if (entry != null) {
                Drawable drawable = edge.getTo().getDrawable();
                oldTo = drawable.getOutline(entry.bounds);
            }
            edge.getPath().updateEndpoints(controlPoints, oldFrom, oldTo);
            newControlPoints.put(edge.getUUID(), edge.getPath().
                    getControlPoints());
        }
    }

    private void updatePreviousBounds() {
        for (MTCompleteVertex vertex : vertices) {
            previousBounds.put(vertex, vertex.getBounds());
        }
    }

    /**
     * When the selection is not labels, the grid is on and the lead vertex is not frozen, the
     * offset is changed so the lead vertex's moved rectangle lands where grid.lockToGrid puts it.
     * For example, with old x=37, offset 20, and lockToGrid returning x=60, the result x is
     * 60-37=23. Fractional offsets are truncated by the int casts.
     */
    private Point updateOffsetForGrid(Point2D offset) {
        String uuid = null;
        if (!getSelection().isLabelSelection()) {
            MTCompleteVertex lead = getSelection().getLeadSelection();
            if (lead != null && grid.isOn() && !lead.isFrozen()) {
                uuid = lead.getUUID();
            }
        }
        Point result = new Point((int) offset.getX(), (int) offset.getY());
        if (uuid != null) {
            Rectangle old = oldBounds.get(uuid).bounds;
            Rectangle newRect = new Rectangle(old);
            newRect.x += (int) offset.getX();
            newRect.y += (int) offset.getY();
            newRect = grid.lockToGrid(newRect);
            result.x = newRect.x - old.x;
            result.y = newRect.y - old.y;
        }
        return result;
    }

    /**
     * Vertices get a full entry with bounds, label bounds for every language, center-label flag,
     * proportion lock and size ratio. Edges get a label-only entry plus copies of their control
     * points, keyed by UUID in both maps.
     */
    private void storeValues(
            Map<String, BoundsEntry> boundsMap,
            Map<String, List<Point>> pointMap) {
        for (MTCompleteVertex v : vertices) {
            Map<MTLanguage, Rectangle> labelBounds
                    = new HashMap<MTLanguage, Rectangle>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, v.getLabelBounds(lang));
            }
            boundsMap.put(v.getUUID(),
                    new BoundsEntry(v.getBounds(),
                    labelBounds,
                    v.isCenterLabel(),
                    v.isLockedProportions(),
                    v.getSizeRatio()));
        }
        for (MTCompleteEdge e : edges) {
            Map<MTLanguage, Rectangle> labelBounds
                    = new HashMap<MTLanguage, Rectangle>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, e.getLabelBounds(lang));
            }
            boundsMap.put(e.getUUID(), new BoundsEntry(labelBounds));
            List<Point> points = new ArrayList<Point>();
            for (Point p : e.getPath().getControlPoints()) {
                points.add(new Point(p));
            }
            pointMap.put(e.getUUID(), points);
        }
    }

    /**
     * Edges are restored only where a label rectangle is non-null. Vertex labels are written back
     * for every stored language, including null values.
     */
    private void updateValues(Map<String, BoundsEntry> boundsMap,
                              Map<String, List<Point>> pointMap) {
        for (MTCompleteVertex v : vertices) {
            BoundsEntry bounds = boundsMap.get(v.getUUID());
            v.setBounds(bounds.bounds, false);
            v.setCenterLabel(bounds.centerLabel);
            v.setLockedProportions(bounds.constrainProportions);
            v.setSizeRatio(bounds.sizeRatio);
            for (Entry<MTLanguage, Rectangle> entry :
                    bounds.labelBounds.entrySet()) {
                v.setLabelBounds(entry.getKey(), entry.getValue());
            }
        }
        for (MTCompleteEdge e : edges) {
            BoundsEntry bounds = boundsMap.get(e.getUUID());
            for (Entry<MTLanguage, Rectangle> entry :
                    bounds.labelBounds.entrySet()) {
                Rectangle labelBounds = entry.getValue();
                if (labelBounds != null) {
                    e.setLabelBounds(entry.getKey(), labelBounds);
                }
            }
            e.getPath().setControlPoints(pointMap.get(e.getUUID()));
        }
    }

    /**
     * Queues a save for every covered vertex and edge with the edit's exception handler.
     */
    private void saveImpl() {
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueSave(getExceptionHandler());
        }
        for (MTCompleteEdge edge : edges) {
            edge.queueSave(getExceptionHandler());
        }
    }

    /**
     * Checks the selection's current vertices rather than the copied vertices set, so it reflects
     * the live selection.
     */
    private boolean shouldMove(MTCompleteEdge edge) {
        return getSelection().getVertices().contains(edge.getFrom())
                && getSelection().getVertices().contains(edge.getTo());
    }

    /**
     * Snapshot of one object. For edges only labelBounds carries data.
     */
    private class BoundsEntry {

        public Rectangle bounds;
        public Map<MTLanguage, Rectangle> labelBounds;
        public boolean centerLabel;
        public boolean constrainProportions;
        public float sizeRatio;

        public BoundsEntry(
                Rectangle bounds,
                Map<MTLanguage, Rectangle> labelBounds,
                boolean centerLabel,
                boolean constrainProportions,
                float sizeRatio) {
            this.bounds = bounds;
            this.labelBounds = labelBounds;
            this.centerLabel = centerLabel;
            this.constrainProportions = constrainProportions;
            this.sizeRatio = sizeRatio;
        }

        /**
         * Used for edges: no bounds, both flags false, ratio 1.0.
         */
        public BoundsEntry(Map<MTLanguage, Rectangle> labelBounds) {
            this(null, labelBounds, false, false, 1.0f);
        }
    }
}
