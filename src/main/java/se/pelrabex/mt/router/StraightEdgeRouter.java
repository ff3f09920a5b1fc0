/*
 * Computes control points and the drawn path for edges made of straight segments. The default and
 * appended points keep the first and last point on the outlines of the joined symbols by casting a
 * ray from a symbol's centre and taking its outermost crossing with the flattened outline. Equal
 * centres with no points between them give a fixed five-point loop. The path simply joins the
 * points in order.
 */
package se.pelrabex.mt.router;

import galvovan.language.Babel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;

/**
 * Lays an edge as straight lines through its control points. Its two ends lie on the outlines of
 * the symbols it joins, where the line from each symbol's centre towards the neighbouring point
 * leaves the outline; an edge from a symbol to itself is a loop out of its right side into its
 * top. Straight lines cross at any angle, so the router draws no crossing marks.
 */
public class StraightEdgeRouter implements EdgeRouter {

    /** The id by which edges name this router. */
    public static final String ID = "STRAIGHT";

    /** How far a loop stands off its symbol. */
    private static final int LOOP_OFFSET = 30;

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getLanguageBundle().getString("StraightEdgeRouter.name");
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        List<Point> points = new ArrayList<>();
        Point fromCenter = center(from);
        Point toCenter = center(to);
        // Centres are compared after rounding, so two symbols with the same rounded centre, not
        // only an edge to itself, get the loop on the source's bounds.
        if (fromCenter.equals(toCenter)) {
            addLoop(points, from.getBounds());
            return points;
        }
        // With no points between, each end aims at the other symbol's centre.
        points.add(outlinePoint(from, toCenter));
        points.add(outlinePoint(to, fromCenter));
        return points;
    }

    @Override
    public List<Point> appendControlPoint(List<Point> points, Point point, Shape from, Shape to) {
        // Fresh Point copies, so neither the caller's list nor its points are changed.
        List<Point> result = new ArrayList<>();
        for (Point p : points) {
            result.add(new Point(p));
        }
        // While the edge is still being drawn, the new point becomes a free bend. With two or more
        // points, the start is aimed again at the second point, so it stays on the source outline
        // facing the first bend.
        if (to == null) {
            result.add(new Point(point));
            if (from != null && result.size() >= 2) {
                result.set(0, outlinePoint(from, result.get(1)));
            }
            return result;
        }
        // The point is on the target symbol: the edge ends on its outline. The points between
        // the ends stay; with none, the two ends face each other's centres.
        if (from == null) {
            // Without a source, the end aims at the last point so far, or at the given point
            // itself when there are none.
            result.add(outlinePoint(to, result.isEmpty() ? point : result.get(result.size() - 1)));
            return result;
        }
        // The first point is the old start and is dropped; everything after it counts as a bend.
        // While drawing, no end point was added, so nothing else needs removing.
        List<Point> between = new ArrayList<>(result.subList(Math.min(1, result.size()), result.size()));
        Point toCenter = center(to);
        Point fromCenter = center(from);
        result.clear();
        // The loop replaces the edge only when no bends were placed.
        if (between.isEmpty() && fromCenter.equals(toCenter)) {
            addLoop(result, from.getBounds());
            return result;
        }
        result.add(outlinePoint(from, between.isEmpty() ? toCenter : between.get(0)));
        result.addAll(between);
        result.add(outlinePoint(to, between.isEmpty() ? fromCenter : between.get(between.size() - 1)));
        return result;
    }

    @Override
    public Shape createShape(List<Point> points, List<IntersectionPoint> intersections) {
        // The first point starts the path and each later one adds a straight segment; an empty
        // list gives an empty path, and the intersections are not used.
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    /**
     * Adds the points of a loop from the right side of the bounds into their top.
     */
    private static void addLoop(List<Point> points, Rectangle b) {
        // For example, bounds x=10, y=20, w=40, h=30 give the points (50,35), (80,35), (80,-10),
        // (30,-10) and (30,20): out of the right side, up past the top, and down into the top
        // centre.
        int right = b.x + b.width;
        int middleY = b.y + b.height / 2;
        int middleX = b.x + b.width / 2;
        points.add(new Point(right, middleY));
        points.add(new Point(right + LOOP_OFFSET, middleY));
        points.add(new Point(right + LOOP_OFFSET, b.y - LOOP_OFFSET));
        points.add(new Point(middleX, b.y - LOOP_OFFSET));
        points.add(new Point(middleX, b.y));
    }

    private static Point center(Shape shape) {
        Rectangle b = shape.getBounds();
        // The centre is rounded to whole pixels; the equality tests on centres use these rounded
        // values.
        return new Point((int) Math.round(b.getCenterX()), (int) Math.round(b.getCenterY()));
    }

    /**
     * @return where the line from the shape's centre towards a point leaves the shape's outline
     *         last, or the centre when the point is the centre
     */
    static Point outlinePoint(Shape shape, Point towards) {
        Rectangle b = shape.getBounds();
        double cx = b.getCenterX();
        double cy = b.getCenterY();
        double dx = towards.x - cx;
        double dy = towards.y - cy;
        double length = Math.hypot(dx, dy);
        if (length == 0) {
            return new Point((int) Math.round(cx), (int) Math.round(cy));
        }
        // A point inside the shape is pushed out along the same line, past the bounds.
        double reach = Math.max(length, b.width + b.height + 1d);
        Point2D far = new Point2D.Double(cx + dx / length * reach, cy + dy / length * reach);
        Line2D ray = new Line2D.Double(cx, cy, far.getX(), far.getY());
        Point2D best = null;
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        // A flatness of 0.5 turns curves into straight segments, so only line against line needs
        // testing.
        for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                // The start of each subpath is kept, because SEG_CLOSE carries no coordinates and
                // draws back to it.
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            Point2D hit = intersection(ray, lastX, lastY, x, y);
            // The crossing nearest far is the last place the ray leaves the outline; for a concave
            // shape or one with holes, that is the outermost crossing.
            if (hit != null && (best == null || hit.distance(far) < best.distance(far))) {
                best = hit;
            }
            lastX = x;
            lastY = y;
        }
        // No crossing, for example with an empty path, falls back to the centre.
        if (best == null) {
            return new Point((int) Math.round(cx), (int) Math.round(cy));
        }
        return new Point((int) Math.round(best.getX()), (int) Math.round(best.getY()));
    }

    private static Point2D intersection(Line2D ray, double x1, double y1, double x2, double y2) {
        double rx = ray.getX2() - ray.getX1();
        double ry = ray.getY2() - ray.getY1();
        double sx = x2 - x1;
        double sy = y2 - y1;
        // d is the cross product of the two directions; zero means parallel or on one line, and
        // then no hit is reported, even for overlapping segments.
        double d = rx * sy - ry * sx;
        if (d == 0) {
            return null;
        }
        double qx = x1 - ray.getX1();
        double qy = y1 - ray.getY1();
        // t measures along the ray and u along the segment; the hit counts only where both lie in
        // 0..1, within both ends.
        double t = (qx * sy - qy * sx) / d;
        double u = (qx * ry - qy * rx) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(ray.getX1() + t * rx, ray.getY1() + t * ry);
    }
}
