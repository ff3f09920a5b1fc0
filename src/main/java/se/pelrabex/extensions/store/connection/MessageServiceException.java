/*
 * Checked exception thrown when opening a server connection whose message service cannot be set
 * up; it keeps both the message and the cause.
 */
package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a connection to a repository server opens but the server's message service (the
 * channel that tells the client about changes made by others) cannot be set up.
 */
public class MessageServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what failed
     * @param cause   the failure of the message service, or null
     */
    public MessageServiceException(String message, Throwable cause) {
        // Passes the cause on, so that a stack trace shows the failure behind it.
        super(message, cause);
    }
}
