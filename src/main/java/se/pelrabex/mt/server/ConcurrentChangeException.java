/*
 * Carries, for both lock conflicts and out-of-date saves, which object was blocked and by whom, so
 * a handler can report it in any language without another lookup. The class is abstract and its
 * constructor protected, so only subclasses build it, each with its own message.
 */
package se.pelrabex.mt.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when another user stands in the way of a change to a model or symbol. It names the object
 * (its title in each language) and the other user; the subclasses say how that user stands in the
 * way.
 */
public abstract class ConcurrentChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final boolean model;
    private final String userID;
    private final String userFullName;
    private final Map<Long, String> objectNames;

    /**
     * @param message the detail message
     * @param id the id of the object
     * @param model true for a model, false for a symbol
     * @param userID the user name of the other user
     * @param userFullName the full name of the other user
     * @param objectNames the object's title by language id
     */
    protected ConcurrentChangeException(String message, String id, boolean model, String userID,
            String userFullName, Map<Long, String> objectNames) {
        super(message);
        this.id = id;
        this.model = model;
        this.userID = userID;
        this.userFullName = userFullName;
        // The map is copied, so later changes to the caller's map don't reach the exception; null
        // becomes an empty map, so getObjectName never fails on it.
        this.objectNames = objectNames == null
                ? Collections.<Long, String>emptyMap() : new HashMap<>(objectNames);
    }

    public String getId() {
        return id;
    }

    public boolean isModel() {
        return model;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserFullName() {
        return userFullName;
    }

    /**
     * The object's title in that language, or null when it has none there.
     */
    public String getObjectName(long languageID) {
        // The long is boxed for the lookup; a language id absent from the map gives null.
        return objectNames.get(languageID);
    }
}
