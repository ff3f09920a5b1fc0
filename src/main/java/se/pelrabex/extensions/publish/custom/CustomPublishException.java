/*
 * Exception for a failed custom publication. Because it extends PublishException, a catch of
 * PublishException around PublishService.publish also catches it. Its three constructors hand
 * message and cause to PublishException unchanged.
 */
package se.pelrabex.extensions.publish.custom;

import se.pelrabex.extensions.publish.PublishException;

/**
 * Thrown when a custom (report) publication, such as the command line's custom export, fails.
 */
public class CustomPublishException extends PublishException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public CustomPublishException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the failure underneath
     */
    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the failure underneath
     */
    public CustomPublishException(Throwable cause) {
        super(cause);
    }
}
