/*
 * Keeps the application's languages and the locale used to read the language bundle.
 * setDefaultLocale() is meant to run once at start. It picks a language from the profile, from the
 * system or as English, in that order, and makes it the JVM and Swing default. Only after that
 * call does getLanguageBundle() return that language's bundle.
 */
package galvovan.language;

import galvovan.ApplicationProfileDudemeister;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * The application's texts: the one place that hands out the language bundle
 * ({@code LangBundle.properties} on the classpath) for the language the application runs in, and
 * sets that language as the default locale at start.
 */
public final class Babel {

    /**
     * The base name of the language bundle on the classpath.
     */
    private static final String BUNDLE_NAME = "LangBundle";

    /**
     * The languages the application's own texts can be shown in, each with its ISO 639 code.
     */
    public enum ApplicationLanguage {

        ENGLISH("en"),
        SWEDISH("sv");

        private final String isoName;

        private ApplicationLanguage(String isoName) {
            this.isoName = isoName;
        }

        /**
         * @return the ISO 639 language code, e.g. "en".
         */
        public String getISOName() {
            return isoName;
        }

        /**
         * @return the locale of this language.
         */
        public Locale getLocale() {
            // A new language-only locale on every call, with no country, e.g. "sv".
            return new Locale(isoName);
        }

        /**
         * Finds the language that a stored setting names, by ISO code ("sv") or by constant name
         * ("SWEDISH"), ignoring case.
         *
         * @return the language, or null when the value names none.
         */
        private static ApplicationLanguage fromString(String value) {
            if (value == null) {
                return null;
            }
            // Trimmed first, so " sv " still matches SWEDISH.
            String v = value.trim();
            for (ApplicationLanguage l : values()) {
                if (l.isoName.equalsIgnoreCase(v) || l.name().equalsIgnoreCase(v)) {
                    return l;
                }
            }
            return null;
        }
    }

    /**
     * Created when the class loads, which also fixes the initial locale to the JVM default of that
     * moment.
     */
    private static final Babel INSTANCE = new Babel();

    /**
     * The locale the bundle is read for; the JVM's default until {@link #setDefaultLocale()} runs.
     */
    private volatile Locale locale = Locale.getDefault();

    private Babel() {
    }

    public static Babel getInstance() {
        return INSTANCE;
    }

    /**
     * @return the language bundle for the application's language. Languages without a bundle of
     * their own get the English base bundle.
     */
    public ResourceBundle getLanguageBundle() {
        // Reads the bundle for the locale at the time of the call. A bundle fetched before
        // setDefaultLocale() stays in the earlier language.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Makes the language of the application profile the default locale of the JVM and of Swing.
     * When the profile names no known language, the system's language is kept if the application
     * has it, and English is used otherwise.
     */
    public void setDefaultLocale() {
        // Tries the profile setting first, then the system language, and then English.
        ApplicationLanguage language = ApplicationLanguage.fromString(
                ApplicationProfileDudemeister.instance().getApplicationLanguage());
        if (language == null) {
            language = ApplicationLanguage.fromString(Locale.getDefault().getLanguage());
        }
        if (language == null) {
            language = ApplicationLanguage.ENGLISH;
        }
        Locale newLocale = language.getLocale();
        // The default changes only when the language differs, so a system locale whose language is
        // already the chosen one keeps its country. For example, sv_FI stays sv_FI instead of
        // becoming plain sv.
        if (!newLocale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            Locale.setDefault(newLocale);
        }
        // Swing components created from now on take this locale as their own.
        JComponent.setDefaultLocale(Locale.getDefault());
        // Reads the default back, because it may be the kept system locale rather than newLocale.
        locale = Locale.getDefault();
        Logger.getLogger(Babel.class.getName()).log(Level.INFO, "Application language: {0}",
                language.getISOName());
    }
}
