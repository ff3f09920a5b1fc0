package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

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

    /**
     * Copies a finished publication to the target, over what the target holds.
     * @param source the folder holding the publication
     * @param removeExistingFilter which of the files already at the target (folder, name) may
     *        be removed first, or null for none; a target may keep them all
     * @param progress told of the copying
     * @throws UploadException if the target refuses the publication
     * @throws IOException if the publication cannot be copied
     */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException;
}
