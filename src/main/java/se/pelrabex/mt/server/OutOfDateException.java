/*
 * Reports a refused save because the stored object changed after it was read; only the message
 * sets it apart from LockException.
 */
package se.pelrabex.mt.server;

import java.util.Map;

/**
 * Thrown when a model or symbol was changed by another user since it was read, so a change based
 * on the old state can't be saved. It names the object (its title in each language) and the user
 * who changed it.
 */
public class OutOfDateException extends ConcurrentChangeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param id the id of the object
     * @param model true for a model, false for a symbol
     * @param userID the user name of the other user
     * @param userFullName the full name of the other user
     * @param objectNames the object's title by language id
     */
    public OutOfDateException(String id, boolean model, String userID, String userFullName,
            Map<Long, String> objectNames) {
        // For user u1 and id m7 the message reads "Changed by u1: m7"; code that needs the parts
        // should use the getters rather than parse it.
        super("Changed by " + userID + ": " + id, id, model, userID, userFullName, objectNames);
    }
}
