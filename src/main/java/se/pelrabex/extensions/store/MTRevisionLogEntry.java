/*
 * One entry in the log of a model or symbol, telling when it happened, who did it and any message.
 * The entry either starts a new revision or records an event within the current one. getTrigger
 * links an entry to the entry whose operation caused it.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * One entry of the revision log of a model or symbol.
 */
public interface MTRevisionLogEntry {

    Date getTimestamp();

    MTUserHeader getUser();

    /**
     * @return the message the user wrote, or null
     */
    String getMessage();

    /**
     * @return true if the entry starts a new revision
     */
    boolean isNewRevision();

    LogEventType getEventType();

    /**
     * @return the entry of the object whose operation caused this one, or null
     */
    MTRevisionLogEntry getTrigger();

    /**
     * What happened in a log entry that does not start a new revision.
     */
    enum LogEventType {
        /** The revision was locked. */
        REVISION_LOCKED,
        /** The object was changed within its current revision. */
        CHANGES_IN_REVISION
    }
}
