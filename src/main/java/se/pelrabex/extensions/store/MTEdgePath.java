/*
 * The route of an edge: a list of control points from start to end, together with the router that
 * laid them out. Changes are made by passing the current points to a move or an endpoint update,
 * and the path then sets its control points to the result. getSegment finds the segment under a
 * point so that moveSegment can shift it. snapLabelBoundsToPath keeps an edge label on the route.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The route an edge takes on a model: its points from start to end, as its router laid them.
 */
public interface MTEdgePath {

    /**
     * The points run from the start of the edge to its end, so getFirstControlPoint is the start
     * end.
     */
    List<Point> getControlPoints();

    /**
     * @return true if this path was laid by a router equal to the given one
     */
    boolean hasEqualRouter(EdgeRouter router);

    /**
     * Replaces the route outright; the move and update methods below also end by setting the
     * control points.
     */
    void setControlPoints(List<Point> controlPoints);

    /**
     * @return the first control point, or null when the path has none
     */
    Point getFirstControlPoint();

    /**
     * @return the bounds of the whole path
     */
    Rectangle getPathBounds();

    /**
     * @return the two ends of the segment of the path that holds a point, or null
     */
    Point[] getSegment(Point point);

    /**
     * @return true if the router that laid this path is available
     */
    boolean hasValidRouter();

    /**
     * Sets the control points to a list where one point is moved.
     *
     * @param controlPoints the control points before the move
     * @param controlPoint the point to move
     * @param offset how far to move it
     */
    void moveControlPoint(List<Point> controlPoints, Point controlPoint, Point offset);

    /**
     * Sets the control points to a list where one segment is moved.
     *
     * @param controlPoints the control points before the move
     * @param segment the two ends of the segment to move
     * @param movedSegment filled with the two ends of the moved segment
     * @param offset how far to move it
     */
    void moveSegment(List<Point> controlPoints, Point[] segment, Point[] movedSegment, Point offset);

    /**
     * Moves a label's bounds onto the nearest point of the path.
     */
    void snapLabelBoundsToPath(Rectangle labelBounds);

    /**
     * Sets the control points to a list whose ends lie on the outlines of the two end vertices.
     *
     * @param controlPoints the control points to start from
     * @param fromShape the outline of the start vertex, or null to keep that end
     * @param toShape the outline of the end vertex, or null to keep that end
     */
    void updateEndpoints(List<Point> controlPoints, Shape fromShape, Shape toShape);
}
