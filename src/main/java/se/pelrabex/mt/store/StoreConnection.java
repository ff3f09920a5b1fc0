package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A connection whose repository the store makes current: a local repository, or a repository of
 * a server reached through Derby's network client. The store reads and changes the repository
 * through its database.
 */
interface StoreConnection extends MTRepositoryConnection {

    /**
     * @return the open database, or null when the connection is closed
     */
    Db db();

    /**
     * Records that the repository changed now.
     */
    void touch();
}
