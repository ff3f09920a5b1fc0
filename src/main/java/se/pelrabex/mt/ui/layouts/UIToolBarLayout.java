/*
 * Borrows the wrapping size calculation of UIBoundedFlowLayout with no bound, so rows wrap at the
 * container's own width. The components themselves are still placed by the inherited FlowLayout
 * code with this layout's alignment.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

/**
 * The layout of a row of tool bars: they flow in rows with the given alignment, wrap to a new row
 * when the container is too narrow, and the preferred height grows with the rows.
 */
public class UIToolBarLayout extends FlowLayout {

    /**
     * @param align the alignment of each row, a {@link FlowLayout} constant (0 is left).
     */
    public UIToolBarLayout(int align) {
        super(align, 0, 0);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        // With no width yet, the wrap width is Integer.MAX_VALUE, so all tool bars count as one
        // row.
        return wrap().wrappedSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension d = wrap().wrappedSize(target, false);
        // The minimum width is not the wrapped width, so the container may shrink and rewrap.
        d.width = 0;
        return d;
    }

    /**
     * A fresh helper on each call, carrying over this layout's current gaps.
     */
    private UIBoundedFlowLayout wrap() {
        UIBoundedFlowLayout layout = new UIBoundedFlowLayout(Integer.MAX_VALUE);
        layout.setHgap(getHgap());
        layout.setVgap(getVgap());
        return layout;
    }
}
