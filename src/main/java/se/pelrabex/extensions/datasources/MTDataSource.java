package se.pelrabex.extensions.datasources;

/**
 * The database a connection works on: an embedded database of a local repository or the
 * database of a repository server.
 */
public interface MTDataSource {

    /**
     * Closes the database and frees what it holds (files, sockets); closing a closed data source
     * does nothing.
     */
    void close();
}
