/*
 * Builds a new edge interactively from pointer input and produces a preview shape for it. Callers
 * report the pointer position and the vertex under it through setCurrentPoint, then commit it with
 * pushCurrentPoint. The first push fixes the start vertex and its outline, later pushes let the
 * EdgeRouter append control points, and a push over a vertex fixes the end vertex, which closes
 * the prototype and makes both methods ignore further input. getShape asks the router for the
 * outline, passing the crossings found against the model's existing edges and against the edge
 * itself, and caches it until the next pointer update.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;

/**
 * An implementation of EdgePrototype that routes the path of a prototype edge
 * in the default way.
 * 
 */
public class DefaultEdgePrototype implements EdgePrototype {

    /**
     * Committed control points; stays null until the first push, which is why isEmpty also checks
     * for null.
     */
    private List<Point> points;
    /**
     * Last reported pointer position; it becomes part of the path only when pushed, and until then
     * it is used only for the preview.
     */
    private Point currentPoint;
    private MTCompleteVertex clickedOnVertex;
    /**
     * Outline of clickedOnVertex, kept in step with it by setCurrentPoint so the router can end a
     * segment on the hovered vertex.
     */
    private Shape clickedOnShape;
    private ModelingModel model;
    private Shape fromShape;
    private MTCompleteVertex fromVertex;
    private MTCompleteVertex toVertex;
    private EdgeRouter router;
    /**
     * Preview shape, cleared on every pointer update and rebuilt lazily by getShape.
     */
    private Shape cachedEdgeShape;
    private boolean keepPlacing = true;
    
    public DefaultEdgePrototype(ModelingModel model, EdgeRouter router) {
        this.model = model;
        this.router = router;
    }

    @Override
    public boolean isKeepPlacing() {
		return keepPlacing;
	}

    public void setKeepPlacing(boolean keepPlacing) {
		this.keepPlacing = keepPlacing;
	}

	@Override
    public void setCurrentPoint(Point p, MTCompleteVertex vertex) {
        // Once closed, pointer updates are dropped so the finished path and its cached shape stay
        // as they are.
        if(isClosed()) {
            return;
        }
        currentPoint = p;
        // Reference comparison, so moving within the same vertex reuses the outline already
        // computed instead of asking the drawable again.
        if(vertex != clickedOnVertex) {
            clickedOnVertex = vertex;
            if(clickedOnVertex == null) {
                clickedOnShape = null;
            } else {
                clickedOnShape = clickedOnVertex.getDrawable().getOutline(clickedOnVertex.getBounds());
            }
        }
        // Any pointer move invalidates the preview because the open end of the path follows
        // currentPoint.
        cachedEdgeShape = null;
    }

    @Override
    public void pushCurrentPoint() {
        if(isClosed()) {
            return;
        }
        // Pushing before any pointer position has been reported is a call-order error.
        if(currentPoint == null) {
            throw new IllegalStateException("current point is null");
        }
        // First push: the point starts the path, the vertex under it becomes the start, and its
        // outline is kept for every later router call.
        if(points == null) {
            points = new ArrayList<>();
            points.add(currentPoint);
            fromVertex = clickedOnVertex;
            fromShape = fromVertex.getDrawable().getOutline(fromVertex.getBounds());
        } else {
            // Later pushes route from the last point to currentPoint; a push over a vertex sets
            // toVertex and closes the prototype, while a push on empty canvas only adds a bend.
            points = router.appendControlPoint(points, currentPoint, fromShape, clickedOnShape);
            if(clickedOnVertex != null) {
                toVertex = clickedOnVertex;
            }
        }
    }

    @Override
    public MTCompleteVertex getFromVertex() {
        return fromVertex;
    }

    @Override
    public boolean isEmpty() {
        return points == null || points.isEmpty();
    }

    @Override
    public boolean isClosed() {
        // True only after a start and an end vertex are both recorded, which takes at least two
        // pushes with the last one over a vertex.
        return fromVertex!=null && toVertex!=null;
    }

