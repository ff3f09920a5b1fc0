/*
 * Describes one revision of a model or symbol: its number, the revision it was made from, and
 * whether it is locked.
 */
package se.pelrabex.extensions.store;

/**
 * One revision of a model or symbol.
 */
public interface MTRevisionInfo {

    /**
     * @return the id of the model or symbol as it was in this revision
     */
    long getID();

    int getRevision();

    /**
     * @return the revision this one was made from
     */
    int getParentRevision();

    boolean isLocked();
}
