/*
 * Lays out and draws text inside a rectangle. paint moves the origin to the box, turning it for
 * vertical text, and asks lines for the wrapped lines measured in the chosen font. It then places
 * the block of lines up and down the box and each line across it. All drawing happens on a copy of
 * the graphics, so the caller's state is left as it was.
 */
package se.pelrabex.mt.renderer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable.TextDirection;
import se.pelrabex.extensions.drawable.Drawable.TextHorizontalAlign;
import se.pelrabex.extensions.drawable.Drawable.TextVerticalAlign;

/**
 * Writes a text into a box: broken into lines at its line breaks and between words where a line
 * gets wider than the box (inside a word where a word alone is), each line aligned across the box
 * and the lines together up and down it; a vertical text runs from bottom to top.
 */
final class TextPainter {

    private TextPainter() {
    }

    /**
     * @param g where to write
     * @param text the text
     * @param font its font, or null for the dialog font
     * @param paint its paint
     * @param box the box to write in
     * @param direction how the text runs, or null for horizontally
     * @param horizontal where the lines lie across the box, or null for the centre
     * @param vertical where the lines lie up and down the box, or null for the middle
     */
    static void paint(Graphics2D g, String text, Font font, Paint paint, Rectangle2D box, TextDirection direction,
            TextHorizontalAlign horizontal, TextVerticalAlign vertical) {
        if (text == null || text.isEmpty() || box == null) {
            return;
        }
        // The copy takes the font, paint and transform changes below; it is disposed in finally,
        // so nothing leaks into the caller's graphics even when drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setFont(Graphics2DDrawableRenderer.font(font));
            g2.setPaint(paint);
            double width = box.getWidth();
            double height = box.getHeight();
            if (direction == TextDirection.VERTICAL) {
                // Turned a quarter to the left about the box's bottom left corner: the text's
                // width runs up the box.
                g2.translate(box.getX(), box.getMaxY());
                g2.rotate(-Math.PI / 2);
                // After the turn, x runs up the box, so the box's height becomes the width lines
                // wrap to, and its width the height they stack in.
                width = box.getHeight();
                height = box.getWidth();
            } else {
                g2.translate(box.getX(), box.getY());
            }
            FontMetrics fm = g2.getFontMetrics();
            List<String> lines = lines(text, fm, width);
            int lineHeight = fm.getHeight();
            // For example, two lines of height 16 make a block 32 high; in a box 50 high the
            // middle alignment gives y = (50 - 32) / 2 = 9. A block taller than the box gives a
            // negative y and spills past both edges alike.
            double blockHeight = (double) lineHeight * lines.size();
            double y;
            if (vertical == TextVerticalAlign.TOP) {
                y = 0;
            } else if (vertical == TextVerticalAlign.BOTTOM) {
                y = height - blockHeight;
            } else {
                y = (height - blockHeight) / 2;
            }
            for (String line : lines) {
                int lineWidth = fm.stringWidth(line);
                double x;
                if (horizontal == TextHorizontalAlign.LEFT) {
                    x = 0;
                } else if (horizontal == TextHorizontalAlign.RIGHT) {
                    // A line wider than the box, possible only for a single character too wide to
                    // fit, gives a negative x and sticks out on the left.
                    x = width - lineWidth;
                } else {
                    x = (width - lineWidth) / 2;
                }
                // drawString takes the baseline, so the ascent is added to the top of the line's
                // slot.
                g2.drawString(line, (float) x, (float) (y + fm.getAscent()));
                y += lineHeight;
            }
        } finally {
            g2.dispose();
        }
    }

    /**
     * @return the text's lines, none wider than the width where a single character fits
     */
    static List<String> lines(String text, FontMetrics fm, double width) {
        List<String> lines = new ArrayList<>();
        // The limit -1 keeps trailing empty pieces, so "a\n" gives two lines, the second empty,
        // and blank lines keep their vertical space.
        for (String paragraph : text.split("\r\n|\r|\n", -1)) {
            StringBuilder line = new StringBuilder();
            // Trimming first keeps split from giving an empty first word for leading blanks; an
            // empty paragraph still splits into one empty word, skipped below.
            for (String word : paragraph.trim().split("\\s+")) {
                if (word.isEmpty()) {
                    continue;
                }
                // Words are rejoined with a single space, so runs of whitespace inside a paragraph
                // collapse.
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (fm.stringWidth(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word wider than the box is broken where it gets too wide.
                String rest = word;
                // The length guard keeps a single character that alone is wider than the box as a
                // piece of its own instead of looping forever. Because end starts at 1, every
                // piece holds at least one character, so rest always gets shorter.
                while (fm.stringWidth(rest) > width && rest.length() > 1) {
                    int end = 1;
                    while (end < rest.length() && fm.stringWidth(rest.substring(0, end + 1)) <= width) {
                        end++;
                    }
                    lines.add(rest.substring(0, end));
                    rest = rest.substring(end);
                }
                // The last piece of a broken word, or a word that fits alone, starts the new line,
                // and the following words may join it.
                line.append(rest);
            }
            // Every paragraph adds at least one line, an empty one when it held no words.
            lines.add(line.toString());
        }
        return lines;
    }
}
