/*
 * Checked exception thrown by MTConnection.open when the server refuses a disabled account; it
 * carries only a message.
 */
package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a repository server refuses a login because the user's account is disabled.
 */
public class DisabledUserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what was refused
     */
    public DisabledUserException(String message) {
        super(message);
    }
}
