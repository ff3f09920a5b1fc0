/*
 * Draws such a symbol as two shapes. Index 0 is a rounded box with grey fill and a dashed grey
 * border; any other index is the full bounds, carrying a centred question mark. Colours, font and
 * stroke are fixed and marked not transformable, with no shadow and no fill image. The id is only
 * kept and returned by getId.
 */
package se.pelrabex.extender;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The look of a symbol whose type no installed extension draws: a light grey rounded box with a
 * dashed border and a question mark in the middle, so that the symbol still shows where it is.
 */
public class UnknownVertexDrawable implements Drawable {

    /**
     * Shape indices: 0 is the box, 1 is the area of the question mark.
     */
    private static final int SHAPE_BOX = 0;
    private static final int SHAPE_TEXT = 1;
    private static final Font FONT = new Font("Arial", Font.BOLD, 14);
    /**
     * Dashes of 4 with gaps of 3, starting at phase 0; 10 is AWT's default miter limit.
     */
    private static final Stroke STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[]{4f, 3f}, 0f);
    /**
     * Kept only to be returned by getId; it plays no part in drawing.
     */
    private final String id;

    /**
     * @param id the drawable's id
     */
    public UnknownVertexDrawable(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return 2;
    }

    @Override
    public Shape getShape(int index, Rectangle bounds) {
        // Any index other than 0 gets the full rectangular bounds, so the question mark is centred
        // on the whole symbol.
        return index == SHAPE_BOX ? box(bounds) : new Rectangle(bounds);
    }

    @Override
    public Shape getOutline(Rectangle bounds) {
        // The outline follows the rounded corners, matching what is drawn.
        return box(bounds);
    }

    @Override
    public boolean isBorder(int index) {
        return index == SHAPE_BOX;
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int index) {
        return false;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage language) {
        return null;
    }

    public Paint getPaint(PaintMode paintMode, int index, Rectangle bounds) {
        switch (paintMode) {
            case FILL:
                // The text shape is neither filled nor stroked; only the box is.
                return index == SHAPE_BOX ? new Color(235, 235, 235) : null;
            case STROKE:
                return index == SHAPE_BOX ? new Color(128, 128, 128) : null;
            case TEXT:
                // The text paint is the same for every index, though only shape 1 has text.
                return new Color(96, 96, 96);
            default:
                return null;
        }
    }

    public boolean hasShadow() {
        return false;
    }

    public boolean isFillImage(int index) {
        return false;
    }

    public Stroke getStroke(int index) {
        return index == SHAPE_BOX ? STROKE : null;
    }

    public boolean hasText(int index) {
        return index == SHAPE_TEXT;
    }

    public String getText(int index, MTLanguage language) {
        // The question mark is fixed and the language is ignored.
        return index == SHAPE_TEXT ? "?" : null;
    }

    public Font getTextFont(int index) {
        return FONT;
    }

    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }

    private static Shape box(Rectangle bounds) {
        // Corner arcs of 8 pixels in both directions, however large the bounds.
        return new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
    }
}
