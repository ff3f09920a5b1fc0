package se.pelrabex.mt.colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;

/**
 * Shows how a symbol or an edge looks with a colour scheme: a symbol's drawable at its default
 * size in the scheme's colour transformer, border colour and stroke for its variant, an edge as a
 * line in the scheme's stroke and colour for its type. A value given in the
 * {@link DecoratedDrawable} overrides the scheme's; the title is written below.
 */
public class ColorTransformerPreview extends JPanel {

    /**
     * Longest edge drawn, in pixels; a narrow panel gets a shorter one.
     */
    private static final int EDGE_LENGTH = 160;
    /**
     * Side of the square the edge's end mark is drawn in.
     */
    private static final int ARROW_SIZE = 16;

    private final MTColorScheme colorScheme;
    /**
     * Null until update is called; while null, only the background is painted.
     */
    private DecoratedDrawable drawable;

    /**
     * @param colorScheme the scheme whose colours are shown
     */
    public ColorTransformerPreview(MTColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        setBackground(Color.WHITE);
        setOpaque(true);
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        setPreferredSize(new Dimension(250, 200));
    }

    /**
     * Shows the drawable, with the scheme as it is now.
     */
    public void update(DecoratedDrawable drawable) {
        this.drawable = drawable;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (drawable == null) {
            return;
        }
        // Works on a copy of the graphics, so the hints, colour, stroke and font set here do not
        // reach other painting; the copy is disposed in finally even if rendering throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle area;
            // The variant alone decides, so a symbol built with a null variant is drawn as an
            // edge.
            if (drawable.variant != null) {
                area = paintSymbol(g2);
            } else {
                area = paintEdge(g2);
            }
            paintTitle(g2, area);
        } finally {
            g2.dispose();
        }
    }

    private Rectangle paintSymbol(Graphics2D g2) {
        // The given size wins over the variant's default; 100 by 60 is used when neither is set.
        Dimension size = drawable.defaultSize != null ? drawable.defaultSize : drawable.variant.getDefaultSize();
        if (size == null) {
            size = new Dimension(100, 60);
        }
        // Shrunk to fit, keeping the proportions, with room left for the title.
        double scale = Math.min(1d, Math.min((getWidth() - 20d) / size.width, (getHeight() - 50d) / size.height));
        // In a 250 by 200 panel, a 100 by 60 symbol gets min(1, 230/100, 150/60) = 1 and keeps its
        // size; in a panel 70 wide it gets 50/100 = 0.5. A symbol is never enlarged, and never
        // drawn smaller than 1 pixel, even when the panel is smaller than its margins.
        int w = Math.max(1, (int) (size.width * scale));
        int h = Math.max(1, (int) (size.height * scale));
        // The symbol is centred and raised 10 pixels to leave room for the title; for the 100 by
        // 60 case above this gives x 75, y 60.
        Rectangle bounds = new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2 - 10, w, h);
        // The drawable's own border colour and stroke override the scheme's for this variant.
        Color borderColor = drawable.color != null ? drawable.color : colorScheme.getBorderColor(drawable.variant);
        BasicStroke borderStroke = drawable.stroke != null ? drawable.stroke : colorScheme.getBorderStroke(drawable.variant);
        if (drawable.drawable != null) {
            // A new renderer and an empty property map are made on every paint; the symbol's
            // colours go through the transformer the scheme holds for its variant.
            findRenderer().render(g2, null, drawable.drawable, bounds, currentLanguage(),
                    colorScheme.getTransformer(drawable.variant), borderColor, borderStroke,
                    new HashMap<String, Object>());
        }
        return bounds;
    }

    private Rectangle paintEdge(Graphics2D g2) {
        // With a panel 250 wide, the length is min(160, 210) = 160, starting at x 45.
        int length = Math.min(EDGE_LENGTH, getWidth() - 40);
        int x = (getWidth() - length) / 2;
        int y = getHeight() / 2 - 10;
        // Own colour first, then the scheme's colour for the edge type, else null; with no edge
        // type the scheme is not asked.
        Color color = drawable.color != null ? drawable.color
                : drawable.edgeType != null ? colorScheme.getStrokeColor(drawable.edgeType) : null;
        BasicStroke stroke = drawable.stroke != null ? drawable.stroke
                : drawable.edgeType != null ? colorScheme.getStroke(drawable.edgeType) : null;
        // The line itself falls back to black and a 1-pixel stroke, but the end mark below is
        // given the colour and stroke as found, possibly null.
        g2.setColor(color != null ? color : Color.BLACK);
        g2.setStroke(stroke != null ? stroke : new BasicStroke(1f));
        // The line stops half a mark short of the end, at the mark's centre, so it runs into the
        // mark rather than past it.
        g2.drawLine(x, y, x + length - ARROW_SIZE / 2, y);
        // The edge's drawable, where there is one, is its end mark.
        Rectangle end = new Rectangle(x + length - ARROW_SIZE, y - ARROW_SIZE / 2, ARROW_SIZE, ARROW_SIZE);
        // For the 160-pixel edge at x 45 and y 90, the end mark is the 16 by 16 square at 189, 82,
        // and the line ends at 197.
        if (drawable.drawable != null) {
            // No colour transformer is passed for an edge's end mark.
            findRenderer().render(g2, null, drawable.drawable, end, currentLanguage(), null, color, stroke,
                    new HashMap<String, Object>());
        }
        // The rectangle the title is placed under covers the line and the height of the end mark.
        return new Rectangle(x, y - ARROW_SIZE / 2, length, ARROW_SIZE);
    }

    private void paintTitle(Graphics2D g2, Rectangle above) {
        // A null or empty title writes nothing.
        if (drawable.title == null || drawable.title.isEmpty()) {
            return;
        }
        g2.setColor(Color.DARK_GRAY);
        g2.setFont(getFont());
        FontMetrics fm = g2.getFontMetrics();
        // Centred on the panel; a title wider than the panel would get a negative x, so it starts
        // 2 pixels in and is cut off on the right.
        int x = (getWidth() - fm.stringWidth(drawable.title)) / 2;
        // The baseline sits 6 pixels plus the font's ascent below the painted area, so the tops of
        // the letters are 6 pixels below it.
        g2.drawString(drawable.title, Math.max(2, x), above.y + above.height + 6 + fm.getAscent());
    }

    private static DrawableRenderer findRenderer() {
        // The service is looked up only when the framework is started; otherwise, or when it has
        // no renderer service, a MissingRendererDrawableRenderer draws instead.
        RendererService service = ExtensionFramework.isStarted()
                ? ExtensionFramework.getService(RendererService.class) : null;
        if (service == null) {
            return new MissingRendererDrawableRenderer();
        }
        return service.createDrawableRenderer(service.getDefaultFlavor());
    }

    private static MTLanguage currentLanguage() {
        // Null when the framework is not started or has no store; the renderer is then given no
        // language.
        return ExtensionFramework.isStarted() && ExtensionFramework.getStore() != null
                ? ExtensionFramework.getStore().getCurrentLanguage() : null;
    }

    /**
     * A drawable with what the preview shows it with: for a symbol its variant, default size,
     * border stroke and colour; for an edge its type, stroke and colour. A null stroke or colour
     * stands for the scheme's.
     */
    public static class DecoratedDrawable {

        /**
         * Can be null: a symbol then draws only its title, and an edge only its line and title.
         */
        private final Drawable drawable;
        private final BasicStroke stroke;
        private final Color color;
        private final SymbolVariant variant;
        private final Dimension defaultSize;
        private final EdgeType edgeType;
        private final String title;

        /**
         * A symbol.
         *
         * @param drawable the symbol's drawable
         * @param borderStroke its border stroke, or null for the scheme's
         * @param borderColor its border colour, or null for the scheme's
         * @param variant its variant
         * @param defaultSize the size it is shown in, or null for the variant's default
         * @param title the text below it
         */
        public DecoratedDrawable(Drawable drawable, BasicStroke borderStroke, Color borderColor,
                SymbolVariant variant, Dimension defaultSize, String title) {
            this.drawable = drawable;
            this.stroke = borderStroke;
            this.color = borderColor;
            this.variant = variant;
            this.defaultSize = defaultSize;
            // A symbol has no edge type, and an edge has no variant or size; paintComponent relies
            // on the variant being null only for edges.
            this.edgeType = null;
            this.title = title;
        }

        /**
         * An edge.
         *
         * @param drawable the edge's drawable, or null
         * @param stroke its stroke, or null for the scheme's
         * @param strokeColor its colour, or null for the scheme's
         * @param edgeType its type
         * @param title the text below it
         */
        public DecoratedDrawable(Drawable drawable, BasicStroke stroke, Color strokeColor, EdgeType edgeType,
                String title) {
            this.drawable = drawable;
            this.stroke = stroke;
            this.color = strokeColor;
            this.variant = null;
            this.defaultSize = null;
            this.edgeType = edgeType;
            this.title = title;
        }
    }
}
