/*
 * Wraps one embedded Derby database in the repository folder's db subfolder and keeps at most one
 * open Db. open makes the connection once and hands back the same Db until close, which closes the
 * connection, forgets the Db and shuts the database down. All three methods synchronize on this
 * object, so an open and a close can't interleave.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.datasources.MTLocalDataSource;

/**
 * The embedded Derby database of a local repository, in the {@code db} folder of the
 * repository's folder. It is opened by the connection and shut down when closed.
 */
public class LocalDataSource implements MTLocalDataSource {

    private final File directory;
    private Db db;

    public LocalDataSource(File directory) {
        this.directory = directory;
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    private String url() {
        return "jdbc:derby:" + new File(directory, "db").getAbsolutePath();
    }

    /**
     * Opens the database, creating it when asked.
     *
     * @param create true to create a new, empty database
     * @return the helper that works on it
     * @throws SQLException if the database can't be opened
     */
    synchronized Db open(boolean create) throws SQLException {
        if (db == null) {
            // With create true Derby makes a new database; without it, a folder that has no
            // database makes this throw SQLException.
            Connection c = DriverManager.getConnection(url() + (create ? ";create=true" : ""));
            // With auto-commit, every statement run through this Db is committed on its own.
            c.setAutoCommit(true);
            db = new Db(c);
        }
        return db;
    }

    /**
     * @return the open database, or null when it is closed
     */
    synchronized Db getDb() {
        return db;
    }

    @Override
    public synchronized void close() {
        if (db == null) {
            return;
        }
        try {
            db.getConnection().close();
        } catch (SQLException ex) {
            Logger.getLogger(LocalDataSource.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The Db is forgotten even when closing the connection failed, so a later open() starts
        // fresh.
        db = null;
        try {
            // Shutting down this one database rather than all of Derby releases its files and
            // leaves other databases running.
            DriverManager.getConnection(url() + ";shutdown=true");
        } catch (SQLException ex) {
            // A database that shut down reports state 08006; any other state is a failure.
            if (!"08006".equals(ex.getSQLState())) {
                Logger.getLogger(LocalDataSource.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
