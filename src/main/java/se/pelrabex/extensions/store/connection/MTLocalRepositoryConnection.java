package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.MTLocalDataSource;

/**
 * A connection to a local repository: a folder under the repositories path holding the
 * repository's properties and its embedded database.
 */
public interface MTLocalRepositoryConnection extends MTRepositoryConnection {

    /**
     * @return the local data source, which tells the repository's folder
     */
    @Override
    MTLocalDataSource getDataSource();
}
