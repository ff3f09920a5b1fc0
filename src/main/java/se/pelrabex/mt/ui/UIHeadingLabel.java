/*
 * Styles a bold label with a bottom rule and, while collapsible, adds an arrow icon and hand
 * cursor. A click flips the collapsed flag and sets the visibility of the parent's children that
 * come after this label and before the next UIHeadingLabel. The collapsible and collapsed fields
 * are shared by the click listener, setCollapsed and the arrow icon, which reads collapsed each
 * time it paints. Grouping follows the order of the parent's children, so the heading must be
 * added before the components of its group.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A bold heading over a group of components in a panel. A collapsible heading shows an arrow and,
 * when clicked, hides or shows the components that follow it up to the next heading.
 */
public class UIHeadingLabel extends JLabel {

    /**
     * Starts true, so a new heading reacts to clicks at once.
     */
    private boolean collapsible = true;
    private boolean collapsed = false;

    public UIHeadingLabel() {
        setFont(getFont().deriveFont(Font.BOLD));
        setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                BorderFactory.createEmptyBorder(4, 2, 2, 2)));
        // While not collapsible, clicks are ignored and the group stays as it is.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (collapsible) {
                    setCollapsed(!collapsed);
                }
            }
        });
        // Gives the initial collapsible state its arrow and hand cursor.
        updateDecoration();
    }

    /**
     * Whether a click on the heading hides and shows its group; when turned off, a hidden group
     * is shown again.
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        // Shows a hidden group before clicks are turned off, since no click could bring it back
        // afterwards.
        if (!collapsible && collapsed) {
            setCollapsed(false);
        }
        updateDecoration();
    }

    /**
     * The walk keeps inGroup on from this label until the next heading. With children [H1, a, b,
     * H2, c], collapsing H1 hides only a and b, and components before H1 are untouched. With no
     * parent, only the flag and icon change.
     */
    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        Container parent = getParent();
        if (parent != null) {
            boolean inGroup = false;
            for (Component c : parent.getComponents()) {
                if (c == this) {
                    inGroup = true;
                } else if (c instanceof UIHeadingLabel) {
                    inGroup = false;
                } else if (inGroup) {
                    c.setVisible(!collapsed);
                }
            }
            // Revalidating lets the layout reclaim the space of hidden components or make room for
            // shown ones.
            parent.revalidate();
            parent.repaint();
        }
        updateDecoration();
    }

    private void updateDecoration() {
        setCursor(collapsible ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        // Turning collapsible off removes the icon, so the label text moves to the left edge.
        setIcon(collapsible ? new ArrowIcon() : null);
    }

    /**
     * A small triangle pointing right when the group is hidden and down when it is shown.
     */
    private class ArrowIcon implements Icon {

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Uses the heading's own foreground colour, so the arrow matches the text.
            g.setColor(getForeground());
            // Both triangles fit the 10 by 10 box. Collapsed uses points (2,1), (7,5), (2,9),
            // which point right. Expanded uses (0,2), (9,2), (4,7), which point down.
            if (collapsed) {
                g.fillPolygon(new int[]{x + 2, x + 7, x + 2}, new int[]{y + 1, y + 5, y + 9}, 3);
            } else {
                g.fillPolygon(new int[]{x, x + 9, x + 4}, new int[]{y + 2, y + 2, y + 7}, 3);
            }
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }
    }
}
