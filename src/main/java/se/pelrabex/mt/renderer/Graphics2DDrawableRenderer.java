/*
 * Paints one drawable into a copy of the caller's Graphics2D. The order is the optional shadow,
 * then for each shape an image or a fill, its line and its text, and last the vertex image and
 * title when no shape took them. Later steps paint over earlier ones. Paints pass through a colour
 * transformer where the drawable allows it, and gradients are rebuilt with the new colours. Vertex
 * images are read through a least-recently-used cache of 32 entries shared by every instance and
 * thread. fade, solid and font are small package helpers for composites, strokes and fonts that
 * render does not use itself.
 */
package se.pelrabex.mt.renderer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.Drawable.PaintMode;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Paints one drawable on a Graphics2D: its shadow, then shape by shape its fill (a paint or an
 * image), its border line and its text. Where the drawable belongs to a vertex, the vertex's image
 * fills its image shapes, and a vertex whose label is centred gets its title in the drawable's
 * text shapes that have no text of their own (or in the middle of its bounds where it has none).
 */
public class Graphics2DDrawableRenderer implements DrawableRenderer {

    /**
     * The rendering setting that turns the drawables' shadows on (a Boolean; off when not set).
     */
    public static final String USE_SHADOWS = "use.shadows";
    /**
     * The shadow is shifted 3 pixels right and down.
     */
    private static final int SHADOW_OFFSET = 3;
    /**
     * Black at alpha 50 of 255, so the shadow is light.
     */
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 50);
    private static final int IMAGE_CACHE_SIZE = 32;
    /**
     * Images of vertices read so far, by URL; an image that could not be read is kept as null, so
     * that it is not read again at every paint.
     */
    private static final Map<String, BufferedImage> IMAGES = Collections.synchronizedMap(
            new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
                // The map is access-ordered (its third constructor argument is true), so every get
                // moves an entry to the end. After each put the least recently used entry is
                // dropped once there are more than 32.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                    return size() > IMAGE_CACHE_SIZE;
                }
            });

    @Override
    public void render(Graphics2D g, MTCompleteVertex vertex, Drawable drawable, Rectangle bounds, MTLanguage language,
            MTColorTransformer transformer, Color borderColor, Stroke borderStroke, Map<String, Object> attributes) {
        // Without a drawable or bounds nothing is painted.
        if (drawable == null || bounds == null) {
            return;
        }
        // Paint, stroke, clip and transform changes stay on this copy, which is disposed in
        // finally, so the caller's g is left as it was.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Only a Boolean TRUE value turns shadows on, so a missing attribute map or a string
            // "true" leaves them off.
            if (drawable.hasShadow() && attributes != null && Boolean.TRUE.equals(attributes.get(USE_SHADOWS))) {
                paintShadow(g2, drawable.getOutline(bounds));
            }
            BufferedImage vertexImage = vertex == null ? null : readImage(vertex.getImageURL());
            // Only vertices with a centred label get a title to place, and title returns null when
            // there is nothing to show.
            String title = vertex != null && vertex.isCenterLabel() ? title(vertex, language) : null;
            boolean imagePainted = false;
            boolean titlePainted = false;
            int count = drawable.getShapeCount(bounds);
            for (int i = 0; i < count; i++) {
                Shape shape = drawable.getShape(i, bounds);
                if (shape == null) {
                    continue;
                }
                BufferedImage image = null;
                if (drawable.isFillImage(i)) {
                    // The vertex's image takes precedence over the drawable's own fill image.
                    // imagePainted records only a use of the vertex's image, because that is the
                    // image the fallback below would paint.
                    image = vertexImage != null ? vertexImage : drawable.getFillImage(i, language);
                    imagePainted |= vertexImage != null;
                }
                if (image != null) {
                    paintImage(g2, shape, image);
                } else {
                    // An image shape with no image to show takes its fill paint.
                    Paint fill = paint(drawable, PaintMode.FILL, i, bounds, transformer);
                    // A null fill paint leaves the shape unfilled, for example an image shape
                    // whose image could not be read.
                    if (fill != null) {
                        g2.setPaint(fill);
                        g2.fill(shape);
                    }
                }
                // The line comes after the fill or image, so it lies on top of them.
                paintLine(g2, drawable, i, shape, bounds, transformer, borderColor, borderStroke);
                if (drawable.hasText(i)) {
                    String text = drawable.getText(i, language);
                    // A shape's own text wins. The vertex title goes into every text shape that
                    // has no text, not only the first.
                    if (text != null) {
                        Paint paint = paint(drawable, PaintMode.TEXT, i, bounds, transformer);
                        // Text with no text paint is drawn in black.
                        TextPainter.paint(g2, text, drawable.getTextFont(i), paint != null ? paint : Color.BLACK,
                                shape.getBounds2D(), drawable.getTextDirection(i), drawable.getTextHorizontalAlign(i),
                                drawable.getTextVerticalAlign(i));
                    } else if (title != null) {
                        TextPainter.paint(g2, title, vertex.getLabelFont(), vertex.getLabelColor(),
                                shape.getBounds2D(), drawable.getTextDirection(i), drawable.getTextHorizontalAlign(i),
                                drawable.getTextVerticalAlign(i));
                        titlePainted = true;
                    }
                }
            }
            // No image shape took the vertex image, so it fills the drawable's whole outline. It
            // is drawn after all shapes, so it covers them.
            if (vertexImage != null && !imagePainted) {
                paintImage(g2, drawable.getOutline(bounds), vertexImage);
            }
            // No text shape took the title, so it is centred in the bounds and drawn last, on top
            // of everything.
            if (title != null && !titlePainted) {
                TextPainter.paint(g2, title, vertex.getLabelFont(), vertex.getLabelColor(), bounds,
                        Drawable.TextDirection.HORIZONTAL, Drawable.TextHorizontalAlign.CENTER,
                        Drawable.TextVerticalAlign.MIDDLE);
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * @return the vertex's title in the language, or null where it has none
     */
    static String title(MTCompleteVertex vertex, MTLanguage language) {
        if (vertex.getSymbol() == null) {
            return null;
        }
        // Without a language the symbol's default title is used.
        String title = language == null ? vertex.getSymbol().getTitle() : vertex.getSymbol().getTitle(language);
        // An empty title counts as none, so render places nothing for it.
        return title == null || title.isEmpty() ? null : title;
    }

    private static void paintShadow(Graphics2D g, Shape outline) {
        if (outline == null) {
            return;
        }
        // Drawn first on a shifted copy, so the shapes cover the shadow except for a 3-pixel band
        // along the right and bottom.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(SHADOW_OFFSET, SHADOW_OFFSET);
            g2.setColor(SHADOW_COLOR);
            g2.fill(outline);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Paints the shape's border line: a border shape takes the given border colour and stroke
     * where they are set, any shape its own where they are not.
     */
    private static void paintLine(Graphics2D g, Drawable drawable, int index, Shape shape, Rectangle bounds,
            MTColorTransformer transformer, Color borderColor, Stroke borderStroke) {
        boolean border = drawable.isBorder(index);
        // Example: for a border shape with a red border colour and a null border stroke, the line
        // is red with the drawable's own stroke. A non-border shape always uses its own paint and
        // stroke.
        Paint paint = border && borderColor != null ? borderColor
                : paint(drawable, PaintMode.STROKE, index, bounds, transformer);
        Stroke stroke = border && borderStroke != null ? borderStroke : drawable.getStroke(index);
        // Without a paint or a stroke the line is skipped.
        if (paint == null || stroke == null) {
            return;
        }
        g.setPaint(paint);
        g.setStroke(stroke);
        g.draw(shape);
    }

    /**
     * Scales the image into the shape's bounds, clipped to the shape.
     */
    private static void paintImage(Graphics2D g, Shape shape, BufferedImage image) {
        if (image == null || shape == null) {
            return;
        }
        Rectangle2D box = shape.getBounds2D();
        // An empty box is skipped, which also avoids scaling by zero.
        if (box.getWidth() <= 0 || box.getHeight() <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Clipping keeps the image inside the shape, for example within an ellipse.
            g2.clip(shape);
            AffineTransform at = AffineTransform.getTranslateInstance(box.getX(), box.getY());
            // The image is stretched to the box without keeping its aspect ratio, so a 100 x 50
            // image in a 200 x 200 box is scaled by 2 and 4.
            at.scale(box.getWidth() / image.getWidth(), box.getHeight() / image.getHeight());
            g2.drawImage(image, at, null);
        } finally {
            g2.dispose();
        }
    }

    /**
     * @return the drawable's paint of that part of the shape, through the transformer where the
     *         drawable lets it change that paint
     */
    private static Paint paint(Drawable drawable, PaintMode mode, int index, Rectangle bounds,
            MTColorTransformer transformer) {
        Paint paint = drawable.getPaint(mode, index, bounds);
        // The drawable's own paint is returned unchanged when there is no transformer or when the
        // drawable does not allow that paint to change.
        if (paint == null || transformer == null || !drawable.isPaintTransformable(mode, index)) {
            return paint;
        }
        return transform(paint, transformer);
    }

    /**
     * @return the paint with its colours changed by the transformer; a paint that is neither a
     *         colour nor a gradient is kept
     */
    static Paint transform(Paint paint, MTColorTransformer transformer) {
        if (paint instanceof Color) {
            Color color = transformer.transform((Color) paint);
            // A null result from the transformer keeps the original colour, and color below
            // applies the same rule.
            return color != null ? color : paint;
        }
        if (paint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint) paint;
            // Gradients are rebuilt with their geometry, cycle mode, colour space and transform
            // unchanged; only the colours change.
            return new GradientPaint(gp.getPoint1(), color(gp.getColor1(), transformer), gp.getPoint2(),
                    color(gp.getColor2(), transformer), gp.isCyclic());
        }
        if (paint instanceof LinearGradientPaint) {
            LinearGradientPaint lp = (LinearGradientPaint) paint;
            return new LinearGradientPaint(lp.getStartPoint(), lp.getEndPoint(), lp.getFractions(),
                    colors(lp.getColors(), transformer), lp.getCycleMethod(), lp.getColorSpace(), lp.getTransform());
        }
        if (paint instanceof RadialGradientPaint) {
            RadialGradientPaint rp = (RadialGradientPaint) paint;
            return new RadialGradientPaint(rp.getCenterPoint(), rp.getRadius(), rp.getFocusPoint(),
                    rp.getFractions(), colors(rp.getColors(), transformer), rp.getCycleMethod(), rp.getColorSpace(),
                    rp.getTransform());
        }
        return paint;
    }

    private static Color color(Color color, MTColorTransformer transformer) {
        Color transformed = transformer.transform(color);
        return transformed != null ? transformed : color;
    }

    private static Color[] colors(Color[] colors, MTColorTransformer transformer) {
        Color[] result = new Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            result[i] = color(colors[i], transformer);
        }
        return result;
    }

    /**
     * @return the image at the URL, or null where there is none or it can't be read
     */
    private static BufferedImage readImage(URL url) {
        if (url == null) {
            return null;
        }
        // The URL's external form is the key, so URLs that are equal as text share one entry.
        String key = url.toExternalForm();
        // The synchronized map locks on itself, so this block is atomic with the map's own
        // methods. containsKey is needed because a cached null, meaning an image that failed to
        // read, is otherwise indistinguishable from a missing entry.
        synchronized (IMAGES) {
            if (IMAGES.containsKey(key)) {
                return IMAGES.get(key);
            }
        }
        // The read happens outside the lock, so two threads can read the same URL at the same
        // time, and the last put wins.
        BufferedImage image = null;
        try {
            // ImageIO.read returns null when no reader can decode the data, and that null is
            // cached like a failure.
            image = ImageIO.read(url);
        } catch (Exception ex) {
            Logger.getLogger(Graphics2DDrawableRenderer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Failures are cached as well, so a broken URL is not read again until its entry is
        // evicted.
        IMAGES.put(key, image);
        return image;
    }

    /**
     * @return a composite that paints with the given share of the current one's opacity
     */
    static Composite fade(Composite current, float alpha) {
        if (current instanceof AlphaComposite) {
            AlphaComposite ac = (AlphaComposite) current;
            // Example: a current SRC_OVER alpha of 0.8 and alpha 0.5 give 0.4. Any other rule or
            // composite type is replaced by plain SRC_OVER with the given alpha.
            if (ac.getRule() == AlphaComposite.SRC_OVER) {
                return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ac.getAlpha() * alpha);
            }
        }
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    /**
     * @return a solid stroke as wide as the given one, for end marks of dashed lines
     */
    static BasicStroke solid(Stroke stroke) {
        // Strokes other than BasicStroke count as 1 unit wide. The result has butt caps, miter
        // joins and no dash pattern.
        float width = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1f;
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    /**
     * @return the font, or the dialog font where it is null
     */
    static Font font(Font font) {
        // The fallback is Dialog, plain, at size 12.
        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }
}
