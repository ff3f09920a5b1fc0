package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A panel of the main window's navigation bar (models, documents, lists, layers, ...), registered
 * as a service by the module that provides it.
 */
public interface Sidebar {

    /**
     * Returns the title shown in the navigation bar; it also identifies the sidebar.
     */
    String getTitle();

    /**
     * Returns the large (24 pixel) icon.
     */
    Icon getIcon();

    /**
     * Returns the small (16 pixel) icon.
     */
    Icon getSmallIcon();

    /**
     * Returns the component shown in the navigation bar.
     */
    JComponent getContent();

    /**
     * Returns the sidebar's settings, or null when it has none.
     */
    SidebarSettings getSettings();

    /**
     * Releases what the sidebar holds once it is removed.
     */
    void dispose();
}
