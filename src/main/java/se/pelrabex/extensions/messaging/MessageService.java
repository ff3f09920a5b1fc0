package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * The messaging between the clients of a repository server: tells who is logged in now.
 */
public interface MessageService {

    /**
     * @param userName a user name
     * @return the user of that name if the user is logged in now, otherwise null
     */
    MTUserHeader getUser(String userName);

    /**
     * @return whether the connection to the server's messaging was lost, so that the client is to
     *         log out
     */
    boolean isConnectionLost();

    /**
     * Leaves the messaging and frees what the service holds; called when the program exits.
     */
    void dispose();
}
