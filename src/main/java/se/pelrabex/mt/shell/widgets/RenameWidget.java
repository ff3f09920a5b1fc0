/*
 * Asks for a new model title in an input dialog and, once the dialog is disposed with a value,
 * renames the model on a background SwingWorker. The worker expands the header to the full model,
 * refuses when it is revision locked, and otherwise sets the title and saves. Back on the event
 * thread, a refusal shows an information message. An MTRemoteChangeException thrown in the worker
 * shows a detailed error, and any other failure is rethrown unchecked.
 */
package se.pelrabex.mt.shell.widgets;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.ui.dialog.UIInputDialog;

/**
 * Dialog zum Umbenennen eines Modells. Ist das Modell revisionsgesperrt,
 * wird stattdessen eine Meldung angezeigt.
 */
class RenameWidget extends UIInputDialog {

    private ResourceBundle langBundle;
    private MTModelHeader model;

    public RenameWidget(final MTModelHeader model, final ResourceBundle langBundle, final JFrame shellFrame) {
        // The dialog title comes from the bundle and the current model title is the starting text.
        super(shellFrame, langBundle.getString("Rename_Model"), model.getTitle(), false, 255);
        this.langBundle = langBundle;
        this.model = model;
        setLocationRelativeTo(shellFrame);
    }

    @Override
    public void dispose() {
        super.dispose();
        final String value = getValue();
        if (value == null) {
            return;
        }
        SwingWorker<Boolean, Void> renamer = new SwingWorker<Boolean, Void>() {

            @Override
            protected Boolean doInBackground() throws Exception {
                // Expanding and saving run off the event thread. The Boolean result only tells the
                // revision lock apart from success.
                final MTModel expanded = model.expand();
                if (expanded.isRevisionLocked()) {
                    return false;
                }
                expanded.setTitle(value);
                expanded.save();
                return true;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows anything the worker threw, wrapped in ExecutionException, and
                    // its cause decides which branch handles it.
                    boolean result = get();
                    if (!result) {
                        JOptionPane.showMessageDialog(
                                RenameWidget.this,
                                langBundle.getString("RevisionException.messageBody"),
                                langBundle.getString("RevisionException.messageTitle"), JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (ExecutionException ex) {
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        handleException((MTRemoteChangeException) ex.getCause());
                    } else {
                        throw new RuntimeException(ex);
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        renamer.execute();
    }

    /**
     * Change cause OUT_OF_DATE picks the "ood" texts and LOCKED the "locked" texts, each split by
     * model or symbol. The user is shown as "name (full name)". Any other cause gets the default
     * texts without names.
     */
    private void handleException(MTRemoteChangeException ex) {
        // The data object name is the first format argument in each of the four specific cases.
        final String dataName = ex.getDataObjectName();
        final String errorTitle;
        final String errorMessage;
        
        if (ex.getChangeCause() == MTRemoteChangeException.OUT_OF_DATE) {
            if (ex.isModel()) {
                errorTitle = String.format(langBundle.getString("remote.change.exception.title.ood.model"), dataName);
                errorMessage = String.format(
                        langBundle.getString("remote.change.exception.message.ood.model"),
                        dataName,
                        ex.getUserName() + " (" + ex.getUserFullName() + ")");
            } else {
                errorTitle = String.format(langBundle.getString("remote.change.exception.title.ood.symbol"), dataName);
                errorMessage = String.format(
                        langBundle.getString("remote.change.exception.message.ood.symbol"),
                        dataName,
                        ex.getUserName() + " (" + ex.getUserFullName() + ")");
            }
        } else if (ex.getChangeCause() == MTRemoteChangeException.LOCKED) {
            if (ex.isModel()) {
                errorTitle = String.format(langBundle.getString("remote.change.exception.title.locked.model"), dataName);
                errorMessage = String.format(
                        langBundle.getString("remote.change.exception.message.locked.model"),
                        dataName,
                        ex.getUserName() + " (" + ex.getUserFullName() + ")");
            } else {
                errorTitle = String.format(langBundle.getString("remote.change.exception.title.locked.symbol"), dataName);
                errorMessage = String.format(
                        langBundle.getString("remote.change.exception.message.locked.symbol"),
                        dataName,
                        ex.getUserName() + " (" + ex.getUserFullName() + ")");
            }
        } else {
            // The default texts are shown as they stand, without format arguments.
            errorTitle = langBundle.getString("remote.change.exception.title.default");
            errorMessage = langBundle.getString("remote.change.exception.message.default");
        }
        JOptionPane.showMessageDialog(this, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
    }
}
