/*
 * Unchecked exception for a publish profile that cannot be read, written or checked. Each
 * constructor hands its message and cause unchanged to RuntimeException, so callers need not catch
 * it even where PublishService methods declare it.
 */
package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish profile cannot be read, written or checked.
 */
public class PublishProfileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public PublishProfileException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the failure underneath
     */
    public PublishProfileException(Throwable cause) {
        super(cause);
    }
}
