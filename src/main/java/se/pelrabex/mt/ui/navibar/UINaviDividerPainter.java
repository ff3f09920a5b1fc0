package se.pelrabex.mt.ui.navibar;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the divider of a {@link UINaviBar} when the bar does not use the look and feel's own.
 */
public interface UINaviDividerPainter {

    /**
     * @param g2 the graphics of the divider
     * @param bounds the divider's area, in its own coordinates
     */
    void paintDivider(Graphics2D g2, Rectangle bounds);
}
