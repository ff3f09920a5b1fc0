/*
 * Shows the signed-in user's name and two password fields; save checks that the first is not empty
 * and that both match, then sets the password on the store's current user, saves it and closes.
 * Errors are reported in a message box or through ExceptionHandler, leaving the dialog open for
 * another try.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lets a server user who may not manage users change their own password: the new password,
 * typed twice.
 */
public class ChangeMyPasswordEditor extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JPasswordField repeatField = new JPasswordField(20);

    public ChangeMyPasswordEditor(Frame parent, boolean modal, MTStore store) {
        super(parent, modal);
        this.store = store;
        setTitle(langBundle.getString("ChangeMyPasswordEditor.title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        form.add(new JLabel(langBundle.getString("UserPanel.username")), c);
        c.gridx = 1;
        // The name shown is the store's current user, the same user save later changes.
        form.add(new JLabel(store.getCurrentUser().getUserName()), c);
        c.gridx = 0;
        c.gridy = 1;
        form.add(new JLabel(langBundle.getString("UserPanel.password")), c);
        c.gridx = 1;
        form.add(passwordField, c);
        c.gridx = 0;
        c.gridy = 2;
        form.add(new JLabel(langBundle.getString("UserPanel.repeatPassword")), c);
        c.gridx = 1;
        form.add(repeatField, c);
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));

        JButton okButton = new JButton(new AbstractAction(langBundle.getString("UserPanel.save")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        setContentWithButtons(form, okButton, createDisposeButton(langBundle.getString("Cancel")));
        pack();
        setResizable(false);
    }

    private void save() {
        char[] password = passwordField.getPassword();
        char[] repeat = repeatField.getPassword();
        try {
            // Checked first: two empty fields are equal arrays, so the match test alone would
            // accept an empty password.
            if (password.length == 0) {
                showError(langBundle.getString("ChangeMyPasswordEditor.empty"));
                return;
            }
            // Arrays.equals compares lengths and contents, so a repeat with one extra character
            // fails.
            if (!Arrays.equals(password, repeat)) {
                showError(langBundle.getString("ChangeMyPasswordEditor.mismatch"));
                return;
            }
            MTUser me = store.getCurrentUser();
            me.setPassword(password);
            me.save();
            // Disposes only after the save returned; a failure skips this and leaves the dialog
            // open.
            dispose();
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        } finally {
            // The finally block also runs on the early returns above, so both arrays are filled
            // with zero characters on every path.
            Arrays.fill(password, '\0');
            Arrays.fill(repeat, '\0');
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }
}
