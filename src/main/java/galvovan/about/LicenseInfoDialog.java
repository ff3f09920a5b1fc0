/*
 * Builds a grid of label/value rows from Application.getActivation. A demo licence, or no
 * activation at all, gives the licence type plus the model and symbol limits when an activation
 * exists. A full licence gives the licensee's details, key, version and dates. addRow places each
 * pair below the ones before it, so the rows appear in the order they are added.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the licence as the {@link Activation} service tells it: the licensee, the key, when it was
 * activated and when it expires, or, for a demo licence, the limits the demo sets. It only shows;
 * the licence is not changed here.
 */
public class LicenseInfoDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Holds only label pairs, two components per row; addRow relies on this to find the next free
     * row.
     */
    private final JPanel facts = new JPanel(new GridBagLayout());

    public LicenseInfoDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(langBundle.getString("License_key"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        Activation activation = Application.getActivation();
        if (activation == null || activation.isDemoLicense()) {
            addRow(langBundle.getString("LicenseInfoDialog.license"),
                    langBundle.getString("LicenseInfoDialog.demo"));
            if (activation != null) {
                // The limits are shown only when a demo activation exists; with none there is
                // nothing to read them from.
                addRow(langBundle.getString("LicenseInfoDialog.modelLimit"),
                        Integer.toString(activation.getModelLimits()));
                addRow(langBundle.getString("LicenseInfoDialog.symbolLimit"),
                        Integer.toString(activation.getSymbolLimits()));
            }
        } else {
            addRow(langBundle.getString("LicenseInfoDialog.name"),
                    activation.getFirstName() + " " + activation.getLastName());
            addRow(langBundle.getString("LicenseInfoDialog.username"), activation.getUsername());
            addRow(langBundle.getString("LicenseInfoDialog.company"), activation.getCompany());
            addRow(langBundle.getString("LicenseInfoDialog.department"), activation.getDepartment());
            addRow(langBundle.getString("LicenseInfoDialog.country"), activation.getCountry());
            addRow(langBundle.getString("LicenseInfoDialog.email"), activation.getEmail());
            addRow(langBundle.getString("LicenseInfoDialog.phone"), activation.getPhone());
            addRow(langBundle.getString("LicenseInfoDialog.key"), activation.getLicenseKey());
            addRow(langBundle.getString("LicenseInfoDialog.reference"), activation.getReference());
            addRow(langBundle.getString("LicenseInfoDialog.version"), activation.getVersion());
            addRow(langBundle.getString("LicenseInfoDialog.activated"), date(activation.getActivated()));
            addRow(langBundle.getString("LicenseInfoDialog.expires"), activation.getExpires() == null
                    ? langBundle.getString("LicenseInfoDialog.never") : date(activation.getExpires()));
        }
        facts.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));

        setContentWithButtons(facts, createDisposeButton(langBundle.getString("Close")));
        pack();
    }

    private void addRow(String label, String value) {
        // Each row adds exactly two labels, so half the component count is the next free row. For
        // example, after three rows there are 6 components, and the next row is row 3.
        int row = facts.getComponentCount() / 2;
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        // The 12-pixel right inset separates the label from its value. Giving weightx to the value
        // column alone hands it all the extra width, so labels stay at their natural width.
        c.insets = new Insets(2, 0, 2, 12);
        c.gridx = 0;
        facts.add(new JLabel(label), c);
        c.gridx = 1;
        c.insets = new Insets(2, 0, 2, 0);
        c.weightx = 1;
        // A null value shows as an empty cell rather than the text "null".
        facts.add(new JLabel(value == null ? "" : value), c);
    }

    private static String date(Date date) {
        // Formats in the medium style of the default locale; a null date gives an empty string.
        // Expiry is checked for null before this is called, so a missing expiry reads as "never"
        // rather than empty.
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }
}
