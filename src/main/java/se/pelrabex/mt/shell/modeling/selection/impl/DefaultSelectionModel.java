/*
 * Keeps the editable selection state of the modeling view: vertex and edge sets in insertion
 * order, a label-selection flag, a rubber-band rectangle, and a current and a pending edge control
 * point and segment. Listeners are told of changes synchronously through fireSelectionChanged.
 * Adding, removing and setting the label flag fire only when state actually changes, while
 * setSelectionRect and the two set*Selection methods always fire. The refresh methods change only
 * the pending pair, so getFutureSelection shows the refreshed value while getCurrentSelection
 * keeps the one last set. clearSelection resets both pairs, and both snapshot methods copy the
 * sets into a DefaultSelection.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;

/**
 * Default selection model. Behavior on calling methods involving edge
 * properties (control points/segments):
 * <ul>
 * <li>
 * All control point and segment selections will be cleared whenever the
 * selection is cleared (emptied).
 * </li>
 * </ul>
 */
public class DefaultSelectionModel implements SelectionModel {

    private ModelingModel model;
    private EventListenerList listeners = new EventListenerList();
    /**
     * A LinkedHashSet drops duplicates by equals and keeps insertion order, which getLeadSelection
     * falls back on.
     */
    private Collection<MTCompleteVertex> vertices = new LinkedHashSet<MTCompleteVertex>();
    private Collection<MTCompleteEdge> edges = new LinkedHashSet<MTCompleteEdge>();
    private boolean labelSelection;
    private Rectangle selectionRect;
    private Point edgeControlPoint;
    private Point[] edgeSegment;
    /**
     * These pending values are written by the refresh methods and read by getFutureSelection and
     * getSelectionBounds.
     */
    private Point futureEdgeControlPoint;
    private Point[] futureEdgeSegment;

    /**
     * Constructs a new DefaultSelectionModel
     *
     * @param model the modeling model
     */
    public DefaultSelectionModel(ModelingModel model) {
        this.model = model;
    }

    @Override
    public void addSelectionListener(SelectionListener l) {
        listeners.add(SelectionListener.class, l);
    }

    @Override
    public void removeSelectionListener(SelectionListener l) {
        listeners.remove(SelectionListener.class, l);
    }

    @Override
    public void addToSelection(MTCompleteVertex vertex) {
        // Set.add returns false for a vertex that is already selected, so no event is fired for
        // it.
        if (vertices.add(vertex)) {
            fireSelectionChanged();
        }
    }

    @Override
    public void addToSelection(MTCompleteEdge edge) {
        if (edges.add(edge)) {
            fireSelectionChanged();
        }
    }

