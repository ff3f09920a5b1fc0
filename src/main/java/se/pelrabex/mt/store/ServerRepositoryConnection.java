/*
 * Ties one repository record of a logged-on server to the store. open() connects to the
 * repository's own database on the server, enrolls the logged-on user and hands this connection to
 * the store to make current; close() undoes those steps in reverse. Property reads come from the
 * map filled in the constructor, while writes change both the map and the server's table and then
 * notify listeners. Renaming, moving and deleting act on the server's tables, and the lock is
 * asked of the server at each call.
 */
package se.pelrabex.mt.store;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.datasources.MTDataSource;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

/**
 * A connection to a repository of the server a server connection is logged on to: the
 * repository's database on the server, read by the same store code as a local repository
 * through Derby's network client. Its properties, name, folder, owner and lock are the server's
 * record of it; the properties are read once, when the connection is made, and kept.
 */
class ServerRepositoryConnection implements MTServerRepositoryConnection, StoreConnection {

    private final ServerConnection server;
    private final ServerRepositoryImpl repository;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final Properties properties = new Properties();
    /**
     * Non-null exactly while the connection is open, which makes it the open flag; volatile so
     * that the unlocked first checks in open and close see another thread's assignment.
     */
    private volatile Db db;
    /**
     * The workspace the store activates at the next open, set beforehand through setWorkspaceID
     * and left at 0 when never set.
     */
    private long workspaceID;
    /**
     * Guards connecting and disconnecting so that two threads cannot both connect, or both close,
     * the same db.
     */
    private final Object openLock = new Object();

    ServerRepositoryConnection(ServerConnection server, ServerRepositoryImpl repository) {
        this.server = server;
        this.repository = repository;
        // Every stored property is read once, here, so later changes on the server are not seen by
        // this object.
        server.db().query("SELECT PROPERTY_KEY, PROPERTY_VALUE FROM MT_REPOSITORY_PROPERTY WHERE REPOSITORY_ID = ?",
                rs -> properties.put(rs.getString(1), rs.getString(2)), repository.getID());
    }

    ServerRepositoryImpl getRepository() {
        return repository;
    }

    /**
     * Opens the repository, closing the store's current one first; a repository that an
     * administrator locked is not opened. The store's listeners are told once no lock is held.
     */
    @Override
    public void open() throws IOException {
        if (!server.isOpen()) {
            throw new IOException("Not logged on to the server of " + getName());
        }
        if (isLocked()) {
            throw new IOException("The repository " + getName() + " is locked by an administrator");
        }
        DerbyStore store = server.store();
        // The store's current connection, if it is another one, is closed before this one
        // connects, so only one stays active; this connection itself is left alone.
        StoreConnection previous = store.localConnection();
        if (previous != null && previous != this) {
            previous.close();
        }
        synchronized (openLock) {
            // A second open, or one that loses a race with another thread, returns here without
            // enrolling or activating again, and before fireOpened, so listeners hear of each
            // opening once.
            if (db != null) {
                return;
            }
            try {
                db = ServerConnection.connect(server.url(repository.databaseName));
            } catch (SQLException ex) {
                throw new IOException(ex);
            }
            // Whoever opens the repository is one of its users (a maintainer or reviewer to choose,
            // with default permissions for new objects).
            ServerRepositoryImpl.addUser(server, repository.getID(), server.getUser());
            store.activate(this, workspaceID);
            // The repository's own record of the user takes the server's names and administrator
            // flag.
            store.user().setFirstName(server.getUser().getFirstName());
            store.user().setLastName(server.getUser().getLastName());
            store.user().setAdmin(server.getUser().isAdmin());
            store.user().save();
        }
        store.fireOpened(this);
    }

