/*
 * Serves as the base for drawables that have no fill images and no shadow. It fixes every text
 * shape's font, direction and alignment, so subclasses supply only shapes, outlines, paints,
 * strokes and their text and border flags.
 */
package se.pelrabex.mt.drawables;

import java.awt.Font;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * A drawable painted in plain paints, without fill images or a shadow, whose text shapes show
 * the title of the vertex it is painted for in one font, centred, left to right unless a
 * subclass turns it.
 */
public abstract class PlainDrawable implements Drawable {

    /**
     * Given once to the constructor and returned by getTextFont for every index.
     */
    private final Font font;

    /**
     * @param font the font of every text shape
     */
    protected PlainDrawable(Font font) {
        this.font = font;
    }

    @Override
    public BufferedImage getFillImage(int index, MTLanguage language) {
        return null;
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public boolean isFillImage(int index) {
        return false;
    }

    /**
     * @return null: the text shape shows the title of the vertex the drawable is painted for
     */
    @Override
    public String getText(int index, MTLanguage language) {
        return null;
    }

    @Override
    public Font getTextFont(int index) {
        // The index is ignored, so every shape gets the font passed to the constructor.
        return font;
    }

    @Override
    public TextDirection getTextDirection(int index) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int index) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int index) {
        return TextVerticalAlign.MIDDLE;
    }
}
