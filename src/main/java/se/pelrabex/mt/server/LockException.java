/*
 * Reports a conflict with a lock held by another user; it adds nothing to its superclass but the
 * message.
 */
package se.pelrabex.mt.server;

import java.util.Map;

/**
 * Thrown when a model or symbol can't be changed because another user holds its lock. It names
 * the object (its title in each language) and the user who holds the lock.
 */
public class LockException extends ConcurrentChangeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param id the id of the object
     * @param model true for a model, false for a symbol
     * @param userID the user name of the other user
     * @param userFullName the full name of the other user
     * @param objectNames the object's title by language id
     */
    public LockException(String id, boolean model, String userID, String userFullName,
            Map<Long, String> objectNames) {
        // The message joins user name and object id: user u1 and id m7 give "Locked by u1: m7",
        // and a null user prints as "null".
        super("Locked by " + userID + ": " + id, id, model, userID, userFullName, objectNames);
    }
}
