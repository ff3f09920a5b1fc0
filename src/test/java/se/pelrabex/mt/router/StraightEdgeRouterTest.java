/*
 * Checks where StraightEdgeRouter puts the ends of an edge, both for a new edge between two shapes
 * and for points appended one at a time as an edge is drawn. The router and the two shapes are
 * fields, so each test starts from the same box at the origin and the same ellipse centred at
 * (350,225).
 */
package se.pelrabex.mt.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The straight router's rule for the ends of an edge: each end lies on its symbol's outline where
 * the line from the symbol's centre towards the neighbouring point leaves it; an edge from a
 * symbol to itself is a loop.
 */
class StraightEdgeRouterTest {

    private final StraightEdgeRouter router = new StraightEdgeRouter();
    /**
     * Box from (0,0) to (100,50), centred at (50,25).
     */
    private final Shape box = new Rectangle(0, 0, 100, 50);
    /**
     * Ellipse bounds from (300,200) to (400,250): centre (350,225), half-width 50, half-height 25.
     */
    private final Shape ellipse = new Ellipse2D.Double(300, 200, 100, 50);

    @Test
    void theEndsOfANewEdgeFaceEachOthersCentreOnTheOutlines() {
        List<Point> points = router.getDefaultControlPoints(box, new Rectangle(300, 0, 100, 50));
        // Both centres lie on y 25, so the ends fall on the box's right side at x 100 and on the
        // other box's left side at x 300.
        assertEquals(List.of(new Point(100, 25), new Point(300, 25)), points);

        // Towards a point below and to the right, the ellipse's end lies on its curve, off its
        // bounds' corner.
        points = router.getDefaultControlPoints(box, ellipse);
        Point end = points.get(1);
        // Scales the end against the ellipse's centre and half-axes; a point on the curve gives nx
        // squared plus ny squared equal to 1, with 0.1 allowed for rounding to whole pixels.
        double nx = (end.x - 350) / 50d;
        double ny = (end.y - 225) / 25d;
        assertEquals(1d, nx * nx + ny * ny, 0.1, end + " lies on the ellipse");
        assertTrue(end.x > 300 && end.y > 200, end + " is inside the ellipse's bounds");
    }

    @Test
    void placedPointsStayAndTheEndsFaceTheirNeighbours() {
        // As the edge prototype places it: pressed inside the box, a bend point, then the target.
        List<Point> points = new ArrayList<>(List.of(new Point(40, 20)));
        // The press at (40,20) lies inside the box; towards (50,150), straight below the centre,
        // it moves to the bottom edge at (50,50).
        points = router.appendControlPoint(points, new Point(50, 150), box, null);
        assertEquals(List.of(new Point(50, 50), new Point(50, 150)), points);
        // The target box (300,100)-(400,200) has its centre at (350,150); the previous point
        // (50,150) lies level with it to the left, so the end lands on the left side at (300,150).
        points = router.appendControlPoint(points, new Point(310, 160), box, new Rectangle(300, 100, 100, 100));
        assertEquals(List.of(new Point(50, 50), new Point(50, 150), new Point(300, 150)), points);

        // Closed on the symbol it starts from, the edge loops from its right side into its top.
        List<Point> loop = router.appendControlPoint(List.of(new Point(40, 20)), new Point(60, 30), box, box);
        assertEquals(new Point(100, 25), loop.get(0));
        assertEquals(new Point(50, 0), loop.get(loop.size() - 1));
    }
}
