/*
 * Keeps an edge's control points as its own list of copies and converts it to and from the row
 * text. The editor's move operations take a list from the caller, work on copies of it and then
 * replace the stored points, so no caller's Point object is ever kept or changed. getSegment finds
 * the segment near a point, and snapLabelBoundsToPath moves a rectangle's centre to the nearest
 * point on the path. updateEndpoints clips the first and last points to the outlines of the end
 * vertices by casting a ray from each outline's centre. The router id and the ends are read
 * directly from the edge's fields.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTEdgePath;

/**
 * The route of an edge: its control points from start to end, kept as text
 * {@code "x,y;x,y;..."} in the edge's row, and the geometry the editor moves them with.
 */
class EdgePathImpl implements MTEdgePath {

    /** How far from a segment, in pixels, a point still lies on it. */
    private static final double TOLERANCE = 4;

    private final EdgeImpl edge;
    /**
     * Never null; every setter replaces the list rather than editing it in place.
     */
    private List<Point> points = new ArrayList<>();

    EdgePathImpl(EdgeImpl edge) {
        this.edge = edge;
    }

    String encode() {
        StringBuilder sb = new StringBuilder();
        for (Point p : points) {
            // The separator goes only between points: [(1,2),(3,4)] encodes as "1,2;3,4", and no
            // points give the empty text.
            sb.append(sb.length() == 0 ? "" : ";").append(p.x).append(',').append(p.y);
        }
        return sb.toString();
    }

