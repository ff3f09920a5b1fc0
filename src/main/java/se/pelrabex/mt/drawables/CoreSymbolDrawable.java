/*
 * Lays out a core symbol as indexed shapes within given bounds and answers the renderer's
 * questions about each index. Index 0 is the body, a window adds its title band at index 1, and
 * the last index is the title's area. The body's figure is rebuilt from the bounds on every call,
 * and the title area is shrunk to fit inside that figure. Paint, stroke, border and text answers
 * all follow the same index layout. A TEXT figure gets no paint or stroke on any shape except its
 * title.
 */
package se.pelrabex.mt.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

/**
 * The look of a core symbol: a body of one plain figure in the variant's fill colour with a dark
 * border, and the symbol's title written in the middle of it. A window figure also has a title
 * band along its top, and a borderless figure shows its title alone.
 */
final class CoreSymbolDrawable extends PlainDrawable {

    /**
     * The figure a symbol's body takes.
     */
    enum Figure {
        /** A plain rectangle. */
        RECTANGLE,
        /** A rectangle with rounded corners. */
        ROUNDED_RECTANGLE,
        /** A rectangle with half-round ends. */
        STADIUM,
        /** An ellipse. */
        ELLIPSE,
        /** An arrow pointing right, notched at its back. */
        CHEVRON,
        /** A hexagon with points at the left and right. */
        HEXAGON,
        /** A rectangle leaning to the right. */
        PARALLELOGRAM,
        /** A rectangle with a title band along its top. */
        WINDOW,
        /** A rectangle without fill or border: the title alone. */
        TEXT
    }

    private static final int SHAPE_BODY = 0;
    private static final int SHAPE_BAND = 1;
    /**
     * Gap in pixels between the body's edge and the title area, and the least inset on each side.
     */
    private static final int PADDING = 4;
    /**
     * Upper bound of a window's band; bandHeight may make the band smaller.
     */
    private static final int BAND_HEIGHT = 16;
    private static final Font FONT = new Font("Arial", Font.PLAIN, 11);
    private static final Stroke STROKE = new BasicStroke(1f);
    private static final Color BORDER_COLOR = new Color(64, 64, 64);
    private static final Color TEXT_COLOR = Color.BLACK;

    private final Figure figure;
    private final Color fillColor;
    private final Color bandColor;

    /**
     * @param figure the body's figure
     * @param fillColor the body's fill colour
     * @param bandColor the fill colour of a window's title band; unused by other figures
     */
    CoreSymbolDrawable(Figure figure, Color fillColor, Color bandColor) {
        super(FONT);
        this.figure = figure;
        this.fillColor = fillColor;
        this.bandColor = bandColor;
    }

    /**
     * @return the body's figure
     */
    Figure getFigure() {
        return figure;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        // A window has body, band and title; other figures have body and title.
        return figure == Figure.WINDOW ? 3 : 2;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        if (index == SHAPE_BODY) {
            return body(bounds);
        }
        // On other figures, index 1 is the title and falls through to the label area.
        if (index == SHAPE_BAND && figure == Figure.WINDOW) {
            return new Rectangle(bounds.x, bounds.y, bounds.width, bandHeight(bounds));
        }
        // Any index past the body and band gives the title area, so isLabel and getShapeCount must
        // agree on the count.
        return labelArea(bounds);
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return body(bounds);
    }

    @Override
    public boolean isBorder(int index) {
        // Only the body has a border, and a TEXT body has none.
        return index == SHAPE_BODY && figure != Figure.TEXT;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        // The renderer may change the fill and stroke of body and band, but never the text paint,
        // the title shape, or anything on a TEXT figure.
        return paintMode != PaintMode.TEXT && !isLabel(index) && figure != Figure.TEXT;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        // The title shape is painted only as text, in black; it gets no fill or stroke.
        if (isLabel(index)) {
            return paintMode == PaintMode.TEXT ? TEXT_COLOR : null;
        }
        if (figure == Figure.TEXT) {
            return null;
        }
        switch (paintMode) {
            case FILL:
                // Past the label check, a non-zero index here can only be a window's band.
                return index == SHAPE_BODY ? fillColor : bandColor;
            case STROKE:
                return BORDER_COLOR;
            default:
                return null;
        }
    }

    @Override
    public Stroke getStroke(int index) {
        return isLabel(index) || figure == Figure.TEXT ? null : STROKE;
    }

