/*
 * Paints the normal label, then an etched horizontal line at half the height, from after the icon
 * and text to the right inset.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A separator with a label: the text in bold, followed by a line that runs to the right edge.
 */
public class UILabeledSeparator extends JLabel {

    private static final int GAP = 6;

    public UILabeledSeparator() {
        setFont(getFont().deriveFont(java.awt.Font.BOLD));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets in = getInsets();
        // The gap is counted only when there is text. For example, with a left inset of 0, no icon
        // and "Files" measuring 30 pixels, the line starts at x = 36.
        int textWidth = getText() == null || getText().isEmpty() ? 0
                : g.getFontMetrics(getFont()).stringWidth(getText()) + GAP;
        int iconWidth = getIcon() != null ? getIcon().getIconWidth() + getIconTextGap() : 0;
        int x = in.left + iconWidth + textWidth;
        int y = getHeight() / 2;
        // When the label is too narrow for any line, only the text is drawn.
        if (x < getWidth() - in.right) {
            Color shadow = UIManager.getColor("Separator.foreground");
            g.setColor(shadow != null ? shadow : Color.GRAY);
            // Draws a shadow line, then a highlight one pixel below it, in the look and feel's
            // separator colours or gray and white when those are missing.
            g.drawLine(x, y, getWidth() - in.right - 1, y);
            Color highlight = UIManager.getColor("Separator.background");
            g.setColor(highlight != null ? highlight : Color.WHITE);
            g.drawLine(x, y + 1, getWidth() - in.right - 1, y + 1);
        }
    }
}
