/*
 * Acts on a document handed over by DocumentEditorFactory. In the open case it opens the
 * document's target; otherwise it shows a modal DocumentDialog. The header from the support is
 * first expanded to the full document, and both paths take the store from ExtensionFramework.
 */
package se.pelrabex.mt.documents;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;

/**
 * Opens a document, or edits it in a {@link DocumentDialog} over the window that is active.
 */
public class DocumentEditor implements Editor {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // The support must come from DocumentEditorFactory.getSupport; any other kind fails this
        // cast.
        DocumentEditorFactory.DocumentEditSupport edit = (DocumentEditorFactory.DocumentEditSupport) support;
        MTStore store = ExtensionFramework.getStore();
        MTDocument document = edit.getDocument().expand();
        if (edit.isOpen()) {
            open(store, document);
            return;
        }
        // The dialog's owner is the active window when that is a dialog or a frame, and null
        // otherwise. With a null owner, setLocationRelativeTo centres the dialog on the screen.
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        DocumentDialog dialog = owner instanceof Dialog ? new DocumentDialog((Dialog) owner, store, document)
                : new DocumentDialog(owner instanceof Frame ? (Frame) owner : null, store, document);
        dialog.setLocationRelativeTo(owner);
        // DocumentDialog is modal, so this call returns only once the dialog is closed.
        dialog.setVisible(true);
    }

    /**
     * Opens the target of a document in the current language, its variables (document roots)
     * replaced: a file in the desktop's program for it, any other link in the browser.
     */
    private static void open(MTStore store, MTDocument document) {
        // Variables are replaced in the target of the store's current language before the target
        // is parsed as a URI.
        String href = store.getCurrentRepository().createVariableSubstitution()
                .substituteVariables(document.getContent(store.getCurrentLanguage()));
        try {
            URI uri = new URI(href);
            // For example, "file:/docs/plan.pdf" goes to Desktop.open as a File, while an http or
            // mailto link goes to browse.
            if ("file".equals(uri.getScheme())) {
                Desktop.getDesktop().open(new File(uri));
            } else {
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception ex) {
            Logger.getLogger(DocumentEditor.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, langBundle.getString("Could_not_open_file_in_default_program"),
                    langBundle.getString("No_default_program_found"), JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
