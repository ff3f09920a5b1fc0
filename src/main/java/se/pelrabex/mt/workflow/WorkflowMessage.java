/*
 * Shows one revision log entry as a speech bubble containing its message text. Below the bubble, a
 * strip shows the author's full name with a user icon and the entry's time.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.mt.tools.URLS;

public class WorkflowMessage extends JPanel {

    /**
     * A border that outlines the panel as a bubble with a downward tail near its left side.
     */
    private static class SpeechBubbleBorder implements Border {

        private final Insets insets;
        private final Color color;

        public SpeechBubbleBorder(Color color) {
            // The bottom inset of 10 keeps the content clear of the 9-pixel tail drawn below the
            // body.
            insets = new Insets(1, 1, 10, 1);
            this.color = color;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(color);
            // The body's bottom edge sits BOTTOM pixels above the last row, and the tail's tip
            // reaches the last row.
            final int BOTTOM = 9;
            Point p1 = new Point(x, y);
            Point p2 = new Point((x + width) - 1, y);
            Point p3 = new Point((x + width) - 1, ((y + height) - 1) - BOTTOM);
            Point p7 = new Point(x, ((y + height) - 1) - BOTTOM);
            // The tail's tip sits at 10% of the component's width, and its base spans 10 pixels on
            // each side of the tip. For example, with x 0 and width 200, the tip is at 20 and the
            // base runs from 10 to 30.
            int pointX = (int) ((c.getWidth() * 0.1));
            Point p5 = new Point(x + pointX, (y + height) - 1);
            Point p4 = new Point(p5.x + 10, ((y + height) - 1) - BOTTOM);
            Point p6 = new Point(p5.x - 10, ((y + height) - 1) - BOTTOM);
            // The path runs clockwise from the top-left corner, down the right side, along the
            // bottom through the tail, and back up the left side.
            GeneralPath path = new GeneralPath();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p4.x, p4.y);
            path.lineTo(p5.x, p5.y);
            path.lineTo(p6.x, p6.y);
            path.lineTo(p7.x, p7.y);
            path.lineTo(p1.x, p1.y);
            g2.setColor(color);
            g2.draw(path);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            // Not opaque, so the parent's background shows through outside the outline.
            return false;
        }
    }

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public WorkflowMessage(MTRevisionLogEntry prevEntry) {
        JPanel bubble = new JPanel();
        bubble.setLayout(new BorderLayout());
        bubble.setBorder(new SpeechBubbleBorder(new Color(200, 200, 200)));
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // Takes the default label font at 12 points, so the text area matches the labels around
        // it.
        text.setFont(new JLabel().getFont().deriveFont(12f));
        String msg = prevEntry.getMessage();
        // A null, empty or whitespace-only message is replaced by a localized placeholder shown in
        // grey.
        if (msg != null && !msg.trim().isEmpty()) {
            text.setText(msg);
        } else {
            text.setText(langBundle.getString("WorkflowMessage.noMessage"));
            text.setForeground(new Color(200, 200, 200));
        }
        bubble.add(text, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        add(bubble, BorderLayout.CENTER);
        JPanel strip = new JPanel();
        strip.setLayout(new FlowLayout(FlowLayout.LEFT));
        strip.add(Box.createHorizontalStrut(10));
        JLabel userLabel = new JLabel(prevEntry.getUser().getFullName(),
            new ImageIcon(URLS.createURL("icon:o16/user.png")), SwingConstants.CENTER);
        userLabel.setFont(userLabel.getFont().deriveFont(Font.BOLD, 15f));
        strip.add(userLabel);
        // The timestamp is shown to the minute, in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JLabel dateLabel = new JLabel(df.format(prevEntry.getTimestamp()));
        // The date uses the same bold 15-point font as the user label, but in grey.
        dateLabel.setFont(userLabel.getFont().deriveFont(Font.BOLD, 15f));
        dateLabel.setForeground(new Color(200, 200, 200));
        strip.add(dateLabel);
        add(strip, BorderLayout.SOUTH);
    }
}
