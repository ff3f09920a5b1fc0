/*
 * A checked exception for a store that fails because another user changed or locked the object. It
 * carries the cause as an int constant, the user who made the change, the object's title, and
 * whether the object is a model or a symbol. Its message sums these up.
 */
package se.pelrabex.extensions.store;

/**
 * Thrown when a change can't be stored because another user has changed the object since it was
 * read (cause {@link #OUT_OF_DATE}) or holds a lock on it (cause {@link #LOCKED}).
 */
public class MTRemoteChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The object was changed by another user since it was read. */
    public static final int OUT_OF_DATE = 0;

    /** The object is locked by another user. */
    public static final int LOCKED = 1;

    /**
     * The value is not checked against the constants, so any int is kept as given.
     */
    private final int changeCause;
    private final String userName;
    private final String userFullName;
    private final String dataObjectName;
    private final boolean model;

    /**
     * @param changeCause {@link #OUT_OF_DATE} or {@link #LOCKED}
     * @param userName the user name of the user who changed or locked the object
     * @param userFullName the full name of that user
     * @param dataObjectName the title of the object
     * @param dataObjectID the id of the object
     * @param model true if the object is a model, false if it is a symbol
     */
    public MTRemoteChangeException(int changeCause, String userName, String userFullName,
            String dataObjectName, String dataObjectID, boolean model) {
        // Only LOCKED gives "Locked by"; every other cause, including values other than the two
        // constants, reads "Changed by". With cause LOCKED, user name u1, title Order and id 42,
        // the message is "Locked by u1: Order (42)". The id appears only in the message, since no
        // field keeps it.
        super((changeCause == LOCKED ? "Locked by " : "Changed by ") + userName + ": " + dataObjectName
                + " (" + dataObjectID + ")");
        this.changeCause = changeCause;
        this.userName = userName;
        this.userFullName = userFullName;
        this.dataObjectName = dataObjectName;
        this.model = model;
    }

    /**
     * @return {@link #OUT_OF_DATE} or {@link #LOCKED}
     */
    public int getChangeCause() {
        return changeCause;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getDataObjectName() {
        return dataObjectName;
    }

    /**
     * @return true if the object is a model, false if it is a symbol
     */
    public boolean isModel() {
        return model;
    }
}
