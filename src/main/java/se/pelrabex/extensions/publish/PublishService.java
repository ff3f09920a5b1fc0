package se.pelrabex.extensions.publish;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * A kind of publication (HTML, report, Excel, ...): manages the profiles of its profile type and
 * publishes repository content with one of them to an upload target.
 */
public interface PublishService {

    /**
     * Collects why a profile is not valid for publishing and shows it to the user.
     */
    interface InvalidMessage {

        /**
         * @param title the message's title
         */
        void setTitle(String title);

        /**
         * @param description what is wrong with the profile
         */
        void setDescription(String description);

        /**
         * Shows the message.
         */
        void showMessage();
    }

    /**
     * @return the service's name
     */
    String getName();

    /**
     * @return the service's icon
     */
    Icon getSmallIcon();

    /**
     * @return the type of the profiles this service reads
     */
    String getProfileType();

    /**
     * @return whether the user can create profiles of this service
     */
    boolean isCreatable();

    /**
     * @return whether the user can edit profiles of this service
     */
    boolean isEditable();

    /**
     * @param name the new profile's title
     * @return a new, unsaved profile of this service's type
     */
    MutablePublishProfile createProfile(String name);

    /**
     * Shows the editor of a profile.
     * @param parent the editor's owner
     * @param profile the profile to edit
     * @param editCallBack run when the edited profile is to be saved
     */
    void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallBack);

    /**
     * @param profile a profile
     * @return whether this service reads the profile
     * @throws PublishProfileException if the profile cannot be checked
     */
    boolean isCompatible(PublishProfile profile) throws PublishProfileException;

    /**
     * @param zipFile an exported profile file
     * @return whether this service can import the file
     * @throws PublishProfileException if the file cannot be checked
     */
    boolean isImportCompatible(File zipFile) throws PublishProfileException;

    /**
     * @param zipFile an exported profile file
     * @return the imported, unsaved profile
     * @throws IOException if the file cannot be read
     * @throws PublishProfileException if the file holds no profile of this service
     */
    PublishProfile importProfile(File zipFile) throws IOException, PublishProfileException;

    /**
     * @param profile a profile of this service
     * @param toFile the file to write the profile to
     * @throws IOException if the file cannot be written
     * @throws PublishProfileException if the profile cannot be exported
     */
    void exportProfile(PublishProfile profile, File toFile) throws IOException, PublishProfileException;

    /**
     * @param profile a profile of this service
     * @return whether publishing with the profile always overwrites the target
     */
    boolean isAlwaysOverwrite(PublishProfile profile);

    /**
     * Checks a profile before publishing; an invalid profile's reason is set on the message.
     * @param profile the profile
     * @param message told why the profile is not valid
     * @return whether the profile is valid
     */
    boolean validateBeforePublish(PublishProfile profile, InvalidMessage message);

    /**
     * @param profile the profile to publish with
     * @param target the upload target
     * @param properties settings of this publication, which the editor stores and
     *        {@link #publish} reads
     * @return the editor of this publication's settings, or null if it has none
     */
    JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target, Map<String, Object> properties);

    /**
     * Publishes repository content with a profile to an upload target.
     * @param profile the profile
     * @param target the upload target
     * @param progress told of the progress, and asked whether the user aborts
     * @param properties settings of this publication, or null
     * @throws PublishException if the publication fails
     * @throws IOException if the publication cannot be written
     */
    void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> properties)
            throws PublishException, IOException;
}
