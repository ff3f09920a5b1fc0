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

    public UIGraphics2DProxy(Graphics2D instance) {
        this.instance = instance;
    }

    @Override
    public Graphics create() {
        return new UIGraphics2DProxy((Graphics2D) instance.create());
    }

    @Override
    public void addRenderingHints(Map<?, ?> a0) {
        instance.addRenderingHints(a0);
    }

    @Override
    public void clearRect(int a0, int a1, int a2, int a3) {
        instance.clearRect(a0, a1, a2, a3);
    }

    @Override
    public void clipRect(int a0, int a1, int a2, int a3) {
        instance.clipRect(a0, a1, a2, a3);
    }

    @Override
    public void clip(Shape a0) {
        instance.clip(a0);
    }

    @Override
    public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
        instance.copyArea(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void dispose() {
        instance.dispose();
    }

    @Override
    public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        instance.drawArc(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void drawGlyphVector(GlyphVector a0, float a1, float a2) {
        instance.drawGlyphVector(a0, a1, a2);
    }

    @Override
    public boolean drawImage(Image a0, AffineTransform a1, ImageObserver a2) {
        return instance.drawImage(a0, a1, a2);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, Color a3, ImageObserver a4) {
        return instance.drawImage(a0, a1, a2, a3, a4);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, Color a5, ImageObserver a6) {
        return instance.drawImage(a0, a1, a2, a3, a4, a5, a6);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Color a9, ImageObserver a10) {
        return instance.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, ImageObserver a9) {
        return instance.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, int a3, int a4, ImageObserver a5) {
        return instance.drawImage(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public boolean drawImage(Image a0, int a1, int a2, ImageObserver a3) {
        return instance.drawImage(a0, a1, a2, a3);
    }

    @Override
    public void drawImage(BufferedImage a0, BufferedImageOp a1, int a2, int a3) {
        instance.drawImage(a0, a1, a2, a3);
    }

    @Override
    public void drawLine(int a0, int a1, int a2, int a3) {
        instance.drawLine(a0, a1, a2, a3);
    }

    @Override
    public void drawOval(int a0, int a1, int a2, int a3) {
        instance.drawOval(a0, a1, a2, a3);
    }

    @Override
    public void drawPolygon(int[] a0, int[] a1, int a2) {
        instance.drawPolygon(a0, a1, a2);
    }

    @Override
    public void drawPolyline(int[] a0, int[] a1, int a2) {
        instance.drawPolyline(a0, a1, a2);
    }

    @Override
    public void drawRenderableImage(RenderableImage a0, AffineTransform a1) {
        instance.drawRenderableImage(a0, a1);
    }

    @Override
    public void drawRenderedImage(RenderedImage a0, AffineTransform a1) {
        instance.drawRenderedImage(a0, a1);
    }

    @Override
    public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        instance.drawRoundRect(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void drawString(String a0, float a1, float a2) {
        instance.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(String a0, int a1, int a2) {
        instance.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(AttributedCharacterIterator a0, float a1, float a2) {
        instance.drawString(a0, a1, a2);
    }

    @Override
    public void drawString(AttributedCharacterIterator a0, int a1, int a2) {
        instance.drawString(a0, a1, a2);
    }

    @Override
    public void draw(Shape a0) {
        instance.draw(a0);
    }

    @Override
    public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
        instance.fillArc(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void fillOval(int a0, int a1, int a2, int a3) {
        instance.fillOval(a0, a1, a2, a3);
    }

    @Override
    public void fillPolygon(int[] a0, int[] a1, int a2) {
        instance.fillPolygon(a0, a1, a2);
    }

    @Override
    public void fillRect(int a0, int a1, int a2, int a3) {
        instance.fillRect(a0, a1, a2, a3);
    }

    @Override
    public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
        instance.fillRoundRect(a0, a1, a2, a3, a4, a5);
    }

    @Override
    public void fill(Shape a0) {
        instance.fill(a0);
    }

    @Override
    public Color getBackground() {
        return instance.getBackground();
    }

    @Override
    public Rectangle getClipBounds() {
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
    public FontMetrics getFontMetrics(Font a0) {
        return instance.getFontMetrics(a0);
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
    public Object getRenderingHint(RenderingHints.Key a0) {
        return instance.getRenderingHint(a0);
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
    public boolean hit(Rectangle a0, Shape a1, boolean a2) {
        return instance.hit(a0, a1, a2);
    }

    @Override
    public void rotate(double a0, double a1, double a2) {
        instance.rotate(a0, a1, a2);
    }

    @Override
    public void rotate(double a0) {
        instance.rotate(a0);
    }

    @Override
    public void scale(double a0, double a1) {
        instance.scale(a0, a1);
    }

    @Override
    public void setBackground(Color a0) {
        instance.setBackground(a0);
    }

    @Override
    public void setClip(int a0, int a1, int a2, int a3) {
        instance.setClip(a0, a1, a2, a3);
    }

    @Override
    public void setClip(Shape a0) {
        instance.setClip(a0);
    }

    @Override
    public void setColor(Color a0) {
        instance.setColor(a0);
    }

    @Override
    public void setComposite(Composite a0) {
        instance.setComposite(a0);
    }

    @Override
    public void setFont(Font a0) {
        instance.setFont(a0);
    }

    @Override
    public void setPaintMode() {
        instance.setPaintMode();
    }

    @Override
    public void setPaint(Paint a0) {
        instance.setPaint(a0);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key a0, Object a1) {
        instance.setRenderingHint(a0, a1);
    }

    @Override
    public void setRenderingHints(Map<?, ?> a0) {
        instance.setRenderingHints(a0);
    }

    @Override
    public void setStroke(Stroke a0) {
        instance.setStroke(a0);
    }

    @Override
    public void setTransform(AffineTransform a0) {
        instance.setTransform(a0);
    }

    @Override
    public void setXORMode(Color a0) {
        instance.setXORMode(a0);
    }

    @Override
    public void shear(double a0, double a1) {
        instance.shear(a0, a1);
    }

    @Override
    public void transform(AffineTransform a0) {
        instance.transform(a0);
    }

    @Override
    public void translate(double a0, double a1) {
        instance.translate(a0, a1);
    }

    @Override
    public void translate(int a0, int a1) {
        instance.translate(a0, a1);
    }
}
