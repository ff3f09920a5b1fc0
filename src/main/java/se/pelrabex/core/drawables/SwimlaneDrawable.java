/*
 * Draws a lane as three shapes over the same bounds: the whole band, a header strip at its left,
 * and an inset area in the header that carries the vertical title. The index passed to each method
 * picks the shape, and all methods agree on it. Band and header are filled and bordered; the title
 * area only has text. Colours are fixed here and marked not transformable.
 */
package se.pelrabex.core.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

import se.pelrabex.mt.drawables.PlainDrawable;

/**
 * A swimlane: a band across the model with a header at its left end, in which the lane's title
 * runs upwards. The model editor knows it by this class's name and draws it without the colour
 * profile's transform and border, as the lane's look is its own.
 */
public class SwimlaneDrawable extends PlainDrawable {

    /** The width of the header, in pixels. */
    public static final int HEADER_WIDTH = 30;
    private static final int SHAPE_BAND = 0;
    private static final int SHAPE_HEADER = 1;
    private static final int SHAPE_TITLE = 2;
    private static final Color BAND = new Color(250, 251, 253);
    private static final Color HEADER = new Color(222, 230, 240);
    private static final Color BORDER = new Color(96, 110, 128);
    private static final Font FONT = new Font("Arial", Font.BOLD, 12);
    private static final Stroke STROKE = new BasicStroke(1f);

    public SwimlaneDrawable() {
        super(FONT);
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 3;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // The header never exceeds the bounds: a lane 20 wide has a header 20 wide.
        int header = Math.min(HEADER_WIDTH, bounds.width);
        switch (index) {
            case SHAPE_BAND:
                return new Rectangle(bounds);
            case SHAPE_HEADER:
                return new Rectangle(bounds.x, bounds.y, header, bounds.height);
            default:
                // The title area is the header inset by 4 on each side and clamped at zero. Bounds
                // 0,0,200,100 give 4,4,22,92, and a lane 6 wide gives a title area of width 0.
                return new Rectangle(bounds.x + 4, bounds.y + 4, Math.max(0, header - 8), Math.max(0, bounds.height - 8));
        }
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        // The outline is the whole band, header included.
        return new Rectangle(bounds);
    }

    @Override
    public boolean isBorder(int index) {
        return index != SHAPE_TITLE;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        if (index == SHAPE_TITLE) {
            // The title shape has only text paint; every other mode gets null, so it is neither
            // filled nor stroked.
            return paintMode == PaintMode.TEXT ? Color.BLACK : null;
        }
        switch (paintMode) {
            case FILL:
                return index == SHAPE_BAND ? BAND : HEADER;
            case STROKE:
                return BORDER;
            default:
                // Band and header get no paint in the text mode or any other mode; they have no
                // text.
                return null;
        }
    }

    @Override
    public Stroke getStroke(int index) {
        // Band and header share one 1-pixel stroke; the title area has none.
        return index == SHAPE_TITLE ? null : STROKE;
    }

    @Override
    public boolean hasText(int index) {
        return index == SHAPE_TITLE;
    }

    @Override
    public TextDirection getTextDirection(int index) {
        // Vertical for every index, though only the title shape reports text.
        return TextDirection.VERTICAL;
    }
}
