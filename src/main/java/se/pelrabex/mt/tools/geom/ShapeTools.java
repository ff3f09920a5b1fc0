/*
 * Picks the side of a rectangle that a point lies towards. It divides the point's offset from the
 * centre by the half-width and half-height first, so that wide and tall rectangles are judged
 * alike.
 */
package se.pelrabex.mt.tools.geom;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Geometry helpers for shapes on screen and in models, and the sides of a rectangle that popups
 * point their arrows from.
 */
public final class ShapeTools {

    /**
     * A side of a rectangle.
     */
    public enum Direction {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    private ShapeTools() {
    }

    /**
     * The side of the rectangle that the point lies towards, seen from the rectangle's centre and
     * scaled to its proportions, so a point on the outline gives the side it lies on. A point at
     * the centre, or a rectangle without area, gives BOTTOM.
     */
    public static Direction side(Rectangle2D rect, Point2D point) {
        double halfWidth = rect.getWidth() / 2.0;
        double halfHeight = rect.getHeight() / 2.0;
        if (halfWidth <= 0 || halfHeight <= 0) {
            return Direction.BOTTOM;
        }
        // Normalised offsets put the outline at plus or minus 1. For example, a 100x20 rectangle
        // centred on (0,0) and the point (40,8) give dx 40/50 = 0.8 and dy 8/10 = 0.8.
        double dx = (point.getX() - rect.getCenterX()) / halfWidth;
        double dy = (point.getY() - rect.getCenterY()) / halfHeight;
        // Only a strictly larger horizontal offset picks LEFT or RIGHT, so ties such as the
        // example above, and exact corners, give TOP or BOTTOM.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? Direction.LEFT : Direction.RIGHT;
        }
        return dy < 0 ? Direction.TOP : Direction.BOTTOM;
    }
}
