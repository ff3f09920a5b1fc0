/*
 * Wraps a UIRunnableIcon. While that icon is running, each paint passes the component being
 * painted to its addTarget. For a cell renderer, the component passed is the one holding the
 * CellRendererPane instead. Painting and size are left to the wrapped icon.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Shows a running icon on a component (a label, a button, a menu, a cell): each component it is
 * painted on is repainted with the animation's frames. In a list, table or tree cell that is the
 * component that owns the cell.
 */
public class UIAnimatedIcon implements Icon {

    private final UIRunnableIcon icon;

    public UIAnimatedIcon(UIRunnableIcon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Component target = c;
        // A renderer component is only stamped; the component that owns the cells repaints.
        if (c != null && c.getParent() instanceof CellRendererPane) {
            // A renderer's parent is the CellRendererPane, and that pane's parent is the list,
            // table or tree that owns the cell.
            target = c.getParent().getParent();
        }
        // A stopped icon paints without adding any target.
        if (icon.isRunning()) {
            icon.addTarget(target);
        }
        // Painting still uses c, the renderer itself, at the place it was given.
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
