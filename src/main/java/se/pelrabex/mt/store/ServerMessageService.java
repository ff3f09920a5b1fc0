/*
 * Answers the messaging extension from whatever server connection the supplier gives at the moment
 * of each call, so the service follows the server the store is on when asked, not the one it had
 * when built. Each method fetches the connection afresh. A null or closed connection counts as no
 * server: there is no user, no lost connection and nothing to close. Session lookups and the
 * liveness check go to the server's database through that connection's Db.
 */
package se.pelrabex.mt.store;

import java.sql.SQLException;
import java.util.function.Supplier;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * What a repository server tells its clients, read from the server's database: who is logged on
 * now, and whether the server can still be reached. One serves a server connection; the one the
 * mt-data-sources module registers follows the server the store is logged on to.
 */
public class ServerMessageService implements MessageService {

    /**
     * Seconds the JDBC driver may wait for the server to answer the validity check, so a server
     * that hangs makes isConnectionLost block for about this long.
     */
    private static final int TIMEOUT_SECONDS = 10;

    private final Supplier<ServerConnection> connection;

    /**
     * @param store the store whose server connection, when it has one, the service follows
     */
    public ServerMessageService(DerbyStore store) {
        this(store::server);
    }

    ServerMessageService(Supplier<ServerConnection> connection) {
        this.connection = connection;
    }

    /**
     * @return the user of that name if one of the server's sessions is the user's; null when no
     *         server connection is open
     */
    @Override
    public MTUserHeader getUser(String userName) {
        ServerConnection c = connection.get();
        if (c == null || !c.isOpen()
                || c.db().number("SELECT COUNT(*) FROM MT_SESSION WHERE USER_NAME = ?", userName) == 0) {
            return null;
        }
        return ServerUserImpl.byName(c, userName);
    }

    /**
     * @return true when a server connection is open but the server no longer answers
     */
    @Override
    public boolean isConnectionLost() {
        ServerConnection c = connection.get();
        if (c == null || !c.isOpen()) {
            return false;
        }
        Db db = c.db();
        try {
            // The check runs under the Db's monitor, so it waits for any other code that holds
            // that monitor.
            synchronized (db) {
                return !db.getConnection().isValid(TIMEOUT_SECONDS);
            }
        } catch (SQLException ex) {
            // A check that fails is reported as a lost connection, not as a healthy one.
            return true;
        }
    }

    /**
     * Logs the server connection off.
     */
    @Override
    public void dispose() {
        ServerConnection c = connection.get();
        if (c != null) {
            c.close();
        }
    }
}
