/*
 * Carries a failure of the extension manager, plus a flag telling whether the message is already
 * translated. The settings page uses that flag to show either this message or a generic one.
 */
package se.pelrabex.extender.update;

/**
 * Thrown when extensions cannot be read from the update server, downloaded, installed, updated
 * or uninstalled. The message is either a technical one or a translated one that can be shown to
 * the user as it is.
 */
public class ExtensionManagerException extends Exception {

    private final boolean localized;

    /**
     * @param message the message
     * @param cause the cause, or null
     * @param localized true if the message is translated and can be shown to the user
     */
    public ExtensionManagerException(String message, Throwable cause, boolean localized) {
        super(message, cause);
        this.localized = localized;
    }

    /**
     * @return true if the message is translated and can be shown to the user
     */
    public boolean isLocalized() {
        return localized;
    }
}
