package se.pelrabex.extensions.store.connection;

import java.io.IOException;

import se.pelrabex.extensions.datasources.MTDataSource;

/**
 * A connection the store works on: to a repository server or to one repository, local or on a
 * server. It is created closed by the {@link MTConnectionFactory}, opened, and closed again.
 */
public interface MTConnection {

    /**
     * Opens the connection.
     *
     * @throws IOException             if the database or the server cannot be reached
     * @throws VersionException        if the client and the server are of versions that do not
     *                                 work together
     * @throws DisabledUserException   if the server refuses the user because the account is
     *                                 disabled
     * @throws MessageServiceException if the server's message service cannot be set up
     */
    void open()
            throws IOException, VersionException, DisabledUserException, MessageServiceException;

    /**
     * Closes the connection; closing a closed connection does nothing.
     */
    void close();

    /**
     * @return true while the connection is open
     */
    boolean isOpen();

    /**
     * @return the data source (database) this connection works on
     */
    MTDataSource getDataSource();
}
