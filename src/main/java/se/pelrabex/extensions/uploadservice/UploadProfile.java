package se.pelrabex.extensions.uploadservice;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An upload target of publications (a folder, a web server, ...), kept by the upload service that
 * uploads to it.
 */
public interface UploadProfile {

    /**
     * @return the target's title
     */
    String getTitle();

    /**
     * @return the target's description
     */
    String getDescription();

    /**
     * @return whether the user can edit the target
     */
    boolean isEditable();

    /**
     * Saves the target's settings.
     * @throws IOException if they cannot be written
     */
    void save() throws IOException;

    /**
     * Removes the target's settings.
     * @throws IOException if they cannot be removed
     */
    void remove() throws IOException;

    /**
     * @return where the publication is uploaded to
     */
    URL getURL();

    /**
     * @return the upload service that uploads to this target
     */
    Class<? extends UploadService> getUploadService();

    /**
     * @return whether the published pages can be opened in a web browser
     */
    boolean isWebbable();

    /**
     * @return whether the target's folder can be opened
     */
    boolean isBrowsable();

    /**
     * @return the address of the target's folder
     * @throws MalformedURLException if the target has no valid address
     */
    URL getBrowsableURL() throws MalformedURLException;
}
