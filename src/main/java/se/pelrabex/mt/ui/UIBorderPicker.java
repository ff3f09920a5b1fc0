/*
 * Builds a fixed array of dashed strokes, and a list renderer that draws whatever stroke a cell
 * holds. The renderer is one panel reused for every cell. getListCellRendererComponent stores the
 * stroke and the colours, and paintComponent then draws one line with a widened copy of that
 * stroke.
 */
package se.pelrabex.mt.ui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * The border line styles offered for symbols and edges (solid, dashed, dotted, dash-dotted) and
 * the renderer that shows them as lines in a list or combo box.
 */
public final class UIBorderPicker {

    private UIBorderPicker() {
    }

    /**
     * The predefined line styles as strokes of width 1 with round caps and joins, solid first.
     */
    public static BasicStroke[] createPredefinedStrokesList() {
        // A null dash array gives a solid line. Each other row alternates drawn and blank lengths,
        // e.g. {6, 4} is 6 units on and 4 off. The row order is the order shown in a list.
        float[][] dashes = {
            null,
            {6f, 4f},
            {1f, 3f},
            {8f, 3f, 1f, 3f},
            {12f, 6f}
        };
        BasicStroke[] strokes = new BasicStroke[dashes.length];
        for (int i = 0; i < dashes.length; i++) {
            strokes[i] = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, dashes[i], 0f);
        }
        return strokes;
    }

    /**
     * Shows a stroke as a horizontal line drawn with it, two pixels wide so the dash shows.
     */
    public static class StrokeRenderer extends JPanel implements ListCellRenderer<Object> {

        private BasicStroke stroke;

        public StrokeRenderer() {
            setPreferredSize(new Dimension(80, 18));
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // A value that isn't a stroke leaves the cell blank but still coloured.
            stroke = value instanceof BasicStroke ? (BasicStroke) value : null;
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setEnabled(list.isEnabled());
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (stroke == null) {
                return;
            }
            // Draws on a copy, so the hint, colour and stroke set here don't carry over to later
            // cells; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getForeground());
            float[] dash = stroke.getDashArray();
            if (dash != null) {
                // The dashes are doubled along with the width, so {6, 4} becomes {12, 8}. The
                // result goes into a new array, and the list's own stroke is left as it was.
                float[] wide = new float[dash.length];
                for (int i = 0; i < dash.length; i++) {
                    wide[i] = dash[i] * 2f;
                }
                dash = wide;
            }
            g2.setStroke(new BasicStroke(2f, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), dash, 0f));
            int y = getHeight() / 2;
            // Inset 6 pixels from each side, at half the cell's height.
            g2.drawLine(6, y, getWidth() - 6, y);
            g2.dispose();
        }
    }
}
