package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * A module's contribution to the Help menu.
 */
public interface HelpActionProvider {

    /**
     * Returns the menu items added to the Help menu, in order; an empty list for none.
     */
    List<JMenuItem> getHelpItems();
}
