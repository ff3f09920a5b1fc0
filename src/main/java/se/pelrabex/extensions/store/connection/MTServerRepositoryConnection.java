package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.store.MTDirectory;

/**
 * A connection to one repository of a repository server, reached through the open server
 * connection it belongs to. Server repositories have an owner, can be locked by an administrator
 * and live in the server's folders.
 */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    /**
     * @return the connection to the server that holds the repository
     */
    MTServerConnection getServerConnection();

    /**
     * @return the user name of the repository's owner
     */
    String getOwner();

    /**
     * @return true if an administrator has locked the repository, so that it cannot be opened
     */
    boolean isLocked();

    /**
     * Moves the repository into a folder of the server.
     *
     * @param directory the folder, or null for the top level
     */
    void move(MTDirectory directory);
}
