package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.messaging.MessageService;

/**
 * A connection to a repository server, logged on with the user name and password set before it is
 * opened. While it is open the store reaches the server's repositories, users and drafts through
 * it.
 */
public interface MTServerConnection extends MTConnection {

    /**
     * @return the server settings this connection was made for
     */
    Server getServer();

    /**
     * Sets the user name the next {@link #open()} logs on with.
     *
     * @param username the user name
     */
    void setUsername(String username);

    /**
     * Sets the password the next {@link #open()} logs on with.
     *
     * @param password the password
     */
    void setPassword(String password);

    /**
     * @return the service that tells this client about changes made on the server while the
     *         connection is open
     */
    MessageService getMessageService();
}
