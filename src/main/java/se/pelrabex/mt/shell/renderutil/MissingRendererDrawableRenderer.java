/*
 * Fallback DrawableRenderer that only strokes a shape: the drawable's outline for the given
 * bounds, or the bounds rectangle itself when there is no drawable or it has no outline. Only the
 * graphics, drawable, bounds, border colour and border stroke arguments affect what is drawn.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Map;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The drawable renderer the shell uses while no renderer service is registered: it draws the
 * drawable's outline (or its bounds, where it has none) in the border colour and stroke, or in
 * grey.
 */
public class MissingRendererDrawableRenderer implements DrawableRenderer {

    @Override
    public void render(Graphics2D g, MTCompleteVertex vertex, Drawable drawable, Rectangle bounds,
            MTLanguage language, MTColorTransformer transformer, Color borderColor, Stroke borderStroke,
            Map<String, Object> attributes) {
        Shape outline = drawable == null ? null : drawable.getOutline(bounds);
        // Drawing goes to a copy of the graphics, disposed in finally, so the colour and stroke
        // set here never stay on the caller's context.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(borderColor != null ? borderColor : Color.GRAY);
            g2.setStroke(borderStroke != null ? borderStroke : new BasicStroke(1f));
            g2.draw(outline != null ? outline : bounds);
        } finally {
            g2.dispose();
        }
    }
}
