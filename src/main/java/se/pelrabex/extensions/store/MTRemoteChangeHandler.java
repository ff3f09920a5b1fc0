/*
 * A callback that receives the conflict exception of a change made in the background, such as
 * MTCompleteVertex.queueSave or queueRemove.
 */
package se.pelrabex.extensions.store;

/**
 * Handles a change that failed because another user changed or locked the object.
 */
public interface MTRemoteChangeHandler {

    void remoteChangeException(MTRemoteChangeException exception);
}
