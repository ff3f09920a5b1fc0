package se.pelrabex.extensions.datasources;

/**
 * The service behind the repositories' databases. It tells the version of the database schema
 * that this client creates and works with; new repositories record it as their database version.
 */
public interface DataSourceFactory {

    /**
     * @return the database schema version of this client
     */
    int getVersion();
}
