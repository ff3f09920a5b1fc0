/*
 * Wraps a Graphics2D and forwards each overridden Graphics and Graphics2D method to it unchanged,
 * returning its results. The proxy keeps no drawing state of its own. Colour, paint, font, stroke,
 * clip, transform, hints and composite all live in the wrapped object, so a value set through the
 * proxy is what a getter on either object returns. A subclass changes behaviour by overriding
 * single methods and calling instance or super from them.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that hands every call on to another one. Subclasses override the calls they want
 * to change, e.g. to filter paints before they reach the real graphics.
 */
public class UIGraphics2DProxy extends Graphics2D {

    /** The graphics every call is handed to. */
    protected final Graphics2D instance;

    /**
     * The given graphics is used as it is: it isn't copied or checked, so a null argument fails on
     * the first forwarded call.
     */
    public UIGraphics2DProxy(Graphics2D instance) {
        this.instance = instance;
    }

    @Override
    public Graphics create() {
        // The copy is wrapped in this base class, not the subclass, so a subclass's overrides
        // reach copies only if it overrides this method too. The copy has its own state, and
        // changes to it don't reach this proxy.
        return new UIGraphics2DProxy((Graphics2D) instance.create());
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        // Merges the hints into the existing ones, while setRenderingHints replaces them all.
        instance.addRenderingHints(hints);
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        // Fills with the wrapped background colour, the one setBackground sets, not the current
        // colour.
        instance.clearRect(x, y, width, height);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        // Narrows the current clip to its intersection with the rectangle; setClip replaces the
        // clip instead.
        instance.clipRect(x, y, width, height);
    }

    @Override
    public void clip(Shape s) {
        instance.clip(s);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        instance.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public void dispose() {
        // Disposes the wrapped graphics itself, so nothing may draw with it afterwards. Dispose
        // only a proxy whose graphics the caller owns, such as one from create.
        instance.dispose();
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        instance.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        instance.drawGlyphVector(g, x, y);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // Each drawImage variant returns the wrapped result. It is false while the image is still
        // loading, and the observer is then told as more arrives.
        return instance.drawImage(img, xform, obs);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, x, y, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return instance.drawImage(img, x, y, observer);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // Returns nothing: the op filters the image before it is drawn at x, y.
        instance.drawImage(img, op, x, y);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Outlines and fills use the wrapped stroke and colour or paint as they are at the moment
        // of the call.
        instance.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        instance.drawOval(x, y, width, height);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        instance.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        instance.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        // The image's own transform is combined with the wrapped graphics' current one.
        instance.drawRenderableImage(img, xform);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        instance.drawRenderedImage(img, xform);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawString(String str, float x, float y) {
        // Drawn in the wrapped graphics' current font, with y as the baseline.
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(String str, int x, int y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Attributed text carries its own fonts and colours for each run.
        instance.drawString(iterator, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        instance.drawString(iterator, x, y);
    }

    @Override
    public void draw(Shape s) {
        instance.draw(s);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        instance.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        instance.fillOval(x, y, width, height);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        instance.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        instance.fillRect(x, y, width, height);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fill(Shape s) {
        instance.fill(s);
    }

    @Override
    public Color getBackground() {
        // Getters give whatever the wrapped graphics holds, including values set on it directly
        // rather than through the proxy.
        return instance.getBackground();
    }

    @Override
    public Rectangle getClipBounds() {
        // Null when no clip is set.
        return instance.getClipBounds();
    }

    @Override
    public Shape getClip() {
        return instance.getClip();
    }

    @Override
    public Color getColor() {
        return instance.getColor();
    }

    @Override
    public Composite getComposite() {
        return instance.getComposite();
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return instance.getDeviceConfiguration();
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return instance.getFontMetrics(f);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return instance.getFontRenderContext();
    }

    @Override
    public Font getFont() {
        return instance.getFont();
    }

    @Override
    public Paint getPaint() {
        return instance.getPaint();
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return instance.getRenderingHint(hintKey);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return instance.getRenderingHints();
    }

    @Override
    public Stroke getStroke() {
        return instance.getStroke();
    }

    @Override
    public AffineTransform getTransform() {
        return instance.getTransform();
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // The test uses the wrapped graphics' current clip, transform and stroke.
        return instance.hit(rect, s, onStroke);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        // Transform changes compose with the wrapped transform and affect everything drawn
        // afterwards through either object.
        instance.rotate(theta, x, y);
    }

    @Override
    public void rotate(double theta) {
        instance.rotate(theta);
    }

    @Override
    public void scale(double sx, double sy) {
        instance.scale(sx, sy);
    }

    @Override
    public void setBackground(Color color) {
        instance.setBackground(color);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        // Replaces the clip outright, unlike clip and clipRect; a null shape removes it.
        instance.setClip(x, y, width, height);
    }

    @Override
    public void setClip(Shape clip) {
        instance.setClip(clip);
    }

    @Override
    public void setColor(Color c) {
        instance.setColor(c);
    }

    @Override
    public void setComposite(Composite comp) {
        instance.setComposite(comp);
    }

    @Override
    public void setFont(Font font) {
        instance.setFont(font);
    }

    @Override
    public void setPaintMode() {
        // Returns to overwriting pixels after setXORMode.
        instance.setPaintMode();
    }

    @Override
    public void setPaint(Paint paint) {
        instance.setPaint(paint);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        instance.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        instance.setRenderingHints(hints);
    }

    @Override
    public void setStroke(Stroke s) {
        instance.setStroke(s);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        // Replaces the whole transform, including any device scale it held, whereas translate,
        // scale, rotate and shear add to it.
        instance.setTransform(tx);
    }

    @Override
    public void setXORMode(Color c1) {
        // Later drawing XORs pixels between the current colour and c1 until setPaintMode is
        // called.
        instance.setXORMode(c1);
    }

    @Override
    public void shear(double shx, double shy) {
        instance.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx) {
        instance.transform(tx);
    }

    @Override
    public void translate(double tx, double ty) {
        instance.translate(tx, ty);
    }

    @Override
    public void translate(int x, int y) {
        // Both translate variants move the origin of the wrapped graphics; this one keeps
        // whole-pixel offsets.
        instance.translate(x, y);
    }
}
