/*
 * Shows a combo box of the application languages, each with its own name and its flag icon. It
 * starts on the language the profile names, or else on the JVM's language, with English as the
 * fallback. A new choice is stored in the profile and written out at once, if the preference may
 * be edited, and the user is then told that the change applies at the next start.
 */
package galvovan.language;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Chooses the language of the application's own texts. The choice is saved in the application
 * profile at once and takes effect when the program next starts.
 */
public class ApplicationLanguagePanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JComboBox<Babel.ApplicationLanguage> languageCombo =
            new JComboBox<>(Babel.ApplicationLanguage.values());

    public ApplicationLanguagePanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        languageCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The super call sets the selection colours and focus; text and icon are then
                // replaced for language values only.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Babel.ApplicationLanguage) {
                    Babel.ApplicationLanguage language = (Babel.ApplicationLanguage) value;
                    // Each language is named in itself, so SWEDISH shows as "svenska" whatever the
                    // current language is.
                    setText(language.getLocale().getDisplayLanguage(language.getLocale()));
                    setIcon(ApplicationLanguageIcon.create(language).getIcon());
                }
                return this;
            }
        });
        // Selected before the listener is added, so the initial selection does not call save().
        languageCombo.setSelectedItem(currentLanguage());
        languageCombo.addActionListener(e -> save());

        add(new JLabel(langBundle.getString("ApplicationLanguagePanel.language")));
        add(languageCombo);
    }

    /**
     * @return the language the profile names, or the one the program runs in
     */
    private static Babel.ApplicationLanguage currentLanguage() {
        String stored = ApplicationProfileDudemeister.instance().getApplicationLanguage();
        // A missing setting falls back to the JVM's language. A match by ISO code or by constant
        // name is accepted, and English is used when nothing matches.
        String iso = stored == null ? java.util.Locale.getDefault().getLanguage() : stored.trim();
        for (Babel.ApplicationLanguage language : Babel.ApplicationLanguage.values()) {
            if (language.getISOName().equalsIgnoreCase(iso) || language.name().equalsIgnoreCase(iso)) {
                return language;
            }
        }
        return Babel.ApplicationLanguage.ENGLISH;
    }

    private void save() {
        Babel.ApplicationLanguage chosen = (Babel.ApplicationLanguage) languageCombo.getSelectedItem();
        // Nothing is stored and no message appears when the choice equals the language already in
        // effect or the profile forbids editing this preference.
        if (chosen == null || chosen == currentLanguage()
                || !ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.ApplicationLanguage)) {
            return;
        }
        ApplicationProfileDudemeister.instance().setApplicationLanguage(chosen.getISOName());
        // Writes the properties at once, so the choice is kept even if the program does not end
        // normally.
        ApplicationProperties.storeProperties();
        JOptionPane.showMessageDialog(this, langBundle.getString("ApplicationLanguagePanel.restart"),
                langBundle.getString("ApplicationLanguagePanel.language"), JOptionPane.INFORMATION_MESSAGE);
    }
}
