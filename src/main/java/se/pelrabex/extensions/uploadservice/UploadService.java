package se.pelrabex.extensions.uploadservice;

import java.awt.Window;
import java.util.List;

/**
 * A kind of upload target (a folder, a web server, ...) that publications are uploaded to.
 */
public interface UploadService {

    /**
     * @param alwaysOverwrite whether the publication always overwrites the target
     * @param target the upload target
     * @return what the user is to confirm before uploading to the target, or null if nothing
     */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile target);

    /**
     * @return the name of this kind of target, as shown to the user
     */
    String getName();

    /**
     * @return the stored targets of this kind
     */
    List<UploadProfile> findProfiles();

    /**
     * Asks the user for a new target of this kind and stores it.
     *
     * @param parent the window to show the questions over
     * @return the new target, or null when the user cancelled
     */
    UploadProfile createProfile(Window parent);

    /**
     * Lets the user change an editable target and stores it.
     *
     * @param parent  the window to show the editor over
     * @param profile the target, one of {@link #findProfiles()}
     * @return whether the target was changed
     */
    boolean editProfile(Window parent, UploadProfile profile);
}
