/*
 * A drawable is an indexed list of shapes whose geometry depends on the bounds passed in. A
 * renderer asks getShapeCount(bounds) and then, for each index from 0 to count - 1, gets the
 * shape. It then checks per PaintMode whether and how to paint that shape: the fill comes from
 * getPaint or, where isFillImage is true, from getFillImage; the border line comes from getStroke;
 * text comes through hasText and the text getters. Count and shapes are taken for given bounds, so
 * an index names a shape only for the bounds it was read with. Style queries such as isBorder,
 * getStroke or getTextFont take only the index and do not vary with the bounds.
 */
package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * The look of a symbol, an edge or a decoration: a stack of shapes laid out in given bounds, each
 * filled, stroked or holding text, which a drawable renderer paints.
 */
public interface Drawable {

    /**
     * What part of a shape is painted.
     */
    enum PaintMode {
        /** The inside of the shape. */
        FILL,
        /** The shape's border line. */
        STROKE,
        /** The shape's text. */
        TEXT
    }

    /**
     * How a shape's text runs.
     */
    enum TextDirection {
        /** Left to right. */
        HORIZONTAL,
        /** Bottom to top. */
        VERTICAL
    }

    /**
     * Where a shape's text lies across the shape.
     */
    enum TextHorizontalAlign {
        /**
         * Only the three placements across the shape are offered; the offset each one gives is
         * worked out by whatever paints the drawable from getTextHorizontalAlign.
         */
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Where a shape's text lies up and down the shape.
     */
    enum TextVerticalAlign {
        /**
         * Only the three placements up and down the shape are offered; as with the horizontal
         * values, the painting side turns them into offsets, read per shape through
         * getTextVerticalAlign.
         */
        TOP,
        MIDDLE,
        BOTTOM
    }

    /**
     * @param bounds the bounds the drawable is laid out in
     * @return the number of shapes
     */
    int getShapeCount(Rectangle bounds);

    /**
     * @param index a shape's index, from 0 to {@link #getShapeCount} - 1
     * @param bounds the bounds the drawable is laid out in
     * @return the shape
     */
    Shape getShape(int index, Rectangle bounds);

    /**
     * @param bounds the bounds the drawable is laid out in
     * @return the drawable's outline, where edges meet it
     */
    Shape getOutline(Rectangle bounds);

    /**
     * @param index a shape's index
     * @return whether the shape is the drawable's border, which takes the border colour and stroke
     */
    boolean isBorder(int index);

    /**
     * @param paintMode what part of the shape is painted
     * @param index a shape's index
     * @return whether a colour scheme's transformer may change that paint
     */
    boolean isPaintTransformable(PaintMode paintMode, int index);

    /**
     * @param index a shape's index
     * @param language the current language
     * @return the image the shape is filled with, or null
     */
    BufferedImage getFillImage(int index, MTLanguage language);

    /**
     * @param paintMode what part of the shape is painted
     * @param index a shape's index
     * @param bounds the bounds the drawable is laid out in
     * @return the paint of that part of the shape, or null where that part is not painted
     */
    Paint getPaint(PaintMode paintMode, int index, Rectangle bounds);

    /**
     * @return whether the drawable casts a shadow
     */
    boolean hasShadow();

    /**
     * @param index a shape's index
     * @return whether the shape is filled with {@link #getFillImage} rather than a paint
     */
    boolean isFillImage(int index);

    /**
     * @param index a shape's index
     * @return the stroke of the shape's border line, or null for none
     */
    Stroke getStroke(int index);

    /**
     * @param index a shape's index
     * @return whether the shape holds text
     */
    boolean hasText(int index);

    /**
     * @param index a shape's index that holds text
     * @param language the current language
     * @return the shape's text, or null for the title of the vertex the drawable is painted for
     */
    String getText(int index, MTLanguage language);

    /**
     * @param index a shape's index that holds text
     * @return the font of the shape's text
     */
    Font getTextFont(int index);

    /**
     * @param index a shape's index that holds text
     * @return how the shape's text runs
     */
    TextDirection getTextDirection(int index);

    /**
     * @param index a shape's index that holds text
     * @return where the shape's text lies across the shape
     */
    TextHorizontalAlign getTextHorizontalAlign(int index);

    /**
     * @param index a shape's index that holds text
     * @return where the shape's text lies up and down the shape
     */
    TextVerticalAlign getTextVerticalAlign(int index);
}
