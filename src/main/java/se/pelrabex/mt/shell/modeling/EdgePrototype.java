/*
 * Holds the state of a relation while the user draws it, point by point. Mouse moves call
 * setCurrentPoint and clicks call pushCurrentPoint, until the edge closes on a vertex other than
 * its start. Meanwhile the view draws getShape, and getPoints(to) previews the path for a
 * candidate end vertex.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * An edge being drawn by the user: the vertex it starts from, the points clicked so far, the point
 * under the mouse and, once closed, the vertex it ends on.
 */
public interface EdgePrototype {

    /**
     * @return true if the relation tool stays active after this edge is made
     */
    boolean isKeepPlacing();

    /**
     * Sets the point under the mouse and the vertex it is over, or null.
     */
    void setCurrentPoint(Point p, MTCompleteVertex vertex);

    /**
     * Adds the current point to the points of the edge; on a vertex other than the start it
     * closes the edge.
     */
    void pushCurrentPoint();

    MTCompleteVertex getFromVertex();

    boolean isEmpty();

    /**
     * @return true once the edge has reached the vertex it ends on
     */
    boolean isClosed();

    /**
     * @return the shape the edge is drawn with
     */
    Shape getShape();

    /**
     * @return the points of the edge so far, or null before the first one
     */
    List<Point> getPoints();

    /**
     * Only meaningful once isClosed returns true.
     */
    MTCompleteVertex getToVertex();

    /**
     * @return the points of the edge if it ended on a given vertex
     */
    List<Point> getPoints(MTCompleteVertex to);
}
