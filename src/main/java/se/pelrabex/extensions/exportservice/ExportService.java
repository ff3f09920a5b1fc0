package se.pelrabex.extensions.exportservice;

import java.awt.Frame;

/**
 * An export of repository content offered in the File &gt; Export menu, each service one entry.
 */
public interface ExportService {

    /**
     * @return the menu entry's text
     */
    String getTitle();

    /**
     * @return a new configuration for one export
     */
    ExportConfig createConfig();

    /**
     * Shows the dialog that completes the configuration and runs the export.
     * @param owner the owner of the dialog
     * @param config the configuration made by {@link #createConfig()}
     */
    void showExportDialog(Frame owner, ExportConfig config);
}