    @Override
    public Shape getShape() {
        if(isEmpty()) {
            return null;
        }
        if(cachedEdgeShape == null) {
            Collection<MTCompleteEdge> edges = model.getModelData().getEdges();
            List<IntersectionPoint> intersections = new ArrayList<>();
            // Closed: crossings are computed on the committed points only, and passing the same
            // list twice marks the edge's own crossings as self-intersections.
            if(isClosed()) {
                for(MTCompleteEdge edge : edges) {
                    addIntersections(edge.getPath(), points, intersections);
                }
                addIntersections(points, points, intersections);
                cachedEdgeShape = router.createShape(points, intersections);
            } else {
                // Open: the pointer position is routed onto the list the router returns so the
                // preview ends under the pointer; the points field itself is reassigned only in
                // pushCurrentPoint.
                List<Point> result = router.appendControlPoint(points, currentPoint, fromShape, clickedOnShape);
                if(result.size() == 1) {
                    // in some routers appendControlPoint may result in only one Point
                    // in order to be able to pass it to createShape we must append a
                    // second point
                    Point p = result.get(0);
                    result.add(new Point(p.x+1,p.y+1));
                }
                for(MTCompleteEdge edge : edges) {
                    addIntersections(edge.getPath(), result, intersections);
                }
                addIntersections(result, result, intersections);
                cachedEdgeShape = router.createShape(result, intersections);
            }
        }
        return cachedEdgeShape;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    @Override
    public MTCompleteVertex getToVertex() {
        return clickedOnVertex;
    }

    @Override
    public List<Point> getPoints(MTCompleteVertex to) {
        Shape toShape = to.getDrawable().getOutline(to.getBounds());
        Point toCenter = new Point((int)toShape.getBounds().getCenterX(), (int)toShape.getBounds().getCenterY());
        if(!points.isEmpty()) {
            Point from = points.get(points.size()-1);
            // Nudges the target center one pixel toward the last committed point on each axis, or
            // by +1 when they are equal; e.g. last point (10,10) and center (50,50) give (49,49),
            // last point (50,60) and center (50,50) give (51,51).
            if(from.x < toCenter.x) {
                toCenter.x--;
            } else {
                toCenter.x++;
            }
            if(from.y < toCenter.y) {
                toCenter.y--;
            } else {
                toCenter.y++;
            }
        }
        // Returns the final route to the given vertex without storing it in points or setting
        // toVertex.
        return router.appendControlPoint(points, toCenter, fromShape, toShape);
    }

    private void addIntersections(MTEdgePath path, List<Point> pointList, List<IntersectionPoint> intersections) {
        // Only edges drawn by an equal router are checked; the prototype's points supply the
        // segments, and the existing edge's control points are the list indexed in each
        // IntersectionPoint.
        if(path.hasEqualRouter(router)) {
            addIntersections(pointList, path.getControlPoints(), intersections);
        }
    }
    
    private void addIntersections(List<Point> path, List<Point> otherPath, List<IntersectionPoint> intersections) {
        List<Point[]> horizontalSegments = new ArrayList<>();
        List<Point[]> verticalSegments = new ArrayList<>();
        boolean selfIntersecting = path.equals(otherPath);
        // A segment with equal x is vertical; every other one counts as horizontal, so a diagonal
        // segment is tested as if it ran horizontally at its first point's y.
        for(int i=0; i<path.size()-1; i++) {
            Point p1 = path.get(i);
            Point p2 = path.get(i+1);
            if(p1.x == p2.x) {
                verticalSegments.add(new Point[] {p1, p2});
            } else {
                horizontalSegments.add(new Point[] {p1, p2});
            }
        }
        for(int i=0; i<otherPath.size()-1; i++) {
            Point p1 = otherPath.get(i);
            Point p2 = otherPath.get(i+1);
            if(p1.x == p2.x) {
                int y1 = p1.y;
                int y2 = p2.y;
                if(y1 > y2) {
                    y1 = p2.y;
                    y2 = p1.y;
                }
                for(Point[] horizontalPoints : horizontalSegments) {
                    int x1 = horizontalPoints[0].x;
                    int x2 = horizontalPoints[1].x;
                    if(x1 > x2) {
                        x1 = horizontalPoints[1].x;
                        x2 = horizontalPoints[0].x;
                    }
                    // Strict comparisons skip contact at endpoints or corners; e.g. vertical
                    // (5,0)-(5,10) against horizontal (0,4)-(10,4) yields (5,4), but a horizontal
                    // segment at y=0 yields nothing.
                    if(y1 < horizontalPoints[0].y && y2 > horizontalPoints[0].y &&
                       x1 < p1.x && x2 > p1.x) {
                        // i is the segment index in otherPath, and the last argument is 0 when
                        // that segment is vertical and 1 when it is horizontal.
                        IntersectionPoint point = new IntersectionPoint(new Point(p1.x,horizontalPoints[0].y), selfIntersecting, i, 0);
                        // contains uses IntersectionPoint equality, so a crossing found again
                        // through another pairing is recorded only once.
                        if(!intersections.contains(point)) {
                            intersections.add(point);
                        }
                    }
                }
            } else {
                int x1 = p1.x;
                int x2 = p2.x;
                if(x1 > x2) {
                    x1 = p2.x;
                    x2 = p1.x;
                }
                for(Point[] verticalPoints : verticalSegments) {
                    int y1 = verticalPoints[0].y;
                    int y2 = verticalPoints[1].y;
                    if(y1 > y2) {
                        y1 = verticalPoints[1].y;
                        y2 = verticalPoints[0].y;
                    }
                    if(x1 < verticalPoints[0].x && x2 > verticalPoints[0].x &&
                       y1 < p1.y && y2 > p1.y) {
                        IntersectionPoint point = new IntersectionPoint(new Point(verticalPoints[0].x,p1.y), selfIntersecting, i, 1);
                        if(!intersections.contains(point)) {
                            intersections.add(point);
                        }
                    }
                }
            }
        }
    }

}
