/*
 * Opens the superclass's support package dialog and passes it the Activation service if the
 * extension framework is running, so the dialog can also be built before the framework has
 * started.
 */
package se.pelrabex.mt.gui;

import java.awt.Frame;
import java.util.ResourceBundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.support.ErrorReportDialog;

/**
 * The Help menu's support package dialog: the user describes a problem, and the support package
 * (the description with the licence details, the application log and, for a server repository,
 * the server log) is sent to the support or saved to a zip file.
 */
public class SupportDialog extends ErrorReportDialog {

    /**
     * @param owner the frame the dialog belongs to, or null
     * @param modal whether the dialog blocks its owner
     * @param langBundle the texts
     */
    public SupportDialog(Frame owner, boolean modal, ResourceBundle langBundle) {
        super(owner, modal, langBundle, findActivation(), null);
    }

    /**
     * Asks the framework for the service only after it has started; before that, it passes null to
     * the superclass.
     */
    private static Activation findActivation() {
        return ExtensionFramework.isStarted() ? ExtensionFramework.getService(Activation.class) : null;
    }
}
