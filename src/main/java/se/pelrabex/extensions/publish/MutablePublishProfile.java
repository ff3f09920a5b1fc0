package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * A publish profile that can be changed, saved and removed where it is kept.
 */
public interface MutablePublishProfile extends PublishProfile {

    /**
     * @param title the new title
     */
    void setTitle(String title);

    /**
     * @param description the new description
     */
    void setDescription(String description);

    /**
     * @param data the new settings, in the form the profile's publish service stores them
     */
    void setProfileData(byte[] data);

    /**
     * Saves the profile where it is kept, adding it if it is new.
     * @throws IOException if the profile cannot be written
     */
    void save() throws IOException;

    /**
     * Removes the profile from where it is kept.
     * @throws IOException if the profile cannot be removed
     */
    void remove() throws IOException;
}
