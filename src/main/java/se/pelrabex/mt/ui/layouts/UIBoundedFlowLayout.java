/*
 * Overrides only the size calculations of FlowLayout; placing the components is left to the
 * inherited code. Both the preferred and the minimum size come from wrappedSize, which simulates
 * the row wrapping at getWrapWidth using either preferred or minimum component sizes.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned flow layout that prefers rows no wider than a bound: its preferred size is that
 * of the components wrapped at the bound (or at the container's width when that is smaller), so
 * a container sized by it grows in height rather than in width.
 */
public class UIBoundedFlowLayout extends FlowLayout {

    private final int maxWidth;

    /**
     * @param maxWidth the widest a row may be, in pixels.
     */
    public UIBoundedFlowLayout(int maxWidth) {
        super(FlowLayout.LEFT);
        this.maxWidth = maxWidth;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return wrappedSize(target, false);
    }

    /**
     * @return the width rows wrap at, for the given container.
     */
    protected int getWrapWidth(Container target) {
        int width = target.getWidth();
        // Before the container has a width, the bound alone is used; a 300-pixel container with a
        // 500 bound wraps at 300.
        return width > 0 ? Math.min(width, maxWidth) : maxWidth;
    }

    /**
     * The size of the components laid out in rows that wrap at {@link #getWrapWidth(Container)}.
     */
    Dimension wrappedSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            // FlowLayout leaves one hgap at each end of a row, so the same margins are taken off
            // here and added back at the end.
            int available = getWrapWidth(target) - insets.left - insets.right - hgap * 2;
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A row breaks only if it already holds a component, so a component wider than the
                // space sits alone and may make the result wider than the bound. Example: space
                // 100, hgap 5 and widths 40, 40, 30 give a first row of 85 and put the 30 on a
                // second row.
                if (rowWidth > 0 && rowWidth + hgap + d.width > available) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + insets.left + insets.right + hgap * 2,
                    height + insets.top + insets.bottom + vgap * 2);
        }
    }
}
