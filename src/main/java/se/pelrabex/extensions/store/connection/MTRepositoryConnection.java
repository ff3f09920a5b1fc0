package se.pelrabex.extensions.store.connection;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Map;

/**
 * A connection to one repository, local or on a server. It tells the repository's name and the
 * figures the repository manager lists (model count, creation and change dates) without being
 * opened, keeps the repository's string and integer properties, and opening it makes the
 * repository, in the chosen workspace, the current one of the store.
 */
public interface MTRepositoryConnection extends MTConnection {

    /**
     * @return the name of the repository
     */
    String getName();

    /**
     * Renames the repository.
     *
     * @param newName the new name
     */
    void renameTo(String newName);

    /**
     * Deletes the repository with all its content. The connection must be closed.
     *
     * @return true if the repository was deleted
     */
    boolean delete();

    /**
     * @return the id of the repository
     */
    long getRepositoryID();

    /**
     * Chooses the workspace the next {@link #open()} opens; without it the repository opens in its
     * default workspace.
     *
     * @param workspaceID the id of the workspace
     */
    void setWorkspaceID(long workspaceID);

    /**
     * Reloads the workspace of an open connection, so that the store sees changes made
     * elsewhere.
     */
    void updateWorkspace();

    /**
     * @return true if the repository's database is of the version this client works with, and
     *         so may be opened
     */
    boolean isCurrentVersion();

    /**
     * @return the number of models in the repository
     */
    int getModelCount();

    /**
     * @return when the repository was created, or null if that is not known
     */
    Date getCreated();

    /**
     * @return when the repository was last changed, or null if that is not known
     */
    Date getLastModified();

    /**
     * Reads a string property of the repository.
     *
     * @param key the property name
     * @return the value, or null if it is not set
     */
    String getStringProperty(String key);

    /**
     * Sets and stores a string property of the repository; listeners of that property are told.
     *
     * @param key   the property name
     * @param value the value
     */
    void setStringProperty(String key, String value);

    /**
     * Reads an integer property of the repository.
     *
     * @param key          the property name
     * @param defaultValue the value if it is not set or not a number
     * @return the value
     */
    int getIntegerProperty(String key, int defaultValue);

    /**
     * Sets and stores an integer property of the repository; listeners of that property are
     * told.
     *
     * @param key   the property name
     * @param value the value
     */
    void setIntegerProperty(String key, int value);

    /**
     * Stores the first properties of a repository just created (creation date, model count,
     * database version, ...).
     *
     * @param properties the properties, by name
     */
    void storePropertiesForNewRepository(Map<String, String> properties);

    /**
     * Adds a listener that is told when a property of the repository is set.
     *
     * @param propertyName the property name
     * @param listener     the listener
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * Removes a listener added with
     * {@link #addPropertyChangeListener(String, PropertyChangeListener)}.
     *
     * @param propertyName the property name
     * @param listener     the listener
     */
    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
