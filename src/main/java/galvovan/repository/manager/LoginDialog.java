/*
 * Builds a login dialog with a user-name field and a password field, with the user name prefilled
 * from the server. Login sets a flag and hides the dialog. Cancel, and closing the window, only
 * hide it, so isOK stays false. showLogin ties these together. It blocks while the modal dialog
 * shows, reads the fields once it is hidden, and returns a new Server made from the given one
 * carrying the entered credentials.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for the user name and password to log in to a repository server with.
 */
public class LoginDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JTextField usernameField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    /**
     * False until Login is pressed; Cancel and closing the window both leave it false.
     */
    private boolean ok;

    public LoginDialog(Frame parent, boolean modal, Server server) {
        super(parent, modal);
        setTitle(String.format(langBundle.getString("LoginDialog.title"), server.getName()));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // A null user name leaves the field empty, so the focus goes to it.
        if (server.getUsername() != null) {
            usernameField.setText(server.getUsername());
        }

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        // Labels go in column 0 at their natural size; fill and weightx are set only before the
        // fields are added, so only column 1 stretches.
        c.gridx = 0;
        c.gridy = 0;
        fields.add(new JLabel(langBundle.getString("User_name:")), c);
        c.gridy = 1;
        fields.add(new JLabel(langBundle.getString("LoginDialog.password")), c);
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        fields.add(usernameField, c);
        c.gridy = 1;
        fields.add(passwordField, c);
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));

        JButton okButton = new JButton(new AbstractAction(langBundle.getString("galvovan.repository.viewer.menu.login")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ok = true;
                // Hiding instead of disposing returns control to the blocked setVisible in
                // showLogin, which still reads the fields.
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in either field presses Login.
        getRootPane().setDefaultButton(okButton);
        pack();
        setResizable(false);

        // The field still empty gets the focus once the dialog shows.
        SwingUtilities.invokeLater(() -> {
            if (usernameField.getText().isEmpty()) {
                usernameField.requestFocusInWindow();
            } else {
                passwordField.requestFocusInWindow();
            }
        });
    }

    /**
     * @return true if the user chose to log in
     */
    public boolean isOK() {
        return ok;
    }

    public String getUsername() {
        // Surrounding spaces are trimmed from the user name; the password is passed on exactly as
        // typed.
        return usernameField.getText().trim();
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /**
     * Shows the dialog for a server and waits for the user.
     *
     * @param parent the frame to show it over
     * @param server the server to log in to
     * @return a copy of the server with the entered user name and password, or null if the user
     *         cancelled
     */
    public static Server showLogin(Frame parent, Server server) {
        LoginDialog dialog = new LoginDialog(parent, true, server);
        dialog.setLocationRelativeTo(parent);
        // The dialog is always made modal here, so this blocks until a button or the window's
        // close hides it.
        dialog.setVisible(true);
        // The fields keep their text after disposal, so the reads below still see what was
        // entered.
        dialog.dispose();
        if (!dialog.isOK()) {
            return null;
        }
        Server result = new Server(server);
        result.setUsername(dialog.getUsername());
        // A new char array comes from the field and is turned into the String the Server takes.
        result.setPassword(new String(dialog.getPassword()));
        return result;
    }
}
