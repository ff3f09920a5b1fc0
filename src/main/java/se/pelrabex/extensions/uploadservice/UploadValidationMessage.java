package se.pelrabex.extensions.uploadservice;

/**
 * A question to the user before an upload, such as whether to overwrite what the target holds.
 */
public interface UploadValidationMessage {

    /**
     * Shows the message.
     * @return whether the user chose to go on
     */
    boolean showMessage();
}
