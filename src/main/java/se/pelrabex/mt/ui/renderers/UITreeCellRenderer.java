/*
 * Sets up the default tree cell label with an empty border of one pixel above, below and on the
 * left, and three pixels on the right.
 */
package se.pelrabex.mt.ui.renderers;

import javax.swing.BorderFactory;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The application's tree cell renderer: the default tree label with a little room around the
 * text, the base of the trees' own renderers.
 */
public class UITreeCellRenderer extends DefaultTreeCellRenderer {

    public UITreeCellRenderer() {
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 3));
    }
}
