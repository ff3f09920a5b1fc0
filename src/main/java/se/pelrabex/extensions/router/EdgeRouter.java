package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;
import java.util.Locale;

/**
 * Lays out the path of an edge between two symbols (straight, orthogonal, ...) from its control
 * points.
 */
public interface EdgeRouter {

    /**
     * @return the router's id, by which edges name their router
     */
    String getID();

    /**
     * @param locale the language of the name
     * @return the router's name
     */
    String getName(Locale locale);

    /**
     * @param from the outline of the source symbol
     * @param to the outline of the target symbol
     * @return the control points of a new edge between the two
     */
    List<Point> getDefaultControlPoints(Shape from, Shape to);

    /**
     * @param points the control points so far, starting at the source symbol
     * @param point the point to add
     * @param from the outline of the source symbol
     * @param to the outline of the symbol the point is on, or null
     * @return the control points with the point added, a list the caller may change
     */
    List<Point> appendControlPoint(List<Point> points, Point point, Shape from, Shape to);

    /**
     * @param points the control points
     * @param intersections where the edge crosses other edges (or itself)
     * @return the edge's shape
     */
    Shape createShape(List<Point> points, List<IntersectionPoint> intersections);
}
