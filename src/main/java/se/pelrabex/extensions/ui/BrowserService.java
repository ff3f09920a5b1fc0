package se.pelrabex.extensions.ui;

import java.util.UUID;

import javax.swing.Icon;

/**
 * A browser over the repository's objects, offered in the Tools menu; each service is known by
 * its UUID.
 */
public interface BrowserService {

    /**
     * Returns the UUID the browser's action is registered under.
     */
    UUID getUUID();

    /**
     * Returns the name shown in the menu.
     */
    String getName();

    /**
     * Returns the icon shown in the menu, or null.
     */
    Icon getIcon();

    /**
     * Shows the browser.
     */
    void showBrowser();
}
