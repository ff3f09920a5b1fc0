/*
 * Keeps the View menu and stored preferences in step with a navigation bar's panels. Adding a
 * panel first reorders every panel by the positions from getPanelOrder. buildMenu then restores
 * each panel's stored visibility and rebuilds its View menu entry. A visibility change is stored
 * under the panel's ID and rebuilds the menu the same way. Menu items are keyed by panel, so each
 * rebuild removes a panel's old items before it adds a new one.
 */
package galvovan.sidebars;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviBarAdapter;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

/**
 * Listen on the navigation bar for events on changes.
 */
public class NavigationBarListener extends UINaviBarAdapter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private UINaviBar navigationBar;
    private ShellActions shellActions;

    public NavigationBarListener(UINaviBar navi, final ShellActions actions) {
        this.navigationBar = navi;
        navi.addNaviBarListener(this);
        this.shellActions = actions;
        // Hiding or showing the whole bar, not a single panel, stores the showTree preference and
        // sets the TOGGLE_TREE action's selected state so the menu toggle matches the bar.
        navigationBar.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentHidden(ComponentEvent e) {
                ApplicationProperties.setBoolean("showTree", false);
                ShellAction menuAction = shellActions.getAction(DefaultShellActions.ActionID.TOGGLE_TREE);
                menuAction.setSelected(false);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                ApplicationProperties.setBoolean("showTree", true);
                ShellAction menuAction = shellActions.getAction(DefaultShellActions.ActionID.TOGGLE_TREE);
                menuAction.setSelected(true);
            }
        });
    }

    /**
     * Uses neither which panel moved nor where it went. It walks every panel from the last index
     * to the first and drops each panel's menu items. It re-adds a View entry only for NaviWrapper
     * panels the bar currently shows. Unlike buildMenu, it does not reapply stored visibility or
     * use the sorted order.
     */
    public void moved(final UINaviPanel moved, final int from, final int to) {
        for (int i = navigationBar.getNaviPanelCount() - 1; i >= 0; i--) {
            final UINaviPanel panel = navigationBar.getNaviPanel(i);
            shellActions.removeMenuItems(panel);
            if (!(panel instanceof NaviWrapper)) {
                continue;
            }
            if (!navigationBar.isShowing(panel)) {
                continue;
            }
                // The action captures the panel; choosing it makes the main frame show the
                // navigation bar if it is hidden, then activates the panel.
                AbstractAction action = new AbstractAction(panel.getTitle()) {

                public void actionPerformed(final ActionEvent e) {
                    // Show the naviationbar if its not showing.
                    if (!navigationBar.isVisible()) {
                        Application.getMainFrame().setNavigationBarVisible(true);
                    }
                    navigationBar.setActive(panel);
                }
            };
            action.putValue(AbstractAction.SMALL_ICON, panel.getSmallIcon());
            shellActions.addMenuItem(panel, DefaultShellActions.MenuID.VIEW, new JMenuItem(action));
        }
    }

    /**
     * Only NaviWrapper panels have their visibility stored, and it is written out at once; the
     * menu is rebuilt for every panel.
     */
    public void visibilityChanged(final UINaviPanel panel, final boolean isShown) {
        if (panel instanceof NaviWrapper) {
            ApplicationProperties.setBoolean("navigation.bar.visible.prefix." + ((NaviWrapper) panel).getID(), isShown);
            ApplicationProperties.storeProperties();
        }
        buildMenu();
    }

    public void removed(final UINaviPanel panel, int position) {
        shellActions.removeMenuItems(panel);
    }

    /**
     * Panels are moved to their sorted positions before buildMenu runs, so the menu rebuild sees
     * the rearranged bar.
     */
    public void added(final UINaviPanel panel, final int position) {
        reorderPanels();
        buildMenu();
    }

    /**
     * Walks panels in the reverse of getPanelOrder. For each one it reads
     * navigation.bar.visible.prefix.<id>, defaulting to whether the panel is showing now, so a
     * panel with no stored value keeps its state. Panels that are not NaviWrapper all use the id
     * "default" and so share one key.
     */
    private void buildMenu() {
        List<UINaviPanel> panelsInReverse = getPanelOrder();
        Collections.reverse(panelsInReverse);
        for (UINaviPanel panel : panelsInReverse) {
            String id = "default";
            if (panel instanceof NaviWrapper) {
                id = ((NaviWrapper) panel).getID();
            }
            boolean shouldShow = ApplicationProperties.getBoolean("navigation.bar.visible.prefix." + id, navigationBar.isShowing(panel));
            if (shouldShow) {
                navigationBar.show(panel);
            } else {
                navigationBar.hide(panel);
            }
            shellActions.removeMenuItems(panel);
            if (!(panel instanceof NaviWrapper)) {
                continue;
            }
            // Checked after the show or hide above, so a panel hidden by its stored value gets no
            // menu item.
            if (!navigationBar.isShowing(panel)) {
                continue;
            }
            AbstractAction action = new AbstractAction(panel.getTitle()) {

                public void actionPerformed(final ActionEvent e) {
                    // Show the naviationbar if its not showing.
                    if (!navigationBar.isVisible()) {
                        Application.getMainFrame().setNavigationBarVisible(true);
                    }
                    navigationBar.setActive(panel);
                }
            };
            action.putValue(AbstractAction.SMALL_ICON, panel.getSmallIcon());
            shellActions.addMenuItem(panel, DefaultShellActions.MenuID.VIEW, new JMenuItem(action));
        }
    }

    private void reorderPanels() {
        List<UINaviPanel> panels = getPanelOrder();
        for (UINaviPanel p : panels) {
            navigationBar.moveNaviPanel(p, panels.indexOf(p));
        }
    }

    /**
     * Returns a new list of the bar's panels, sorted ascending by position. A NaviWrapper takes
     * navigation.bar.order.prefix.<id> when stored. Otherwise the defaults are: models MAX_VALUE,
     * documents MAX_VALUE - 1, properties MAX_VALUE - 2, other IDs containing sidebar.id MAX_VALUE
     * - 2 - panel count, and any other ID 0. With 5 panels, sidebar.id.layers defaults to
     * MAX_VALUE - 7. It therefore sorts after the ID-0 panels and before properties, documents and
     * models.
     */
    private List<UINaviPanel> getPanelOrder() {
        final Map<UINaviPanel, Integer> panelPositionMap = new HashMap<>();
        List<UINaviPanel> panels = new ArrayList<>();
        for (int i = 0; i < navigationBar.getNaviPanelCount(); i++) {
            panels.add(navigationBar.getNaviPanel(i));
        }
        for (UINaviPanel p : panels) {
            if (p instanceof NaviWrapper) {
                NaviWrapper wrapper = (NaviWrapper) p;
                int pos = 0;
                if (wrapper.getID().equals("sidebar.id.models")) {
                    pos = ApplicationProperties.getInt("navigation.bar.order.prefix." + wrapper.getID(), Integer.MAX_VALUE);
                } else if (wrapper.getID().equals("sidebar.id.documents")) {
                    pos = ApplicationProperties.getInt("navigation.bar.order.prefix." + wrapper.getID(), Integer.MAX_VALUE - 1);
                } else if (wrapper.getID().equals("sidebar.id.properties")) {
                    pos = ApplicationProperties.getInt("navigation.bar.order.prefix." + wrapper.getID(), Integer.MAX_VALUE - 2);
                } else if (wrapper.getID().contains("sidebar.id")) {//The rest of the sidebars must go before the first three above but with an order of their
                    //own.
                    pos = ApplicationProperties.getInt("navigation.bar.order.prefix." + wrapper.getID(), Integer.MAX_VALUE - 2 - panels.size());
                } else {//Other site panels should go first in the navigationbar
                    pos = ApplicationProperties.getInt("navigation.bar.order.prefix." + wrapper.getID(), 0);
                }
                panelPositionMap.put(p, pos);
            }
        }
        Collections.sort(panels, new Comparator<UINaviPanel>() {

            // Non-NaviWrapper panels have no map entry and compare equal to every panel. Equal
            // positions keep their current relative order because Collections.sort is stable.
            @Override
            public int compare(UINaviPanel o1, UINaviPanel o2) {
                Integer a = panelPositionMap.get(o1);
                Integer b = panelPositionMap.get(o2);
                if (a == null || b == null) {
                    return 0;
                } else {
                    return a.compareTo(b);
                }
            }
        });
        return panels;
    }
}
