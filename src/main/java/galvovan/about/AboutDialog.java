/*
 * Builds a fixed panel of one-line facts: the version with an optional logo, the build, the Java
 * runtime, the operating system and the licensee. The values come from Application and from system
 * properties. The labels are stacked in one column, the dialog is sized to fit them, and its size
 * cannot then be changed.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Tells which version and build of the program runs, on which Java, and to whom it is licensed.
 */
public class AboutDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(langBundle.getString("About"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JLabel title = new JLabel(String.format(langBundle.getString("AboutDialog.version"),
                Application.getVersionName()));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        // The logo is optional; if the resource is missing, the title shows text only.
        java.net.URL logo = AboutDialog.class.getResource("/images/logo_5.png");
        if (logo != null) {
            title.setIcon(new ImageIcon(logo));
        }

        // Zero rows and one column make GridLayout add one row per label, with 4 pixels between
        // rows.
        JPanel facts = new JPanel(new GridLayout(0, 1, 0, 4));
        facts.add(title);
        facts.add(new JLabel(String.format(langBundle.getString("AboutDialog.build"),
                Application.getClientBuild())));
        facts.add(new JLabel(String.format(langBundle.getString("AboutDialog.java"),
                System.getProperty("java.version"), System.getProperty("java.vendor"))));
        facts.add(new JLabel(String.format(langBundle.getString("AboutDialog.os"),
                System.getProperty("os.name"), System.getProperty("os.version"),
                System.getProperty("os.arch"))));
        facts.add(new JLabel(licensedTo(Application.getActivation())));
        facts.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

        setContentWithButtons(facts, createDisposeButton(langBundle.getString("Close")));
        // pack sizes the dialog to its labels, so it must come after every row has been added.
        // Locking the size afterwards keeps that fitted size.
        pack();
        setResizable(false);
    }

    /**
     * The licensee line; a demo licence, or none found, reads as such.
     */
    static String licensedTo(Activation activation) {
        // A missing activation reads the same as a demo licence, so no getter is ever called on
        // null.
        if (activation == null || activation.isDemoLicense()) {
            return langBundle.getString("AboutDialog.demoLicense");
        }
        // The first format argument is the first and last name joined by a space; the second is
        // the company.
        return String.format(langBundle.getString("AboutDialog.licensedTo"),
                activation.getFirstName() + " " + activation.getLastName(),
                activation.getCompany());
    }
}
