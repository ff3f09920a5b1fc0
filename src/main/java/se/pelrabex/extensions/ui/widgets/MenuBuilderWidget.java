package se.pelrabex.extensions.ui.widgets;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.pelrabex.extensions.ui.ModelingAction;

/**
 * Builds the application's popup menus, so that they look alike wherever they are shown.
 */
public interface MenuBuilderWidget {

    /**
     * Returns a popup menu holding the given items, in order.
     */
    JPopupMenu createPopupMenu(String title, JMenuItem... items);

    /**
     * Returns a popup menu of the given modeling actions: titled groups become submenus (lazy
     * groups load when opened), untitled groups become sections set apart by separators.
     */
    JPopupMenu createPopupMenu(String title, List<ModelingAction> actions);
}
