/*
 * Draws a row of equal-width bars whose heights follow a triangle wave over an eight-frame cycle,
 * offset bar by bar so the peak travels along the row. The inherited timer calls nextFrame on each
 * tick, and nextFrame only advances the frame counter. paintIcon reads that counter and isRunning
 * to work out each bar's height, and paints each bar in the colours set through setPaint.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A loading indicator of vertical bars side by side, the bars rising and falling one after
 * another while it runs. Each bar has its own fill and outline.
 */
public class UIBarsLoadIcon extends UIRunnableIcon {

    private static final int STEPS = 8;

    private final Dimension size;
    private final int numBars;
    private final Color[] fills;
    private final Color[] borders;
    private int frame = 0;

    /**
     * @param size the size of the icon.
     * @param numBars how many bars it shows.
     */
    public UIBarsLoadIcon(Dimension size, int numBars) {
        // 80 ms between frames, so one full eight-frame cycle takes 640 ms.
        super(80);
        this.size = new Dimension(size);
        // At least one bar, so the divisions in paintIcon never divide by zero.
        this.numBars = Math.max(1, numBars);
        this.fills = new Color[this.numBars];
        this.borders = new Color[this.numBars];
        for (int i = 0; i < this.numBars; i++) {
            fills[i] = new Color(120, 140, 170);
            borders[i] = new Color(80, 80, 80);
        }
    }

    /**
     * @return how many bars the icon shows.
     */
    public int getNumBars() {
        return numBars;
    }

    /**
     * Sets the fill and the outline colour of one bar.
     */
    public void setPaint(Color fill, Color border, int index) {
        // index must lie in 0 to getNumBars() - 1, otherwise the array store throws.
        fills[index] = fill;
        borders[index] = border;
    }

    /**
     * Mixes two colours: a weight of 1 gives the first, 0 the second.
     */
    public Color interpolate(Color c1, Color c2, float weight) {
        // Weights outside 0..1 are clamped. Example: c1 (200, 0, 0), c2 (0, 0, 100) and weight
        // 0.25 give red 50 and blue 75.
        float w = Math.max(0f, Math.min(1f, weight));
        int r = Math.round(c1.getRed() * w + c2.getRed() * (1 - w));
        int g = Math.round(c1.getGreen() * w + c2.getGreen() * (1 - w));
        int b = Math.round(c1.getBlue() * w + c2.getBlue() * (1 - w));
        int a = Math.round(c1.getAlpha() * w + c2.getAlpha() * (1 - w));
        return new Color(r, g, b, a);
    }

    @Override
    protected void nextFrame() {
        frame = (frame + 1) % STEPS;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Example: 40 pixels wide with 4 bars gives a gap of max(1, 40 / 16) = 2 and a bar width
        // of (40 - 6) / 4 = 8.
        int gap = Math.max(1, size.width / (numBars * 4));
        int barWidth = Math.max(1, (size.width - gap * (numBars - 1)) / numBars);
        for (int i = 0; i < numBars; i++) {
            // Each bar is a step behind the one before it; its height goes up and down with the
            // frame, between a third of the icon and all of it.
            int phase = (frame + STEPS - (i * 2) % STEPS) % STEPS;
            // Bars are two frames apart. With frame 3, bar 1 has phase (3 + 8 - 2) % 8 = 1 and tri
            // 1, so its share is 0.35 + 0.65 * 1 / 4 = 0.5125. tri runs from 0 to 4, so the share
            // runs from 0.35 to 1. A stopped icon draws every bar at 0.6.
            int tri = phase <= STEPS / 2 ? phase : STEPS - phase;
            float share = isRunning() ? 0.35f + 0.65f * tri / (STEPS / 2f) : 0.6f;
            int h = Math.max(2, Math.round((size.height - 1) * share));
            int bx = x + i * (barWidth + gap);
            int by = y + (size.height - 1 - h) / 2;
            g2.setColor(fills[i]);
            g2.fillRect(bx, by, barWidth - 1, h);
            g2.setColor(borders[i]);
            g2.drawRect(bx, by, barWidth - 1, h);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