    @Override
    public boolean hasText(int index) {
        return isLabel(index);
    }

    private boolean isLabel(int index) {
        // The title is always the last index: 2 for a window and 1 otherwise, matching
        // getShapeCount.
        return index == (figure == Figure.WINDOW ? 2 : 1);
    }

    private Shape body(Rectangle b) {
        // d is how far points and slants reach in: a quarter of the width, but no more than half
        // the height. For 100 by 40 bounds, d is min(25, 20) = 20.
        int d = Math.min(b.width / 4, b.height / 2);
        switch (figure) {
            case ROUNDED_RECTANGLE:
                // Fixed 12-pixel corner arcs, whatever the size.
                return new RoundRectangle2D.Double(b.x, b.y, b.width, b.height, 12, 12);
            case STADIUM:
                // An arc equal to the shorter side makes the ends half-round; 100 by 40 gives an
                // arc of 40.
                int arc = Math.min(b.width, b.height);
                return new RoundRectangle2D.Double(b.x, b.y, b.width, b.height, arc, arc);
            case ELLIPSE:
                return new Ellipse2D.Double(b.x, b.y, b.width, b.height);
            case CHEVRON:
                // With bounds at 0,0 of 100 by 40 and d of 20, the points are (0,0), (80,0),
                // (100,20), (80,40), (0,40) and (20,20), giving the point at the right and the
                // notch at the back.
                return new Polygon(
                        new int[] {b.x, b.x + b.width - d, b.x + b.width, b.x + b.width - d, b.x, b.x + d},
                        new int[] {b.y, b.y, b.y + b.height / 2, b.y + b.height, b.y + b.height, b.y + b.height / 2},
                        6);
            case HEXAGON:
                // The same bounds give (0,20), (20,0), (80,0), (100,20), (80,40) and (20,40).
                return new Polygon(
                        new int[] {b.x, b.x + d, b.x + b.width - d, b.x + b.width, b.x + b.width - d, b.x + d},
                        new int[] {b.y + b.height / 2, b.y, b.y, b.y + b.height / 2, b.y + b.height, b.y + b.height},
                        6);
            case PARALLELOGRAM:
                // The top edge is shifted right by d and the bottom edge left by d, so the shape
                // leans to the right.
                return new Polygon(
                        new int[] {b.x + d, b.x + b.width, b.x + b.width - d, b.x},
                        new int[] {b.y, b.y, b.y + b.height, b.y + b.height},
                        4);
            default:
                // RECTANGLE, WINDOW and TEXT all use a copy of the bounds, so a change to the
                // returned shape leaves the caller's rectangle alone.
                return new Rectangle(b);
        }
    }

    /**
     * @return the part of the bounds the title is written in, inside the body
     */
    private Rectangle labelArea(Rectangle b) {
        int dx = PADDING;
        int top = PADDING;
        switch (figure) {
            case ELLIPSE:
                // The rectangle inside an ellipse leaves about 15% of it free at each side.
                dx = Math.max(PADDING, (int) Math.round(b.width * 0.15));
                top = Math.max(PADDING, (int) Math.round(b.height * 0.15));
                break;
            case STADIUM:
                // A quarter of the shorter side keeps text out of the round ends; 100 by 40 gives
                // dx 10.
                dx = Math.max(PADDING, Math.min(b.width, b.height) / 4);
                break;
            case CHEVRON:
            case HEXAGON:
            case PARALLELOGRAM:
                // This is the body's d plus padding, so text stays clear of points and slants; 100
                // by 40 gives 24, leaving 52 wide.
                dx = Math.min(b.width / 4, b.height / 2) + PADDING;
                break;
            case WINDOW:
                // The title starts below the band: a height of 40 gives a band of 10, a top of 14
                // and a title 22 high.
                top = bandHeight(b) + PADDING;
                break;
            default:
                break;
        }
        // Only an ellipse insets its bottom as much as its top; other figures use the padding.
        int bottom = figure == Figure.ELLIPSE ? top : PADDING;
        // Bounds too small for the insets give an empty rectangle, never a negative size.
        return new Rectangle(b.x + dx, b.y + top, Math.max(0, b.width - 2 * dx),
                Math.max(0, b.height - top - bottom));
    }

    private static int bandHeight(Rectangle b) {
        // The band is at most 16 and at most a quarter of the height: 40 high gives 10, and 100
        // high gives 16.
        return Math.min(BAND_HEIGHT, b.height / 4);
    }
}
