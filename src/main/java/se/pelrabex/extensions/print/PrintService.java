package se.pelrabex.extensions.print;

import java.awt.Frame;

/**
 * Prints the current model to PDF through a print dialog.
 */
public interface PrintService {

    /**
     * @param owner the owner of the dialog
     */
    void showPrintDialog(Frame owner);
}
