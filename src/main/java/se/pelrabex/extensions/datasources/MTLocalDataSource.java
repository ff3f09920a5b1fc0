package se.pelrabex.extensions.datasources;

import java.io.File;

/**
 * The embedded database of a local repository, kept in the repository's folder.
 */
public interface MTLocalDataSource extends MTDataSource {

    /**
     * @return the repository's folder, which holds its properties and its database
     */
    File getDirectory();
}
