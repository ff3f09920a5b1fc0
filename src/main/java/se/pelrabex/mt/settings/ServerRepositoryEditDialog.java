/*
 * Presents a form for one Server, filled from it on opening and written back only when OK passes
 * its checks. The confirmed flag decides between the two outcomes: confirm sets it before
 * disposing, and the windowClosed listener calls undoSave only while it is still false. So OK,
 * Cancel and the window's close button each reach the callback once. The server is changed in
 * place, and only by confirm, so a cancel has nothing to restore in it.
 */
package se.pelrabex.mt.settings;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Edits the settings of one repository server: name, description, host, port, SSL, user name
 * and password. OK writes the form into the server and runs the callback, which saves the list;
 * Cancel, or closing the window, leaves the server as it was and asks the callback to undo.
 */
public class ServerRepositoryEditDialog extends UIDialog {

    /**
     * What the dialog tells its opener: {@link #run()} once the server was changed, and
     * {@link #undoSave()} when the edit was cancelled.
     */
    public interface CallbackRunnable extends Runnable {

        /**
         * The edit was cancelled; a server created for it is to be dropped again.
         */
        void undoSave();
    }

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final Server server;
    private final CallbackRunnable callback;
    private final JTextField nameField = new JTextField(24);
    private final JTextArea descriptionArea = new JTextArea(3, 24);
    private final JTextField hostField = new JTextField(24);
    /**
     * Starts at 80 and allows 1 to 65535; a server with no port above 0 keeps the 80.
     */
    private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(80, 1, 65535, 1));
    private final JCheckBox sslBox = new JCheckBox(langBundle.getString("ServerRepositoryEditDialog.ssl"));
    private final JTextField userField = new JTextField(24);
    private final JPasswordField passwordField = new JPasswordField(24);
    /**
     * Set only by confirm, just before dispose, so windowClosed can tell OK from Cancel.
     */
    private boolean confirmed;

    /**
     * @param parent the settings dialog
     * @param modal whether the dialog blocks its owner
     * @param server the server to edit
     * @param isNew whether the server was just created, which names the dialog
     * @param callback told when the edit is confirmed or cancelled
     */
    public ServerRepositoryEditDialog(ApplicationSettingsDialog parent, boolean modal, Server server, boolean isNew,
            CallbackRunnable callback) {
        super(parent, modal);
        this.server = server;
        this.callback = callback;
        setTitle(langBundle.getString(isNew ? "ServerRepositoriesSettingsPanel.createNewServer"
                : "ServerRepositoriesSettingsPanel.editServer"));
        // With dispose on close, the close button fires windowClosed, the same path that Cancel
        // takes.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // The dispose in confirm fires windowClosed too; the flag keeps that from undoing
                // a confirmed edit.
                if (!confirmed) {
                    ServerRepositoryEditDialog.this.callback.undoSave();
                }
            }
        });

        nameField.setText(server.getName());
        descriptionArea.setText(server.getDescription());
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        hostField.setText(server.getHostname());
        if (server.getHttpPort() > 0) {
            portSpinner.setValue(server.getHttpPort());
        }
        // The "#" pattern drops grouping, so port 8080 shows as "8080" and not with a separator.
        portSpinner.setEditor(new JSpinner.NumberEditor(portSpinner, "#"));
        sslBox.setSelected(server.isSsl());
        userField.setText(server.getUsername());
        passwordField.setText(server.getPassword());

        JPanel form = new JPanel(new GridBagLayout());
        int row = 0;
        addRow(form, row++, "ServerRepositoryEditDialog.name", nameField);
        addRow(form, row++, "ServerRepositoryEditDialog.description", new JScrollPane(descriptionArea));
        addRow(form, row++, "ServerRepositoryEditDialog.host", hostField);
        addRow(form, row++, "ServerRepositoryEditDialog.port", portSpinner);
        // With no label key, column 0 stays empty and the check box lines up under the fields.
        addRow(form, row++, null, sslBox);
        addRow(form, row++, "ServerRepositoryEditDialog.username", userField);
        addRow(form, row, "ServerRepositoryEditDialog.password", passwordField);

        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.addActionListener(e -> confirm());
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(form, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter in any field runs confirm through the default button.
        getRootPane().setDefaultButton(ok);
        // Packed after the content is set, so the dialog takes the form's preferred size.
        pack();
    }

    private static void addRow(JPanel form, int row, String labelKey, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.NORTHWEST;
        if (labelKey != null) {
            c.gridx = 0;
            form.add(new JLabel(langBundle.getString(labelKey)), c);
        }
        c.gridx = 1;
        // Only the field column takes extra width; the labels keep their own size.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /**
     * A name and a host are needed; then the form is written into the server, with the port typed
     * into the spinner, or its last valid one when the text is not a port.
     */
    private void confirm() {
        try {
            // Takes text still being typed in the spinner, such as "8443" not yet committed; text
            // that is not a number, such as "abc", throws and is ignored.
            portSpinner.commitEdit();
        } catch (ParseException ex) {
            // the spinner keeps its last valid port
        }
        String name = nameField.getText().trim();
        String host = hostField.getText().trim();
        // Text that is blank after trimming counts as missing; the warning leaves the dialog open
        // and the server untouched.
        if (name.isEmpty() || host.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("ServerRepositoryEditDialog.missing"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        server.setName(name);
        server.setDescription(descriptionArea.getText().trim());
        server.setHostname(host);
        server.setHttpPort((Integer) portSpinner.getValue());
        server.setSsl(sslBox.isSelected());
        server.setUsername(userField.getText().trim());
        // The password is kept as typed, without the trim given to the other text fields.
        server.setPassword(new String(passwordField.getPassword()));
        // The order matters: confirmed is set before dispose so windowClosed skips undoSave, and
        // run comes only after the dialog is gone.
        confirmed = true;
        dispose();
        callback.run();
    }
}
