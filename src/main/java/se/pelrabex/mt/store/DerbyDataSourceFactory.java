/*
 * Tells the data source service the schema version of local repositories: getVersion returns the
 * constant SCHEMA_VERSION, 1, unchanged.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.datasources.DataSourceFactory;

/**
 * The data source service of local repositories: tells the version of the schema
 * ({@code schema.sql}) this client creates repositories with and opens them at.
 */
public class DerbyDataSourceFactory implements DataSourceFactory {

    /** The version of the schema in {@code schema.sql}. */
    public static final int SCHEMA_VERSION = 1;

    @Override
    public int getVersion() {
        return SCHEMA_VERSION;
    }
}
