package se.pelrabex.extensions.importservice;

import java.awt.Frame;

/**
 * An import of content into the repository offered in the File &gt; Import menu, each service one
 * entry.
 */
public interface ImportService {

    /**
     * @return the menu entry's text
     */
    String getTitle();

    /**
     * @return a new configuration for one import
     */
    ImportConfig createConfig();

    /**
     * Shows the dialog that completes the configuration and runs the import.
     * @param owner the owner of the dialog
     * @param config the configuration made by {@link #createConfig()}
     */
    void showImportDialog(Frame owner, ImportConfig config);
}
