/*
 * Wraps new URL so callers need not catch the checked MalformedURLException; a bad text becomes an
 * unchecked IllegalArgumentException instead.
 */
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes URLs from texts the program writes itself, such as "icon:o16/plus.png" or
 * "mt:image/UUID", where a malformed text is a programming error and not a condition to handle.
 */
public final class URLS {

    private URLS() {
    }

    /**
     * The URL for that text. Its protocol's handler must be installed (the icon: and mt: handlers
     * are installed at start).
     *
     * @throws IllegalArgumentException when the text is no valid URL
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            // The MalformedURLException stays attached as the cause.
            throw new IllegalArgumentException("Invalid URL: " + spec, ex);
        }
    }
}
