/*
 * Wraps a DocumentManager dialog so that closing it reports the selected documents to a
 * ChooserCallback. The constructor only builds the manager. wrapp must be called to attach the
 * close listener, and it returns the manager itself for the caller to place and show.
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.dataobject.common.externallink.gui.DocumentManager;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;

public class DocumentManagerChooserWrapper {

    private DocumentManager manager;
    private ChooserCallback<MTDocumentHeader> callback;

    DocumentManagerChooserWrapper(JFrame parent, boolean isModal, ChooserCallback callback) {
        manager = new DocumentManager(parent, isModal, true);
        this.callback = callback;
    }

    void setLocationRelativeTo(Component c) {
        manager.setLocationRelativeTo(c);
    }

    void toFront() {
        manager.toFront();
    }

    /**
     * Each call adds one more listener, and each listener calls done with the manager's selection
     * once when the dialog closes.
     */
    JDialog wrapp() {
        manager.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                callback.done(manager.getSelectedDocs());
            }
        });
        return manager;
    }
}