    @Override
    public void addToSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        // Both addAll calls run before the test, so edges are still added when vertices were added
        // too.
        boolean verticesAdded = this.vertices.addAll(vertices);
        boolean edgesAdded = this.edges.addAll(edges);
        if (verticesAdded || edgesAdded) {
            fireSelectionChanged();
        }
    }

    @Override
    public void setControlPointSelection(MTCompleteEdge edge, Point controlPoint) {
        // clearSelection fires its own event when anything was selected, so listeners can get two
        // events here, one for the clear and one for the new edge; it also resets labelSelection.
        clearSelection();
        edges.clear();
        edges.add(edge);
        edgeControlPoint = controlPoint;
        // Current and pending values start out equal, so both snapshots agree until a refresh.
        futureEdgeControlPoint = controlPoint;
        edgeSegment = null;
        futureEdgeSegment = null;
        fireSelectionChanged();
    }

    @Override
    public void setSegmentSelection(MTCompleteEdge edge, Point[] segment) {
        clearSelection();
        edges.clear();
        edges.add(edge);
        edgeSegment = segment;
        futureEdgeSegment = edgeSegment;
        edgeControlPoint = null;
        futureEdgeControlPoint = null;
        fireSelectionChanged();
    }

    @Override
    public void refreshControlPointSelection(Point p) {
        // No event is fired here, and the current control point stays as it was.
        futureEdgeControlPoint = p;
    }

    @Override
    public void refreshSegmentSelection(Point[] newSegment) {
        // A valid segment has exactly two non-null endpoints; anything else, such as {p, null},
        // drops both the current and the pending segment and fires.
        if (newSegment == null
                || newSegment.length
                != 2 || newSegment[0] == null || newSegment[1] == null) {
            edgeSegment = null;
            futureEdgeSegment = null;
            fireSelectionChanged();
        } else {
            futureEdgeSegment = newSegment;
        }
    }

    @Override
    public void removeFromSelection(MTCompleteVertex vertex) {
        // Vertices match by UUID rather than equals, so a different instance with the same UUID is
        // removed too; the set is rebuilt instead of changed in place.
        boolean mod = false;
        Set<MTCompleteVertex> newVertices = new LinkedHashSet<MTCompleteVertex>();
        for (MTCompleteVertex v : vertices) {
            if (!v.getUUID().equals(vertex.getUUID())) {
                newVertices.add(v);
            } else {
                mod = true;
            }
        }
        if (mod) {
            vertices = newVertices;
            fireSelectionChanged();
        }
    }

    @Override
    public void removeFromSelection(MTCompleteEdge edge) {
        if (edges.remove(edge)) {
            fireSelectionChanged();
        }
    }

    @Override
    public void removeFromSelection(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        boolean verticesRemoved = this.vertices.removeAll(vertices);
        boolean edgesRemoved = this.edges.removeAll(edges);
        if (verticesRemoved || edgesRemoved) {
            fireSelectionChanged();
        }
    }

    @Override
    public void clearSelection() {
        // Edge points are reset even when nothing is selected, but the event and the
        // labelSelection reset happen only when vertices or edges were non-empty.
        edgeControlPoint = null;
        edgeSegment = null;
        futureEdgeControlPoint = null;
        futureEdgeSegment = null;
        if (!vertices.isEmpty() || !edges.isEmpty()) {
            labelSelection = false;
            vertices.clear();
            edges.clear();
            fireSelectionChanged();
        }
    }

    @Override
    public void setLabelSelection(boolean labelSelection) {
        if (labelSelection != this.labelSelection) {
            this.labelSelection = labelSelection;
            fireSelectionChanged();
        }
    }

    @Override
    public Rectangle getSelectionBounds() {
        // A segment comes first, the pending one before the current one, and the result is only
        // that line's bounds; for example (10,20)-(40,5) gives x=10, y=5, width 30, height 15.
        if (edgeSegment != null || futureEdgeSegment != null) {
            Point[] seg = (futureEdgeSegment == null ? edgeSegment : futureEdgeSegment);
            if (seg[0] != null && seg[1] != null) {
                Point2D.Double p1 = new Point2D.Double(seg[0].x, seg[0].y);
                Point2D.Double p2 = new Point2D.Double(seg[1].x, seg[1].y);
                Line2D.Double line = new Line2D.Double(p1, p2);
                return line.getBounds();
            }
        }
        // The minimums start at Integer.MAX_VALUE but the maximums at 0, so negative coordinates
        // never lower max. With nothing selected the result is (MAX_VALUE, MAX_VALUE, -MAX_VALUE,
        // -MAX_VALUE).
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        for (MTCompleteVertex vertex : vertices) {
            int vx = vertex.getBounds().x;
            int vy = vertex.getBounds().y;
            int vw = vertex.getBounds().width;
            int vh = vertex.getBounds().height;
            if (vx + vw > maxX) {
                maxX = vx + vw;
            }
            if (vx < minX) {
                minX = vx;
            }
            if (vy + vh > maxY) {
                maxY = vy + vh;
            }
            if (vy < minY) {
                minY = vy;
            }
        }
        for (Iterator<MTCompleteEdge> it = edges.iterator(); it.hasNext();) {
            MTCompleteEdge edge = it.next();
            // As a side effect, edges without control points are removed from the selection here,
            // and no event is fired.
            if (!edge.getPath().getControlPoints().isEmpty()) {
                for (Point point : edge.getPath().getControlPoints()) {
                    if (point.x > maxX) {
                        maxX = point.x;
                    }
                    if (point.x < minX) {
                        minX = point.x;
                    }
                    if (point.y > maxY) {
                        maxY = point.y;
                    }
                    if (point.y < minY) {
                        minY = point.y;
                    }
                }
            } else {
                it.remove();
            }
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Rectangle getSelectionRect() {
        if (selectionRect != null) {
            // A copy is returned so callers cannot change the stored rectangle.
            return new Rectangle(selectionRect);
        }
        return null;
    }

    @Override
    public void setSelectionRect(Rectangle rect) {
        if (rect == null) {
            selectionRect = null;
        } else {
            selectionRect = new Rectangle(rect);
        }
        // This fires even when the rectangle is unchanged.
        fireSelectionChanged();
    }

    @Override
    public Selection getCurrentSelection() {
        return new DefaultSelection(this, model.getModelData(),
                labelSelection, getLeadSelection(),
                vertices, edges, edgeControlPoint, edgeSegment);
    }

    @Override
    public Selection getFutureSelection() {
        return new DefaultSelection(this, model.getModelData(),
                labelSelection, getLeadSelection(),
                vertices, edges, futureEdgeControlPoint, futureEdgeSegment);
    }

    /**
     * This leaves the model's state alone; it builds a separate selection with the vertex as lead,
     * no label selection and no edge point.
     */
    public Selection createSingleVertexSelection(MTCompleteVertex vertex) {
        return new DefaultSelection(this, model.getModelData(),
                false, vertex, Arrays.asList(vertex),
                new ArrayList<MTCompleteEdge>(), null, null);
    }

    /**
     * Any vertex that is not frozen is preferred, though findAny does not promise which one; when
     * all are frozen the first inserted vertex is used.
     */
    private MTCompleteVertex getLeadSelection() {
        if (vertices.isEmpty()) {
            return null;
        }
        return vertices.stream()
                .filter(v -> !v.isFrozen())
                .findAny()
                .orElse(vertices.iterator().next());
    }

    private void fireSelectionChanged() {
        // A new event is made for each change, and each listener is called in turn on the calling
        // thread.
        SelectionEvent evt = new SelectionEvent(this);
        for (SelectionListener l : listeners.getListeners(SelectionListener.class)) {
            l.selectionChanged(evt);
        }
    }
}
