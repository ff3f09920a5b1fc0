/*
 * Dialog that lists the models and symbols affected by a revision operation, asks for a log
 * message when the operation holds its locks, and then runs the operation in a background
 * SwingWorker. Both constructors share init, which colours the ticker, sets localized texts, picks
 * the title from the operation type, chooses the log or lock-failure card and fills the list.
 * Pressing OK disables both buttons, animates the ticker on the OK button and starts
 * OperationWorker with the log text. When the worker succeeds it sets ok and disposes the dialog,
 * so callers read isOk() after the dialog closes.
 */
package galvovan.revision.gui;

import galvovan.language.Babel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class RevisionOperationDialog extends JDialog {

    /**
     * Static, so the language bundle is fetched once when the class loads.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private MTRevisionOperation op;
    /**
     * Busy indicator of three bars in a 16x16 area, shown on the OK button while the operation
     * runs.
     */
    private UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(16,16),3);
    /**
     * Becomes true only after performOperation completes without an exception; cancelling or
     * closing the window leaves it false.
     */
    private boolean ok = false;
    /**
     * Prompt text placed in the log area; getLogText compares against it.
     */
    private String defaultLogText;

    /** Creates new form RevisionOperationDialog */
    public RevisionOperationDialog(Frame parent, boolean modal, MTRevisionOperation op) {
        super(parent, modal);
        init(op);
    }

    public RevisionOperationDialog(JDialog parent, boolean modal, MTRevisionOperation op) {
        super(parent, modal);
        init(op);
    }

    private void init(MTRevisionOperation op) {
        this.op = op;
        Color fill = new Color(147,159,30);
        Color fill2 = new Color(57,73,0);
        Color border = new Color(80,80,80);
        // Colours bars 0, 1 and 2 with interpolation factors 1.0, 0.9 and 0.8 between the two fill
        // colours.
        for (int i=0; i<3; i++) {
            Color col = ticker.interpolate(fill, fill2, 1.0f - (0.1f * i));
            ticker.setPaint(col, border, i);
        }

        // Must run before the lines below, which set texts on the components it creates.
        initComponents();
        btnCancel.setText(langBundle.getString("Cancel"));
        btnOk.setText(langBundle.getString("Ok"));
        lblLocksFailed.setText(langBundle.getString("RevisionOperationDialog.locksFailed"));
        lblLogMessage.setText(langBundle.getString("Revision_log"));
        // The assignment inside the argument keeps the prompt so getLogText can tell an untouched
        // log from a typed one.
        taLog.setText(defaultLogText = langBundle.getString("Enter_a_message_for_the_revision_log"));

        // Set the labels based on type of operation
        switch (op.getOperationType()) {
            case LOCK_REVISION :
                setTitle(langBundle.getString("RevisionOperationDialog.lockRevisions"));
                lblAffectedObjects.setText(langBundle.getString("RevisionOperationDialog.lockRevisionsDesc"));
                break;
            case CHANGE_REVISION :
                setTitle(langBundle.getString("RevisionOperationDialog.changeRevisions"));
                lblAffectedObjects.setText(langBundle.getString("RevisionOperationDialog.changeRevisionsDesc"));
                break;
            case CREATE_REVISION :
                setTitle(langBundle.getString("RevisionOperationDialog.newRevisions"));
                lblAffectedObjects.setText(langBundle.getString("RevisionOperationDialog.newRevisionsDesc"));
                break;
            case REVERT_TO_REVISION :
                setTitle(langBundle.getString("RevisionOperationDialog.revertToRevision"));
                lblAffectedObjects.setText(langBundle.getString("RevisionOperationDialog.revertToRevisionDesc"));
                break;
            // Other operation types keep the placeholder label and no title.
            default:
        }

        CardLayout cl = (CardLayout)pnlBottom.getLayout();
        // OK is enabled only when the operation holds its locks; otherwise the failure card is
        // shown and OK stays disabled from initComponents, leaving only Cancel.
        if (op.hasLocks()) {
            cl.show(pnlBottom, "logCard");
            btnOk.setEnabled(true);

            // Deferred onto the event queue so it runs after init returns; selecting the prompt
            // lets the first keystroke replace it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    taLog.selectAll();
                    taLog.requestFocusInWindow();
                }
            });

            // if there are no models or symbols, disable the log text area
            if (op.getModels().isEmpty() && op.getSymbols().isEmpty()) {
                // OK stays enabled; the untouched prompt then makes getLogText return an empty
                // string.
                taLog.setEnabled(false);
                taLog.setEditable(false);
            }
        } else {
            cl.show(pnlBottom, "lockFailCard");
        }

        // Fill the list with models and symbols
        DefaultListModel listModel = new DefaultListModel();
        // Models are listed before symbols, each in the operation's order.
        for (MTModel model : op.getModels()) {
            listModel.addElement(model);
        }
        for (MTSymbol symbol : op.getSymbols()) {
            listModel.addElement(symbol);
        }
        lstObjects.setModel(listModel);
        lstObjects.setCellRenderer(new DefaultListCellRenderer() {
            // The super call supplies selection colours and focus border; models and symbols then
            // get their title and a 16-pixel icon, and other values keep the default text.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof MTModel) {
                    setText(((MTModel)value).getTitle());
                    setIcon(new _DrawableIcon(((MTModel) value).getType(), 16));
                } else if (value instanceof MTSymbol) {
                    setText(((MTSymbol)value).getTitle());
                    setIcon(new _DrawableIcon(((MTSymbol) value).getVariant(), 16));
                }

                return this;
            }
        });
    }

    /**
     * Returns an empty string when the user left the prompt unchanged, otherwise the text exactly
     * as typed.
     */
    private String getLogText() {
        String txt = taLog.getText();
        return defaultLogText.equals(txt)?"":txt;
    }

    public boolean isOk() {
        return this.ok;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        btnCancel = new JButton();
        btnOk = new JButton();
        jSeparator1 = new JSeparator();
        lblAffectedObjects = new JLabel();
        jScrollPane1 = new JScrollPane();
        lstObjects = new JList();
        pnlBottom = new JPanel();
        pnlLog = new JPanel();
        lblLogMessage = new JLabel();
        jScrollPane2 = new JScrollPane();
        taLog = new JTextArea();
        pnlLockFail = new JPanel();
        lblLocksFailed = new JLabel();

        // Closing the window disposes the dialog without running the operation, so ok stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder text, replaced in init with the localized string.
        btnCancel.setText("Cancel"); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok"); // NOI18N
        // Disabled until init has checked the operation's locks.
        btnOk.setEnabled(false);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        lblAffectedObjects.setText("-"); // NOI18N

        // Placeholder items, replaced in init by the operation's models and symbols.
        lstObjects.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(lstObjects);

        // Switches between the log card and the lock-failure card; init shows one of them by name.
        pnlBottom.setLayout(new CardLayout());

        lblLogMessage.setText("Log message:"); // NOI18N

        taLog.setColumns(20);
        taLog.setRows(5);
        jScrollPane2.setViewportView(taLog);

        GroupLayout pnlLogLayout = new GroupLayout(pnlLog);
        pnlLog.setLayout(pnlLogLayout);
        pnlLogLayout.setHorizontalGroup(
            pnlLogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlLogLayout.createSequentialGroup()
                .addComponent(lblLogMessage)
                .addContainerGap(440, Short.MAX_VALUE))
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
        );
        pnlLogLayout.setVerticalGroup(
            pnlLogLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlLogLayout.createSequentialGroup()
                .addComponent(lblLogMessage)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE))
        );

        // The card names must match the names init passes to CardLayout.show.
        pnlBottom.add(pnlLog, "logCard");

        lblLocksFailed.setForeground(Color.red);
        lblLocksFailed.setHorizontalAlignment(SwingConstants.CENTER);
        lblLocksFailed.setText("Locks failed!"); // NOI18N

        GroupLayout pnlLockFailLayout = new GroupLayout(pnlLockFail);
        pnlLockFail.setLayout(pnlLockFailLayout);
        pnlLockFailLayout.setHorizontalGroup(
            pnlLockFailLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlLockFailLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLocksFailed, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlLockFailLayout.setVerticalGroup(
            pnlLockFailLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlLockFailLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLocksFailed, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addContainerGap())
        );

        pnlBottom.add(pnlLockFail, "lockFailCard");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                    .addComponent(pnlBottom, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE))
                    .addComponent(lblAffectedObjects, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Keeps OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblAffectedObjects)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlBottom, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Disposes without running the operation; ok remains false.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * OK is disabled first so a second click cannot start another worker.
     */
    private void btnOkActionPerformed(ActionEvent evt) {
        btnOk.setEnabled(false);
        // The ticker is given the OK button, and set as both the normal and the disabled icon
        // because the button stays disabled while it runs.
        ticker.start(new Component[]{btnOk});
        btnOk.setIcon(new UIAnimatedIcon(ticker));
        btnOk.setDisabledIcon(new UIAnimatedIcon(ticker));
        btnCancel.setEnabled(false);
        // The log text is read here on the event thread and handed to the worker, so the
        // background thread never touches taLog.
        new OperationWorker(getLogText()).execute();
    }

    private JButton btnCancel;
    private JButton btnOk;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSeparator jSeparator1;
    private JLabel lblAffectedObjects;
    private JLabel lblLocksFailed;
    private JLabel lblLogMessage;
    private JList lstObjects;
    private JPanel pnlBottom;
    private JPanel pnlLockFail;
    private JPanel pnlLog;
    private JTextArea taLog;

    /**
     * Runs performOperation off the event thread so the dialog keeps repainting the ticker.
     */
    private class OperationWorker extends SwingWorker<Void,Void> {

        private String logMessage;

        public OperationWorker(String logMessage) {
            this.logMessage = logMessage;
        }

        /**
         * Runs on a worker thread; an exception thrown here is stored and rethrown by get() in
         * done().
         */
        protected Void doInBackground() throws Exception {
            op.performOperation(logMessage);
            return null;
        }

        /**
         * Runs on the event thread once the operation ends. get() rethrows any failure wrapped in
         * an ExecutionException; on success ok is set and the dialog disposed.
         */
        protected void done() {
            try {
                get();
                ok = true;
                dispose();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                // Runs on success and failure alike, stopping the ticker, clearing the icons and
                // re-enabling OK.
                ticker.stop();
                btnOk.setIcon(null);
                btnOk.setDisabledIcon(null);
                btnOk.setEnabled(true);
            }
        }

    }

}
