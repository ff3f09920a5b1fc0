/*
 * Maps application languages to flag locales: create picks a constant from the language's ISO
 * name, and getIcon builds a flag icon from that constant's locale.
 */
package galvovan.language;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTLocale;

/**
 * Extends the applicationLanguage with the associated icon
 */
public enum ApplicationLanguageIcon {

    ENGLISH(MTLocale.FLAG_GREAT_BRITAIN),
    SWEDISH(MTLocale.FLAG_SWEDEN),
    /**
     * UNKNOWN has no locale, so both getIcon and getLocale return null for it.
     */
    UNKNOWN(null);

    private MTLocale locale;

    private ApplicationLanguageIcon(MTLocale locale) {
        this.locale = locale;
    }

    /**
     * Builds a new ImageIcon on every call.
     */
    public Icon getIcon() {
        return locale == null ? null : new ImageIcon(locale.getIconURL());
    }

    /**
     * @return The associated iso-code locale if any.
     */
    public MTLocale getLocale() {
        return locale;
    }

    public static ApplicationLanguageIcon create(Babel.ApplicationLanguage l) {
        String iso = l.getISOName();
        // Only "sv" and "en" match; any other ISO name, such as "de", gives UNKNOWN. A null ISO
        // name makes the string switch throw a NullPointerException.
        switch (iso) {
            case "sv":
                return SWEDISH;
            case "en":
                return ENGLISH;
            default:
                return UNKNOWN;
        }
    }
}
