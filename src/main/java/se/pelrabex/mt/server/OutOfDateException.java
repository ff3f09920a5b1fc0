package se.pelrabex.mt.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when a model or symbol was changed by another user since it was read, so a change based
 * on the old state can't be saved. It names the object (its title in each language) and the user
 * who changed it.
 */
public class OutOfDateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final boolean model;
    private final String userID;
    private final String userFullName;
    private final Map<Long, String> objectNames;

    /**
     * @param id the id of the object
     * @param model true for a model, false for a symbol
     * @param userID the user name of the other user
     * @param userFullName the full name of the other user
     * @param objectNames the object's title by language id
     */
    public OutOfDateException(String id, boolean model, String userID, String userFullName,
            Map<Long, String> objectNames) {
        super("Changed by " + userID + ": " + id);
        this.id = id;
        this.model = model;
        this.userID = userID;
        this.userFullName = userFullName;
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
        return objectNames.get(languageID);
    }
}
