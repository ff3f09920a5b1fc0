/*
 * Unchecked exception for store failures. Its three constructors pass message and cause unchanged
 * to RuntimeException, so store interfaces can throw it from any call without declaring it.
 */
package se.pelrabex.extensions.store;

/**
 * Thrown when the store can't be read or written: the database or the server failed, or the
 * current user lacks the permission. Unchecked, as every store call may throw it.
 */
public class MTAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MTAccessException(String message) {
        super(message);
    }

    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public MTAccessException(Throwable cause) {
        super(cause);
    }
}
