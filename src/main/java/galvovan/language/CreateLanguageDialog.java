/*
 * Builds a form with rows for name, flag locale, hyphenation with its dictionary, and the language
 * to copy from. Both show methods set the title and fields, then block in setVisible for a modal
 * dialog. OK calls confirm(), which checks the answers in order: a name, a name no other language
 * has, a dictionary if hyphenating, and a source for a new language. Only when all pass does it
 * set result to OK and dispose the dialog. The getters then read the answers straight from the
 * fields.
 */
package galvovan.language;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for the properties of a repository language: its name, its locale (the flag it shows),
 * whether its texts are hyphenated and with which dictionary, and, for a new language, the
 * language whose texts it starts with. Callers read the answers after {@link #showDialog()} or
 * {@link #showDialogForEditing(MTLanguage)} returned {@link JOptionPane#OK_OPTION}.
 */
public class CreateLanguageDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final List<MTLanguage> languages;
    private final JTextField nameField = new JTextField(25);
    private final JComboBox<MTLocale> localeCombo = new JComboBox<>(MTLocale.values());
    private final JCheckBox hyphenationBox = new JCheckBox();
    private final JTextField dictionaryField = new JTextField(15);
    private final JComboBox<MTLanguage> copyFromCombo;
    private final JLabel copyFromLabel;
    /**
     * Null when creating. When editing, it holds the edited language, which the name check skips.
     */
    private MTLanguage edited;
    /**
     * Stays CANCEL_OPTION when the dialog is closed or cancelled; only a passing confirm() changes
     * it.
     */
    private int result = JOptionPane.CANCEL_OPTION;

    /**
     * @param languages the repository's languages: the ones a new language can copy its texts
     *                  from, and whose names a name must differ from
     */
    public CreateLanguageDialog(Dialog parent, boolean modal, List<MTLanguage> languages) {
        super(parent, modal);
        this.languages = languages;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        localeCombo.setRenderer(new FlagListCellRenderer());
        // While hyphenation is off, the dictionary follows the chosen locale. Once the box is
        // ticked, whatever the user typed is kept on a locale change.
        localeCombo.addActionListener(e -> {
            if (!hyphenationBox.isSelected()) {
                dictionaryField.setText(defaultDictionary());
            }
        });
        // A non-empty array makes the combo select its first language. The loop then moves the
        // selection to the default language, and the last one wins if several are marked as
        // default.
        copyFromCombo = new JComboBox<>(languages.toArray(new MTLanguage[0]));
        copyFromCombo.setRenderer(new LanguageListCellRenderer());
        for (MTLanguage language : languages) {
            if (language.isDefaultLanguage()) {
                copyFromCombo.setSelectedItem(language);
            }
        }
        hyphenationBox.setText(langBundle.getString("CreateLanguageDialog.hyphenate"));
        hyphenationBox.addActionListener(e -> dictionaryField.setEnabled(hyphenationBox.isSelected()));
        // Starts disabled and filled from the combo's initial locale, matching the unticked box.
        dictionaryField.setEnabled(false);
        dictionaryField.setText(defaultDictionary());

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        addRow(form, c, 0, new JLabel(langBundle.getString("CreateLanguageDialog.name")), nameField);
        addRow(form, c, 1, new JLabel(langBundle.getString("CreateLanguageDialog.flag")), localeCombo);
        addRow(form, c, 2, hyphenationBox, dictionaryField);
        copyFromLabel = new JLabel(langBundle.getString("CreateLanguageDialog.copyFrom"));
        addRow(form, c, 3, copyFromLabel, copyFromCombo);
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));

        JButton okButton = new JButton(new AbstractAction(langBundle.getString("OK")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        });
        setContentWithButtons(form, okButton, createDisposeButton(langBundle.getString("Cancel")));
    }

    /**
     * Reuses one constraints object for every row by resetting gridy, gridx and weightx each time,
     * which works because add copies the constraints. The label column gets no extra width and the
     * field column takes it all.
     */
    private static void addRow(JPanel form, GridBagConstraints c, int row, java.awt.Component label,
            java.awt.Component field) {
        c.gridy = row;
        c.gridx = 0;
        c.weightx = 0;
        form.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
    }

    /**
     * Asks for a new language.
     *
     * @return {@link JOptionPane#OK_OPTION} if the user confirmed, otherwise
     *         {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialog() {
        setTitle(langBundle.getString("Create_new_language..."));
        // Cleared, so a dialog reused after editing checks the new name against every language.
        edited = null;
        pack();
        // For a modal dialog this blocks until confirm() or cancel closes it, so result is final
        // when returned.
        setVisible(true);
        return result;
    }

    /**
     * Asks for changes to a language; the language to copy from is not asked for.
     *
     * @return {@link JOptionPane#OK_OPTION} if the user confirmed, otherwise
     *         {@link JOptionPane#CANCEL_OPTION}
     */
    public int showDialogForEditing(MTLanguage language) {
        setTitle(langBundle.getString("Edit_language"));
        edited = language;
        nameField.setText(language.getTitle());
        localeCombo.setSelectedItem(language.getLocale());
        String dictionary = language.getHyphenationDictionary();
        // A language counts as hyphenated exactly when it has a dictionary. Without one, the field
        // shows the locale's default name.
        hyphenationBox.setSelected(dictionary != null);
        dictionaryField.setEnabled(dictionary != null);
        dictionaryField.setText(dictionary != null ? dictionary : defaultDictionary());
        // The copy-from row is hidden, and confirm() does not require it while edited is set.
        copyFromLabel.setVisible(false);
        copyFromCombo.setVisible(false);
        pack();
        setVisible(true);
        return result;
    }

    public String getLanguageName() {
        // Trimmed, so a name of only spaces is empty and confirm() rejects it.
        return nameField.getText().trim();
    }

    public MTLocale getLanguageLocale() {
        return (MTLocale) localeCombo.getSelectedItem();
    }

    public boolean isHyphenated() {
        return hyphenationBox.isSelected();
    }

    /**
     * @return the name of the hyphenation dictionary, e.g. "en_GB"
     */
    public String getHyphenationDictionary() {
        return dictionaryField.getText().trim();
    }

    /**
     * @return the language whose texts the new language starts with
     */
    public MTLanguage getCopyFromLanguage() {
        return (MTLanguage) copyFromCombo.getSelectedItem();
    }

    /**
     * The dictionary named after the chosen locale, as dictionaries are named.
     */
    private String defaultDictionary() {
        MTLocale locale = getLanguageLocale();
        // Joins the language and country codes, e.g. en and GB give "en_GB". No selected locale
        // gives "".
        return locale == null ? "" : locale.getLanguageISOCode() + "_" + locale.getCountryISOCode();
    }

    private void confirm() {
        String name = getLanguageName();
        if (name.isEmpty()) {
            showError(langBundle.getString("CreateLanguageDialog.nameMissing"));
            return;
        }
        for (MTLanguage language : languages) {
            // The edited language is skipped by identity or equals. The comparison ignores case,
            // so "english" clashes with an existing "English".
            if (language != edited && !language.equals(edited) && name.equalsIgnoreCase(language.getTitle())) {
                showError(String.format(langBundle.getString("CreateLanguageDialog.nameTaken"), name));
                return;
            }
        }
        if (isHyphenated() && getHyphenationDictionary().isEmpty()) {
            showError(langBundle.getString("CreateLanguageDialog.dictionaryMissing"));
            return;
        }
        if (edited == null && getCopyFromLanguage() == null) {
            showError(langBundle.getString("CreateLanguageDialog.copyFromMissing"));
            return;
        }
        // Set before dispose(), because the blocked show method returns result as soon as the
        // dialog closes.
        result = JOptionPane.OK_OPTION;
        dispose();
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }
}
