/*
 * Gives the drawable a single shape, a copy of the given bounds, with no paint, stroke, border or
 * text. Its outline is a second, separate copy of the same bounds.
 */
package se.pelrabex.mt.drawables;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * The drawable of something no factory draws: it paints nothing, and its outline is its bounds,
 * so that edges still end where the thing lies.
 */
final class NullDrawable extends PlainDrawable {

    /**
     * Shared by all instances and handed to PlainDrawable; it is a plain 11-point font.
     */
    private static final Font FONT = new Font("Arial", Font.PLAIN, 11);

    NullDrawable() {
        super(FONT);
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 1;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // Returns a copy, so a caller that moves or resizes the shape leaves the given bounds
        // unchanged. For example, bounds (10, 20, 30, 40) yield a new Rectangle with those values.
        return new Rectangle(bounds);
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        return new Rectangle(bounds);
    }

    @Override
    public boolean isBorder(int index) {
        return false;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        return null;
    }

    @Override
    public Stroke getStroke(int index) {
        return null;
    }

    @Override
    public boolean hasText(int index) {
        return false;
    }
}