    @Override
    public void close() {
        // The check is repeated under openLock because another thread may close the connection in
        // between.
        if (db == null) {
            return;
        }
        DerbyStore store = server.store();
        // Listeners are told while the database is still open and the connection still active.
        store.fireClosing(this);
        synchronized (openLock) {
            if (db == null) {
                return;
            }
            store.deactivate(this);
            try {
                db.getConnection().close();
            } catch (SQLException ex) {
                // A failing close is only logged; db is cleared anyway, so the connection counts
                // as closed.
                Logger.getLogger(ServerRepositoryConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            db = null;
        }
    }

    @Override
    public boolean isOpen() {
        return db != null;
    }

    /**
     * @return the repository's database as a data source; closing it closes the connection
     */
    @Override
    public MTDataSource getDataSource() {
        return this::close;
    }

    @Override
    public Db db() {
        return db;
    }

    @Override
    public String getName() {
        return repository.getTitle();
    }

    @Override
    public void renameTo(String newName) {
        // The in-memory title changes first; save then writes title and folder together.
        String old = repository.title;
        repository.title = newName;
        repository.save();
        server.log("Renamed the repository " + old + " to " + newName);
    }

    /**
     * Deletes the server's record of the repository, with its users, groups and roles; its
     * database stays in the server's data folder, reached by nothing.
     */
    @Override
    public boolean delete() {
        // An open repository is not deleted: the caller gets false and must close it first.
        if (isOpen()) {
            return false;
        }
        long id = getRepositoryID();
        Db s = server.db();
        // Group memberships are removed before their groups, and users and properties before the
        // repository row, so no row is left pointing at a deleted one.
        s.update("DELETE FROM MT_GROUP_USER WHERE GROUP_ID IN (SELECT ID FROM MT_GROUP WHERE REPOSITORY_ID = ?)", id);
        s.update("DELETE FROM MT_GROUP WHERE REPOSITORY_ID = ?", id);
        s.update("DELETE FROM MT_REPOSITORY_USER WHERE REPOSITORY_ID = ?", id);
        s.update("DELETE FROM MT_REPOSITORY_PROPERTY WHERE REPOSITORY_ID = ?", id);
        s.update("DELETE FROM MT_REPOSITORY WHERE ID = ?", id);
        // getName still works here because it reads the title held in memory.
        server.log("Deleted the repository " + getName());
        return true;
    }

    @Override
    public long getRepositoryID() {
        return repository.getID();
    }

    @Override
    public void setWorkspaceID(long workspaceID) {
        this.workspaceID = workspaceID;
    }

    @Override
    public void updateWorkspace() {
        if (isOpen()) {
            server.store().reloadWorkspace();
        }
    }

    @Override
    public String getStringProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public void setStringProperty(String key, String value) {
        String old = getStringProperty(key);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        try {
            // A delete followed by an insert replaces the value, and a null value only deletes.
            // The map was changed before this write, so it holds the new value even when the write
            // fails.
            server.db().update("DELETE FROM MT_REPOSITORY_PROPERTY WHERE REPOSITORY_ID = ? AND PROPERTY_KEY = ?",
                    getRepositoryID(), key);
            if (value != null) {
                server.db().update("INSERT INTO MT_REPOSITORY_PROPERTY (REPOSITORY_ID, PROPERTY_KEY, PROPERTY_VALUE)"
                        + " VALUES (?,?,?)", getRepositoryID(), key, value);
            }
        } catch (MTAccessException ex) {
            // A server that can no longer be reached keeps the old value: the repository still closes.
            Logger.getLogger(ServerRepositoryConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Fired whether or not the server write succeeded; PropertyChangeSupport itself skips the
        // event when old and new are equal and non-null.
        pcs.firePropertyChange(key, old, value);
    }

    @Override
    public void storePropertiesForNewRepository(Map<String, String> properties) {
        // Each entry goes through setStringProperty, so each one is written to the server and
        // fired separately.
        properties.forEach(this::setStringProperty);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public MTServerConnection getServerConnection() {
        return server;
    }

    @Override
    public String getOwner() {
        return repository.owner;
    }

    /**
     * @return whether an administrator locked the repository, as the server tells now
     */
    @Override
    public boolean isLocked() {
        // Asked of the server at each call rather than kept, so open sees a lock set after this
        // connection was made; only a LOCKED of 0 counts as unlocked.
        return server.db().number("SELECT LOCKED FROM MT_REPOSITORY WHERE ID = ?", getRepositoryID()) != 0;
    }

    @Override
    public void move(MTDirectory directory) {
        repository.directoryID = directory == null ? null : directory.getID();
        repository.save();
    }
}
