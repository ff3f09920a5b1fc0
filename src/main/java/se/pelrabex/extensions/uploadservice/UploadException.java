package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when a publication cannot be uploaded to its target; its message is shown to the user.
 */
public class UploadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed, as shown to the user
     */
    public UploadException(String message) {
        super(message);
    }

    /**
     * @param message what failed, as shown to the user
     * @param cause the failure underneath
     */
    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
