/*
 * A palette button that paints its own segment. It turns off the look and feel's fill, border and
 * focus painting. It then fills a rounded rectangle, squared off on the sides that meet a
 * neighbour, in a colour chosen from the pressed state, the action's selected value and the hover
 * state. The superclass paints the icon on top afterwards. Mouse enter and exit events set the
 * hover state, which is copied to the linked button so the two segments light up together.
 * Drop-down types get narrow side insets and are not widened to a square.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button of a tool palette, one segment of a row of joined buttons: its type says where it sits
 * in the row (0 first, 1 in between, 2 last, 4 alone), or that it is the narrow drop-down part of
 * the button before it (3 in between, 5 last). It shows its action's icon only, and a button and
 * its linked drop-down part light up together.
 */
public class UIToolButton extends JButton {

    /**
     * Diameter of the rounded corners, in pixels.
     */
    private static final int ARC = 8;
    private static final Color EDGE = new Color(150, 150, 150);
    private static final Color FILL = new Color(248, 248, 248);
    private static final Color HOVER = new Color(225, 235, 248);
    private static final Color SELECTED = new Color(200, 218, 240);

    private final int buttonType;
    /**
     * The link goes one way. For both segments to light up together, each one must be linked to
     * the other.
     */
    private UIToolButton linkedButton;
    private boolean hover;

    /**
     * @param buttonType where the button sits in its row, see the class description.
     * @param action the action the button runs and shows.
     */
    public UIToolButton(int buttonType, Action action) {
        super(action);
        this.buttonType = buttonType;
        setHideActionText(true);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        // Drop-down segments keep 1 pixel on each side, other segments 4. Top and bottom are 3
        // pixels for all of them.
        setBorder(BorderFactory.createEmptyBorder(3, isDropDown() ? 1 : 4, 3, isDropDown() ? 1 : 4));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                setHover(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setHover(false);
            }
        });
    }

    /**
     * Links this button with another one, its drop-down part or the button it belongs to; the
     * two light up together.
     */
    public void setLinkedButton(UIToolButton linkedButton) {
        this.linkedButton = linkedButton;
    }

    private void setHover(boolean hover) {
        this.hover = hover;
        repaint();
        // The linked button's field is written directly, not through its setHover, so the change
        // does not bounce back. The inequality check skips a repaint when that button already
        // matches.
        if (linkedButton != null && linkedButton.hover != hover) {
            linkedButton.hover = hover;
            linkedButton.repaint();
        }
    }

    private boolean isDropDown() {
        return buttonType == 3 || buttonType == 5;
    }

    private boolean isRoundLeft() {
        return buttonType == 0 || buttonType == 4;
    }

    private boolean isRoundRight() {
        return buttonType == 2 || buttonType == 4 || buttonType == 5;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        Icon icon = getIcon();
        Insets in = getInsets();
        // Without an icon, 16 is used as the icon height. For example, a 16 pixel icon with insets
        // of 3 and 3 gives at least 22.
        int h = (icon != null ? icon.getIconHeight() : 16) + in.top + in.bottom;
        d.height = Math.max(d.height, h);
        if (!isDropDown()) {
            // Button segments are at least as wide as they are high, so a 22 pixel high button is
            // at least 22 wide. Drop-down parts keep their narrow width.
            d.width = Math.max(d.width, d.height);
        }
        return d;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing goes to a copy of the Graphics, so the antialiasing hint does not reach the
        // superclass's painting.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One pixel less than the size keeps the outline stroke inside the component.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        // The segment is a rectangle rounded only on the row's outer ends.
        Area shape = new Area(new RoundRectangle2D.Float(0, 0, w, h, ARC, ARC));
        if (!isRoundLeft()) {
            // A rectangle over the left half covers the rounded corners on that side. Type 1
            // covers both halves and becomes a plain rectangle, while type 4 keeps all four
            // corners round.
            shape.add(new Area(new Rectangle2D.Float(0, 0, w / 2f, h)));
        }
        if (!isRoundRight()) {
            shape.add(new Area(new Rectangle2D.Float(w / 2f, 0, w / 2f, h)));
        }
        // A missing action, or a SELECTED_KEY value that is not Boolean.TRUE, counts as not
        // selected.
        boolean selected = Boolean.TRUE.equals(getAction() != null ? getAction().getValue(Action.SELECTED_KEY) : null);
        // Pressed or selected wins over hover, and hover shows only on an enabled button.
        Color fill = getModel().isPressed() || selected ? SELECTED : hover && isEnabled() ? HOVER : FILL;
        g2.setColor(fill);
        g2.fill(shape);
        g2.setColor(EDGE);
        Shape outline = shape;
        g2.draw(outline);
        g2.dispose();
        // Called last, so the icon lands on top of the segment. The content area fill is off, so
        // the superclass paints no background over it.
        super.paintComponent(g);
    }
}
