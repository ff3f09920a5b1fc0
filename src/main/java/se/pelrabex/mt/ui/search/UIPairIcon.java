/*
 * Combines two icons into one, placing the second to the right of the first after a fixed gap;
 * both sizes are read anew on each call.
 */
package se.pelrabex.mt.ui.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Two icons side by side with a gap between them, centred on each other's height.
 */
final class UIPairIcon implements Icon {

    private final Icon first;
    private final Icon second;
    private final int gap;

    /**
     * @param gap the pixels between the two icons
     */
    UIPairIcon(Icon first, Icon second, int gap) {
        this.first = first;
        this.second = second;
        this.gap = gap;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int h = getIconHeight();
        // Each icon is moved down by half its height difference from the taller one. With heights
        // 16 and 12, the shorter icon is drawn 2 pixels lower.
        first.paintIcon(c, g, x, y + (h - first.getIconHeight()) / 2);
        second.paintIcon(c, g, x + first.getIconWidth() + gap, y + (h - second.getIconHeight()) / 2);
    }

    @Override
    public int getIconWidth() {
        // Two 16-pixel icons with a gap of 4 give a width of 36, and a gap of 0 puts them edge to
        // edge.
        return first.getIconWidth() + gap + second.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return Math.max(first.getIconHeight(), second.getIconHeight());
    }
}
