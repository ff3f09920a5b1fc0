package se.pelrabex.extensions.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Map;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Paints a single drawable in given bounds, such as the symbol being placed or a decorator's
 * hover mark.
 */
public interface DrawableRenderer {

    /**
     * @param g where to paint
     * @param vertex the vertex the drawable belongs to, or null
     * @param drawable the drawable
     * @param bounds the bounds to lay the drawable out in
     * @param language the language of its texts
     * @param transformer the colour transformer applied to its paints, or null
     * @param borderColor the colour of its border shapes, or null for their own
     * @param borderStroke the stroke of its border shapes, or null for their own
     * @param attributes rendering settings, or null for the defaults
     */
    void render(Graphics2D g, MTCompleteVertex vertex, Drawable drawable, Rectangle bounds, MTLanguage language,
            MTColorTransformer transformer, Color borderColor, Stroke borderStroke, Map<String, Object> attributes);
}
