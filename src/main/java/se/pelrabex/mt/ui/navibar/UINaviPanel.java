/*
 * Describes what a navigation bar needs from each panel it holds: a title, a large and a small
 * icon for its buttons and menu entries, and the component shown while the panel is active.
 */
package se.pelrabex.mt.ui.navibar;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A panel that a {@link UINaviBar} holds: a titled content with a large icon for its button in
 * the bar and a small one for the bar's bottom row and menus.
 */
public interface UINaviPanel {

    String getTitle();

    /**
     * @return the icon of the panel's large button
     */
    Icon getIcon();

    /**
     * @return the icon of the panel's small button and menu items
     */
    Icon getSmallIcon();

    /**
     * @return what the bar shows while the panel is active
     */
    JComponent getContent();
}
