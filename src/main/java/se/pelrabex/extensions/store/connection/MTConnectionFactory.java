package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.store.MTRepository;

/**
 * The service that creates connections, closed: to a local repository folder, to a repository
 * server, and to a repository of the server the store is connected to.
 */
public interface MTConnectionFactory {

    /**
     * Creates a connection to a local repository.
     *
     * @param directory the repository's folder
     * @return the connection, not yet open
     * @throws IOException if the folder holds no readable repository
     */
    MTLocalRepositoryConnection connectToLocalRepository(File directory) throws IOException;

    /**
     * Creates a new local repository in a folder that does not exist yet: its properties, its
     * database with the schema of this client, the default workspace and language and the local
     * user, keeping the repository configuration it is created from.
     *
     * @param directory     the new repository's folder
     * @param configuration the repository configuration (XML), or null for none
     * @return a connection to the new repository, not yet open
     * @throws IOException if the folder exists or the repository cannot be written
     */
    MTLocalRepositoryConnection createLocalRepository(File directory, String configuration)
            throws IOException;

    /**
     * Creates a connection to a repository server.
     *
     * @param server the server's settings
     * @return the connection, not yet open
     */
    MTServerConnection connectToServer(Server server);

    /**
     * Creates a connection to a repository of the server the store is connected to.
     *
     * @param repository the repository
     * @return the connection, not yet open
     */
    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
