/*
 * A checked exception, so callers of the document service methods that declare it must catch or
 * rethrow it; every constructor passes its arguments straight to Exception.
 */
package se.pelrabex.extensions.documentservice.exception;

/**
 * Thrown when a document service cannot read its documents or their hierarchy.
 */
public class DocumentServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public DocumentServiceException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public DocumentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the failure underneath
     */
    public DocumentServiceException(Throwable cause) {
        // With only a cause, Throwable makes the message the cause's toString(), or null when the
        // cause is null.
        super(cause);
    }
}
