/*
 * Takes a code in a small popup, looks for a model in the server's drafts whose reference id is
 * that code and that is still new, and shows the draft in a ViewDraftPopup. The lookup runs in a
 * SwingWorker. onConfirm waits on a secondary event loop, so the event thread keeps dispatching
 * while the lookup runs, and the draft dialog opens only after the lookup. A failed lookup and a
 * missing draft each end in their own message dialog.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Asks for the code a draft was sent with, fetches that draft from the server's drafts and shows
 * it in a {@link ViewDraftPopup}, where it can be imported. The popup stays open, and
 * {@link #show(Component, int, int, boolean)} returns, only once the draft was dealt with.
 */
public class ImportDraftByCodePopup extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Owner of the message dialogs and the draft dialog; may be null.
     */
    private final Frame parent;
    private final JTextField codeField = new JTextField(16);

    /**
     * @param parent the frame the draft dialog belongs to, or null
     */
    public ImportDraftByCodePopup(Frame parent) {
        super(parent, true, true);
        this.parent = parent;
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        content.add(new JLabel(langBundle.getString("ImportDraftByCodePopup.enterCode")), BorderLayout.NORTH);
        content.add(codeField, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
    }

    /**
     * Shows the popup pointing at (x, y) of the invoker and waits until it is closed, including
     * the draft dialog it opens.
     *
     * @param hideOnFocusLost whether the popup goes when it loses the focus before a code was
     *        given
     */
    public void show(Component invoker, int x, int y, boolean hideOnFocusLost) {
        // Hiding and modality are set before each showing. Application modality blocks input to
        // the application's other windows while the popup is up.
        setHideable(hideOnFocusLost);
        setModalityType(ModalityType.APPLICATION_MODAL);
        show(invoker, x, y);
    }

    @Override
    protected boolean isInputValid() {
        // A code of only whitespace counts as empty, matching the trim in onConfirm.
        return !codeField.getText().trim().isEmpty();
    }

    /**
     * Fetches the draft while the user waits, then shows it; both before the popup's own wait
     * ends, so what the draft dialog imports happens while the popup is open.
     */
    @Override
    protected void onConfirm() {
        final String code = codeField.getText().trim();
        // The secondary loop blocks this method but keeps the event queue running, so windows
        // repaint during the lookup. done calls exit on the event thread when the worker ends.
        final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // One-element arrays carry the result and the failure out of the anonymous worker, whose
        // captured locals must be effectively final. They are read only after loop.enter returns.
        final Draft[] found = new Draft[1];
        final Exception[] failure = new Exception[1];
        new SwingWorker<Draft, Void>() {
            @Override
            protected Draft doInBackground() throws Exception {
                return findDraft(code);
            }

            @Override
            protected void done() {
                try {
                    found[0] = get();
                } catch (InterruptedException | ExecutionException ex) {
                    // The ExecutionException wraps whatever findDraft threw and is kept for
                    // logging below.
                    failure[0] = ex;
                }
                // exit follows both the result and the caught failure, so enter returns once the
                // worker is done.
                loop.exit();
            }
        }.execute();
        loop.enter();
        // A failure is logged and reported, and a null result means there is no new draft with
        // that code. Otherwise the draft is shown.
        if (failure[0] != null) {
            Logger.getLogger(ImportDraftByCodePopup.class.getName()).log(Level.SEVERE, null, failure[0]);
            JOptionPane.showMessageDialog(parent, langBundle.getString("ImportDraftByCodePopup.failed"),
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        } else if (found[0] == null) {
            // The notFound text is a format string filled with the code, and the dialog title
            // reuses the ViewDraftPopup import text.
            JOptionPane.showMessageDialog(parent,
                    String.format(langBundle.getString("ImportDraftByCodePopup.notFound"), code),
                    langBundle.getString("ViewDraftPopup.import"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            ViewDraftPopup view = new ViewDraftPopup(parent, found[0], code);
            view.setLocationRelativeTo(parent);
            view.setVisible(true);
        }
    }

    @Override
    protected void onCancel() {
        // Nothing was fetched.
    }

    @Override
    protected void onHide() {
        // Nothing was fetched.
    }

    /**
     * The draft in the server's drafts repository that carries the code as its id and waits to
     * be imported; null when there is none.
     */
    static Draft findDraft(String code) throws Exception {
        // Opens a connection to the lite repository for the lookup and closes it in finally,
        // whether the lookup returns a draft, returns null or throws.
        MTStore store = ExtensionFramework.getStore();
        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        MTRepository liteRepo = store.getServer().findLiteRepository();
        MTRepositoryConnection conn = connectionFactory.connectToServerRepository(liteRepo);
        conn.open();
        try {
            // The code is matched as a model's reference id in the store's current workspace.
            MTModelHeader header = store.getCurrentWorkspace().findModelByReferenceID(code);
            if (header == null) {
                return null;
            }
            MTCompleteModel model = header.load();
            // Only a model in state NEW is returned. A model in any other workflow state, or one
            // that load returns null for, counts as not found.
            if (model == null || model.getWorkflowState() != WorkflowState.NEW) {
                return null;
            }
            // The draft is built with the store's current language.
            return new Draft(model, store.getCurrentLanguage());
        } finally {
            conn.close();
        }
    }
}
