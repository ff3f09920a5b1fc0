package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTStatus;

/**
 * Listens for the statuses of the current repository being added, removed and changed.
 */
public interface MTStatusListener {

    /**
     * A status was added.
     *
     * @param status the new status
     */
    void statusAdded(MTStatus status);

    /**
     * A status was removed.
     *
     * @param statusID the id of the removed status
     */
    void statusRemoved(long statusID);

    /**
     * A status was changed.
     *
     * @param status the changed status
     */
    void statusChanged(MTStatus status);
}
