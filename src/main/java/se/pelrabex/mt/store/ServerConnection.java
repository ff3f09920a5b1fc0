/*
 * Holds one logon to a repository server and the JDBC connection to that server's database.
 * setUsername and setPassword come before open, which connects, compares versions, checks the user
 * and records a session row; any failure after connecting closes the database again. While open,
 * db() serves ServerImpl and the folder, group and colour scheme classes. close ends the session,
 * and the store hears of both ends through serverOpened and serverClosed. The db field is the
 * shared state: null means logged off.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import se.pelrabex.extensions.datasources.MTDataSource;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * A connection to a repository server: the server's own database ({@value #DATABASE}) on the Derby
 * network server at the host and port of the server settings. Opening it logs the user on: the
 * server's version must match this client's, the password must be the user's and the user
 * enabled; while it is open the store works on the server and the user is logged on there.
 */
public class ServerConnection implements MTServerConnection {

    /** The version of the server database this client works with. */
    static final String VERSION = "1.0.0";
    /** The name of the server's own database on the Derby network server. */
    static final String DATABASE = "mtserver";

    private final DerbyStore store;
    private final Server server;
    private final ServerImpl mtServer = new ServerImpl(this);
    /**
     * The message service gets this connection through a supplier, as the field is set before the
     * constructor body runs.
     */
    private final ServerMessageService messages = new ServerMessageService(() -> this);
    private String username;
    private String password;
    /**
     * Volatile because isOpen and db() read it without the lock that open and close hold while
     * they change it.
     */
    private volatile Db db;
    private ServerUserImpl user;
    private long sessionID;

    ServerConnection(DerbyStore store, Server server) {
        this.store = store;
        this.server = server;
    }

    /**
     * @return the network URL of a database on the server
     */
    String url(String database) {
        return "jdbc:derby://" + server.getHostname() + ":" + server.getHttpPort() + "/" + database;
    }

    static Db connect(String url) throws SQLException {
        Connection c = DriverManager.getConnection(url);
        // Each statement commits on its own; no statement waits for a commit call.
        c.setAutoCommit(true);
        return new Db(c);
    }

    @Override
    public synchronized void open() throws IOException, VersionException, DisabledUserException {
        // A second open while logged on does nothing and checks no credentials.
        if (db != null) {
            return;
        }
        try {
            db = connect(url(DATABASE));
        } catch (SQLException ex) {
            throw new IOException("Cannot reach the repository server " + server.getHostname(), ex);
        }
        try {
            String serverVersion = db.string("SELECT VERSION FROM MT_SERVER_INFO");
            ServerVersion mine = ServerVersion.fromString(VERSION);
            ServerVersion theirs = ServerVersion.fromString(serverVersion);
            // Only major and minor must agree: a server at 1.0.7 is accepted, one at 1.1.0 is
            // refused.
            if (mine.getMajor() != theirs.getMajor() || mine.getMinor() != theirs.getMinor()) {
                throw new VersionException(VERSION, serverVersion);
            }
            ServerUserImpl u = ServerUserImpl.byName(this, username);
            // An unknown user, a missing password and a wrong one all get the same refusal, so the
            // reply does not say which it was.
            if (u == null || password == null || !u.hasPassword(password.toCharArray())) {
                log(username, "Log-on refused");
                throw new ServiceConnectException("Unauthorized");
            }
            // A disabled user is told so only after giving the right password.
            if (!u.isEnabled()) {
                log(username, "Log-on refused: the user is disabled");
                throw new DisabledUserException("The user " + username + " is disabled");
            }
            // user is set only once both checks pass; sessionID keeps the row that close deletes.
            user = u;
            sessionID = db.insert("INSERT INTO MT_SESSION (USER_NAME, LOGGED_ON) VALUES (?,?)", username, new Date());
            log(username, "Logged on");
        } catch (VersionException | DisabledUserException | RuntimeException ex) {
            closeDatabase();
            throw ex;
        }
        // The store is told only once the session row and log line are written.
        store.serverOpened(this);
    }

    /**
     * Logs off: closes the server repository open in the store, ends the session and closes the
     * server's database. A server that stopped is left as it is.
     */
    @Override
    public void close() {
        if (db == null) {
            return;
        }
        // A server repository open in the store is closed first, while the server database can
        // still be reached.
        StoreConnection open = store.localConnection();
        if (open instanceof ServerRepositoryConnection) {
            open.close();
        }
        // Held while the session ends, so open cannot run in between.
        synchronized (this) {
            try {
                db.update("DELETE FROM MT_SESSION WHERE ID = ?", sessionID);
                log(username, "Logged off");
            } catch (MTAccessException ex) {
                Logger.getLogger(ServerConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            store.serverClosed(this);
            closeDatabase();
        }
    }

    private void closeDatabase() {
        try {
            db.getConnection().close();
        } catch (SQLException ex) {
            Logger.getLogger(ServerConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared even when closing failed, so the connection counts as closed afterwards.
        db = null;
        user = null;
    }

    @Override
    public boolean isOpen() {
        return db != null;
    }

    /**
     * @return the server's database as a data source; closing it logs off
     */
    @Override
    public MTDataSource getDataSource() {
        return this::close;
    }

    /**
     * @return the server's database, open
     * @throws MTAccessException when the connection is not open
     */
    Db db() {
        // The volatile field is read once, so a close on another thread cannot turn it null
        // between the check and the return.
        Db d = db;
        if (d == null) {
            throw new MTAccessException("Not logged on to the repository server");
        }
        return d;
    }

    /**
     * Adds a line to the server log.
     */
    void log(String userName, String message) {
        // Goes through db(), so logging while logged off throws MTAccessException; open logs only
        // after db is set.
        db().insert("INSERT INTO MT_LOG (LOGGED, USER_NAME, MESSAGE) VALUES (?,?,?)", new Date(), userName, message);
    }

    /**
     * Adds a line from the user logged on to the server log.
     */
    void log(String message) {
        log(username, message);
    }

    DerbyStore store() {
        return store;
    }

    /**
     * @return the user logged on, or null when the connection is closed
     */
    ServerUserImpl getUser() {
        return user;
    }

    MTServer getMTServer() {
        return mtServer;
    }

    /**
     * @return the server's service of that kind, or null when it has none
     */
    <T> T service(Class<T> serviceClass) {
        // Only the interfaces ServerImpl implements count as services: RepositoryService gives
        // that ServerImpl, any other class gives null.
        return serviceClass.isInstance(mtServer) ? serviceClass.cast(mtServer) : null;
    }

    /**
     * @return the id of the server repository open in the store, or 0 when none is
     */
    long currentRepositoryID() {
        StoreConnection open = store.localConnection();
        return open instanceof ServerRepositoryConnection ? open.getRepositoryID() : 0;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public MessageService getMessageService() {
        return messages;
    }
}