    void decode(String text) {
        points = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            // Each entry must be two integers written as "x,y", the form encode produces.
            for (String p : text.split(";")) {
                String[] xy = p.split(",");
                points.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
            }
        }
    }

    @Override
    public List<Point> getControlPoints() {
        // Copies every point, since Point is mutable and callers must not change the path behind
        // its back.
        List<Point> copy = new ArrayList<>();
        for (Point p : points) {
            copy.add(new Point(p));
        }
        return copy;
    }

    @Override
    public boolean hasEqualRouter(EdgeRouter router) {
        // Compares by router id only; a null router never matches.
        return router != null && router.getID().equals(edge.routerID);
    }

    @Override
    public void setControlPoints(List<Point> controlPoints) {
        points = new ArrayList<>();
        for (Point p : controlPoints) {
            points.add(new Point(p));
        }
    }

    /**
     * @return the middle of the path (of its middle segment, or its middle point), where a new
     *         edge's label starts
     */
    Point middle() {
        if (points.isEmpty()) {
            return new Point();
        }
        // Indices (n-1)/2 and n/2 are the same point when the count is odd and the two ends of the
        // middle segment when it is even. Four points give indices 1 and 2, so the label starts
        // halfway along the second segment, with integer halving: (1,1) and (2,2) give (1,1).
        Point a = points.get((points.size() - 1) / 2);
        Point b = points.get(points.size() / 2);
        return new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    @Override
    public Point getFirstControlPoint() {
        return points.isEmpty() ? null : new Point(points.get(0));
    }

    @Override
    public Rectangle getPathBounds() {
        // Grows from the first point so the bounds need not include the origin; no points give an
        // empty rectangle at (0,0).
        Rectangle r = null;
        for (Point p : points) {
            if (r == null) {
                r = new Rectangle(p);
            } else {
                r.add(p);
            }
        }
        return r == null ? new Rectangle() : r;
    }

    @Override
    public Point[] getSegment(Point point) {
        // Returns the first segment in path order that lies within TOLERANCE, so near a shared
        // control point the earlier segment wins; fewer than two points never match.
        for (int i = 0; i + 1 < points.size(); i++) {
            if (Line2D.ptSegDist(points.get(i).x, points.get(i).y, points.get(i + 1).x, points.get(i + 1).y,
                    point.x, point.y) <= TOLERANCE) {
                return new Point[] {new Point(points.get(i)), new Point(points.get(i + 1))};
            }
        }
        return null;
    }

    @Override
    public boolean hasValidRouter() {
        return edge.findRouter() != null;
    }

    @Override
    public void moveControlPoint(List<Point> controlPoints, Point controlPoint, Point offset) {
        List<Point> moved = new ArrayList<>();
        for (Point p : controlPoints) {
            Point q = new Point(p);
            // Every point equal to the given one moves, so duplicate control points move together.
            if (p.equals(controlPoint)) {
                q.translate(offset.x, offset.y);
            }
            moved.add(q);
        }
        setControlPoints(moved);
    }

    @Override
    public void moveSegment(List<Point> controlPoints, Point[] segment, Point[] movedSegment, Point offset) {
        List<Point> moved = new ArrayList<>();
        for (Point p : controlPoints) {
            moved.add(new Point(p));
        }
        for (int i = 0; i + 1 < moved.size(); i++) {
            // Only the first pair matching the segment's ends moves. movedSegment, a two-element
            // array from the caller, receives copies of the new ends and is left untouched when no
            // pair matches.
            if (moved.get(i).equals(segment[0]) && moved.get(i + 1).equals(segment[1])) {
                moved.get(i).translate(offset.x, offset.y);
                moved.get(i + 1).translate(offset.x, offset.y);
                movedSegment[0] = new Point(moved.get(i));
                movedSegment[1] = new Point(moved.get(i + 1));
                break;
            }
        }
        setControlPoints(moved);
    }

    @Override
    public void snapLabelBoundsToPath(Rectangle labelBounds) {
        Point2D center = new Point2D.Double(labelBounds.getCenterX(), labelBounds.getCenterY());
        Point2D best = null;
        // With fewer than two points there is no segment, and the bounds stay where they are.
        for (int i = 0; i + 1 < points.size(); i++) {
            Point2D p = nearest(points.get(i), points.get(i + 1), center);
            if (best == null || p.distance(center) < best.distance(center)) {
                best = p;
            }
        }
        if (best != null) {
            // Centres the rectangle on the nearest path point, rounded to whole pixels: a 20x10
            // label nearest (50,30) goes to (40,25).
            labelBounds.setLocation((int) Math.round(best.getX() - labelBounds.width / 2.0),
                    (int) Math.round(best.getY() - labelBounds.height / 2.0));
        }
    }

    private static Point2D nearest(Point a, Point b, Point2D p) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len = dx * dx + dy * dy;
        // t is p's projection onto a→b as a fraction of the segment's length, clamped to [0,1] so
        // the result stays on the segment, and a zero-length segment gives a. E.g. a=(0,0),
        // b=(10,0), p=(4,3) give t=0.4 and the point (4,0).
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.x) * dx + (p.getY() - a.y) * dy) / len));
        return new Point2D.Double(a.x + t * dx, a.y + t * dy);
    }

    @Override
    public void updateEndpoints(List<Point> controlPoints, Shape fromShape, Shape toShape) {
        List<Point> updated = new ArrayList<>();
        for (Point p : controlPoints) {
            updated.add(new Point(p));
        }
        // With fewer than two points there is no neighbour to aim at, so the list is stored
        // unchanged; a null shape leaves its end as given.
        if (updated.size() >= 2) {
            if (fromShape != null) {
                // Each end aims at its neighbour, so it lands where the first or last segment
                // crosses the vertex outline.
                updated.set(0, outlinePoint(outline(edge.from, fromShape), updated.get(1)));
            }
            if (toShape != null) {
                updated.set(updated.size() - 1, outlinePoint(outline(edge.to, toShape), updated.get(updated.size() - 2)));
            }
        }
        setControlPoints(updated);
    }

    /**
     * An end goes on its vertex's outline where the vertex is now, whatever outline the caller
     * passed (a move passes the one from before it).
     *
     * @return the vertex's current outline, or the given one when the vertex has no drawable
     */
    private static Shape outline(VertexImpl vertex, Shape given) {
        Drawable drawable = vertex == null ? null : vertex.getDrawable();
        // getBounds gives the vertex's current place, so the outline follows the vertex.
        return drawable == null ? given : drawable.getOutline(vertex.getBounds());
    }

    /**
     * @return where the line from the shape's centre towards a point leaves the shape's outline,
     *         or the centre when it does not
     */
    private static Point outlinePoint(Shape shape, Point towards) {
        Rectangle b = shape.getBounds();
        // The ray runs from the centre of the outline's bounds to the target point, and its
        // crossings with the outline are the candidates.
        Line2D ray = new Line2D.Double(b.getCenterX(), b.getCenterY(), towards.x, towards.y);
        Point2D best = null;
        double[] c = new double[6];
        double lastX = 0;
        double lastY = 0;
        double startX = 0;
        double startY = 0;
        // A flatness of 1 turns curves into straight pieces, so only moveto, lineto and close
        // reach the loop.
        for (PathIterator it = shape.getPathIterator(null, 1); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                // Remembers where the subpath starts so SEG_CLOSE can test the closing piece back
                // to it.
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            Point2D hit = intersection(ray, new Line2D.Double(lastX, lastY, x, y));
            // Of several crossings, as on a concave outline, the one nearest the target point is
            // kept.
            if (hit != null && (best == null || hit.distance(towards) < best.distance(towards))) {
                best = hit;
            }
            lastX = x;
            lastY = y;
        }
        // When there is no crossing, for example when the target lies inside the shape, the centre
        // is used.
        return best == null ? new Point((int) Math.round(b.getCenterX()), (int) Math.round(b.getCenterY()))
                : new Point((int) Math.round(best.getX()), (int) Math.round(best.getY()));
    }

    private static Point2D intersection(Line2D a, Line2D b) {
        // d is the cross product of the two directions; zero means the lines are parallel or
        // collinear, which counts as no crossing.
        double d = (a.getX1() - a.getX2()) * (b.getY1() - b.getY2()) - (a.getY1() - a.getY2()) * (b.getX1() - b.getX2());
        if (d == 0) {
            return null;
        }
        double t = ((a.getX1() - b.getX1()) * (b.getY1() - b.getY2()) - (a.getY1() - b.getY1()) * (b.getX1() - b.getX2())) / d;
        double u = -((a.getX1() - a.getX2()) * (a.getY1() - b.getY1()) - (a.getY1() - a.getY2()) * (a.getX1() - b.getX1())) / d;
        // t and u are the positions along a and b, and both must lie in [0,1] for the crossing to
        // be on both segments. E.g. a from (0,0) to (10,0) and b from (5,-5) to (5,5) give d=100,
        // t=0.5, u=0.5 and the point (5,0).
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(a.getX1() + t * (a.getX2() - a.getX1()), a.getY1() + t * (a.getY2() - a.getY1()));
    }
}
