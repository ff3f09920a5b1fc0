/*
 * Hands out connections to repository servers and to their repositories, all working on one
 * DerbyStore; asking it for a local repository always throws UnsupportedOperationException.
 */
package se.pelrabex.mt.store;

import java.io.File;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;

/**
 * The connection service for repository servers, which {@link LocalConnectionFactory} hands
 * server connections to: a server is reached at the host and port of its settings, a Derby
 * network server holding the server's own database and a database per repository.
 */
public class ServerConnectionFactory implements MTConnectionFactory {

    private final DerbyStore store;

    /**
     * @param store the store that works on the servers logged on to and their repositories
     */
    public ServerConnectionFactory(DerbyStore store) {
        this.store = store;
    }

    private static UnsupportedOperationException localOnly() {
        return new UnsupportedOperationException("Local repositories are made by the local connection factory");
    }

    @Override
    public MTLocalRepositoryConnection connectToLocalRepository(File directory) {
        throw localOnly();
    }

    @Override
    public MTLocalRepositoryConnection createLocalRepository(File directory, String configuration) {
        throw localOnly();
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        // Nothing is opened here: the caller sets username and password, then calls open.
        return new ServerConnection(store, server);
    }

    /**
     * @param repository a repository that the server logged on to listed
     */
    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        // A repository of another implementation fails this cast with ClassCastException.
        ServerRepositoryImpl record = (ServerRepositoryImpl) repository;
        // Uses whichever server connection the store holds now, not one recorded with the
        // repository.
        return new ServerRepositoryConnection(store.server(), record);
    }
}
