/*
 * The locales a repository language can have, each pairing an ISO language code with an ISO
 * country code. The country code also names the flag icon, which getIconURL builds as an icon:
 * URL.
 */
package se.pelrabex.extensions.store;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The locale of a repository language: a language and a country, shown as the flag of the
 * country. Every constant name starts with {@code FLAG_}, followed by the country.
 */
public enum MTLocale {

    FLAG_GREAT_BRITAIN("en", "GB"),
    FLAG_SWEDEN("sv", "SE");

    private final String languageISOCode;
    private final String countryISOCode;

    private MTLocale(String languageISOCode, String countryISOCode) {
        this.languageISOCode = languageISOCode;
        this.countryISOCode = countryISOCode;
    }

    /**
     * @return the ISO 639 code of the language, such as {@code "sv"}
     */
    public String getLanguageISOCode() {
        return languageISOCode;
    }

    /**
     * @return the ISO 3166 code of the country, such as {@code "SE"}
     */
    public String getCountryISOCode() {
        return countryISOCode;
    }

    /**
     * @return the {@code icon:} URL of the flag of the country, or null when it can't be formed
     */
    public URL getIconURL() {
        try {
            // The country code is lowercased with Locale.ROOT so the file name doesn't change with
            // the default locale; FLAG_SWEDEN gives icon:o16/flag_se.png.
            return new URL("icon:o16/flag_" + countryISOCode.toLowerCase(Locale.ROOT) + ".png");
        } catch (MalformedURLException ex) {
            // The URL constructor throws for a protocol that has no registered handler, so a
            // missing icon: handler ends here: the failure is logged and the caller gets null.
            Logger.getLogger(MTLocale.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
