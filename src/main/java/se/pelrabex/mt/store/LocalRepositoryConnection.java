/*
 * Connects the store to one local repository folder: the properties file is loaded when the
 * connection is built and rewritten on every change, and the Derby database is opened and closed
 * through a LocalDataSource. Opening closes the store's other repository, opens the database and
 * activates this connection with its workspace id, then fires the opened event outside the lock.
 * Closing fires the closing event first, then deactivates the connection and closes the database.
 * The open flag is volatile so the checks made outside openLock see its latest value, and the lock
 * lets only one open or close of this connection run at a time.
 */
package se.pelrabex.mt.store;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * A connection to a local repository: a folder holding {@code repository.properties} and the
 * embedded database. Its properties are read without opening it; opening it makes the
 * repository the current one of the store.
 */
public class LocalRepositoryConnection implements MTLocalRepositoryConnection, StoreConnection {

    /** The file of a repository folder that holds its properties. */
    public static final String PROPERTIES_FILE = "repository.properties";

    private final DerbyStore store;
    /**
     * Not final because renameTo replaces it with one for the new folder.
     */
    private LocalDataSource dataSource;
    private final Properties properties = new Properties();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Given to store.activate when the repository opens; 0 until setWorkspaceID is called.
     */
    private long workspaceID;
    private volatile boolean open;
    private final Object openLock = new Object();

    /**
     * @param directory the repository's folder
     * @param store     the store the repository becomes current in when opened
     * @throws IOException if the folder holds no readable repository properties
     */
    public LocalRepositoryConnection(File directory, DerbyStore store) throws IOException {
        this.store = store;
        this.dataSource = new LocalDataSource(directory);
        File file = new File(directory, PROPERTIES_FILE);
        if (!file.isFile()) {
            throw new IOException("Not a repository: " + directory);
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * Opens the repository, closing the store's current one first; the store's listeners are
     * told once no lock is held.
     */
    @Override
    public void open() throws IOException {
        // The previous repository is closed before openLock is taken, so its closing work doesn't
        // run while this lock is held.
        StoreConnection previous = store.localConnection();
        if (previous != null && previous != this) {
            previous.close();
        }
        synchronized (openLock) {
            // A second open() of an open connection does nothing and fires no event.
            if (open) {
                return;
            }
            try {
                dataSource.open(false);
            } catch (SQLException ex) {
                // Opened with create false, so a folder without a database fails here and open
                // stays false.
                throw new IOException(ex);
            }
            open = true;
            store.activate(this, workspaceID);
        }
        // Fired after the lock is released, so a listener can call back into this connection
        // without waiting on it.
        store.fireOpened(this);
    }

    /**
     * Closes the repository once the store has run the work queued on it and, holding no lock,
     * told its listeners.
     */
    @Override
    public void close() {
        // The unlocked check skips the closing event for a connection that isn't open; it is
        // repeated under the lock because another thread may have closed the connection in
        // between.
        if (!open) {
            return;
        }
        // Listeners hear of the close while the database is still open.
        store.fireClosing(this);
        synchronized (openLock) {
            if (!open) {
                return;
            }
            // The store lets go of this connection before the database is closed under it.
            store.deactivate(this);
            open = false;
            dataSource.close();
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public LocalDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public Db db() {
        return dataSource.getDb();
    }

    @Override
    public String getName() {
        return dataSource.getDirectory().getName();
    }

    @Override
    public void renameTo(String newName) {
        File dir = dataSource.getDirectory();
        File target = new File(dir.getParentFile(), newName);
        // An open repository can't be moved, nor onto a name already taken; a refused or failed
        // rename throws MTAccessException.
        if (open || target.exists() || !dir.renameTo(target)) {
            throw new MTAccessException("Cannot rename " + dir + " to " + newName);
        }
        // The properties stay loaded in memory, and later saves write them into the new folder
        // through this data source.
        dataSource = new LocalDataSource(target);
    }

    @Override
    public boolean delete() {
        if (open) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(dataSource.getDirectory().toPath())) {
            // Reverse order puts every path before the folder that holds it, so each folder is
            // empty when deleted; files under db go before db, and db before the repository
            // folder.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
            return true;
        } catch (IOException ex) {
            // A failure stops partway, leaving whatever wasn't yet deleted; it is logged and
            // reported as false.
            Logger.getLogger(LocalRepositoryConnection.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    @Override
    public long getRepositoryID() {
        return RepositoryImpl.LOCAL_ID;
    }

    @Override
    public void setWorkspaceID(long workspaceID) {
        this.workspaceID = workspaceID;
    }

    @Override
    public void updateWorkspace() {
        if (open) {
            store.reloadWorkspace();
        }
    }

    /**
     * Reads a property without waiting on this connection: the properties are safe to read from
     * any thread while they are written.
     */
    @Override
    public String getStringProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public void setStringProperty(String key, String value) {
        String old;
        // The property changes and the file write happen under one lock, so two setters can't
        // interleave their saves; the change event is fired only after the lock is released.
        synchronized (this) {
            old = properties.getProperty(key);
            // A null value removes the key, and the event still carries the old value.
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
            save();
        }
        // PropertyChangeSupport fires nothing when the old and new values are equal and not null.
        pcs.firePropertyChange(key, old, value);
    }

    @Override
    public synchronized void storePropertiesForNewRepository(Map<String, String> values) {
        properties.putAll(values);
        save();
    }

    private void save() {
        // Rewrites the whole file from memory each time, in the folder the data source points at
        // now; an IOException becomes MTAccessException.
        File file = new File(dataSource.getDirectory(), PROPERTIES_FILE);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
}
