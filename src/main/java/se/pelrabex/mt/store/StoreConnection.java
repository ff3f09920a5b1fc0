/*
 * Declares what the store needs from either kind of repository connection, and derives the
 * repository manager's figures from string properties through default methods. Every derived
 * value, whether a date or an integer, goes through getStringProperty and setStringProperty, so an
 * implementer supplies only those two and inherits the conversions, the defaults and the version
 * check.
 */
package se.pelrabex.mt.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A connection whose repository the store makes current: a local repository, or a repository of
 * a server reached through Derby's network client. The store reads and changes the repository
 * through its database. The figures the repository manager lists are read from the repository's
 * properties, kept by each kind of connection in its own place.
 */
interface StoreConnection extends MTRepositoryConnection {

    /** How the created and lastModified properties write a date. */
    String DATE_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * @return the open database, or null when the connection is closed
     */
    Db db();

    /**
     * Records that the repository changed now.
     */
    default void touch() {
        // A new SimpleDateFormat is made per call because that class is not thread-safe; minutes
        // are the finest unit stored.
        setStringProperty("lastModified", new SimpleDateFormat(DATE_PATTERN).format(new Date()));
    }

    @Override
    default boolean isCurrentVersion() {
        // A missing or unreadable databaseVersion reads as -1, so only a stored number equal to
        // SCHEMA_VERSION counts as current.
        return getIntegerProperty("databaseVersion", -1) == DerbyDataSourceFactory.SCHEMA_VERSION;
    }

    @Override
    default int getModelCount() {
        return getIntegerProperty("modelCount", 0);
    }

    @Override
    default Date getCreated() {
        return date("created");
    }

    @Override
    default Date getLastModified() {
        return date("lastModified");
    }

    /**
     * @return the date a property holds, or null when it holds none
     */
    private Date date(String key) {
        String s = getStringProperty(key);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(s);
        } catch (ParseException ex) {
            // Text that does not fit the pattern reads as no date rather than raising an error.
            return null;
        }
    }

    @Override
    default int getIntegerProperty(String key, int defaultValue) {
        try {
            // A missing property makes trim throw NullPointerException, which is caught along with
            // NumberFormatException so both give the default; " 42 " gives 42.
            return Integer.parseInt(getStringProperty(key).trim());
        } catch (NullPointerException | NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    default void setIntegerProperty(String key, int value) {
        setStringProperty(key, Integer.toString(value));
    }
}
