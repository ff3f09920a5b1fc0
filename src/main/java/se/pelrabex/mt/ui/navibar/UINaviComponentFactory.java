package se.pelrabex.mt.ui.navibar;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * Makes the parts of a {@link UINaviBar}, so that a factory sets the bar's look: its divider, the
 * panels' large and small buttons, the button panels, the split pane and the option menus.
 */
public interface UINaviComponentFactory {

    /**
     * Sets the bar's divider painter and divider size.
     */
    void initializeDividerPainter(UINaviBar navi);

    /**
     * @return a large button for a panel, in the list under the divider
     */
    AbstractButton createTopButton(UINaviBar bar, String title, Icon icon);

    /**
     * @return a small button for a panel, in the bottom row
     */
    AbstractButton createBottomButton(UINaviBar bar, String title, Icon icon);

    /**
     * @return a menu item for a panel that has no room for a button
     */
    JMenuItem createMenuItem(UINaviBar bar, String title, Icon icon);

    /**
     * @return the panel of the bottom row
     */
    JPanel createBottomPanel(UINaviBar bar);

    /**
     * @return the panel that holds the large buttons
     */
    JPanel createTopPanel(UINaviBar bar);

    /**
     * @return the button in the bottom row that opens the option menu
     */
    AbstractButton createOptionsMenuButton(UINaviBar bar);

    /**
     * Called once per bar; may add entries to the bar through {@link UINaviBar#addMenu}.
     *
     * @return the option menu
     */
    JPopupMenu createOptionMenu(UINaviBar bar);

    /**
     * @return the split pane between the active content and the large buttons
     */
    JSplitPane createSplitPane(UINaviBar bar);

    /**
     * @return the menu in which the user shows and hides panels
     */
    JMenu createHideMenu(UINaviBar bar);
}
