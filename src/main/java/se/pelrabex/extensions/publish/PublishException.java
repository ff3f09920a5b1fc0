/*
 * Unchecked, unlike DocumentServiceException, so publish code can throw it through methods that
 * declare no exceptions; if nobody catches it, it travels up the calling thread's stack.
 */
package se.pelrabex.extensions.publish;

/**
 * Thrown when a publication fails; the failure underneath, an I/O error for instance, is its
 * cause.
 */
public class PublishException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public PublishException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the failure underneath
     */
    public PublishException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString(), or null for a null cause.
        super(cause);
    }
}
