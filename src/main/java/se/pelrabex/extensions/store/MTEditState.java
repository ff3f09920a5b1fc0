/*
 * Tells whether the current user may edit an object, split into write permission and revision
 * lock.
 */
package se.pelrabex.extensions.store;

/**
 * Whether the current user can edit an object, and if not, why.
 */
public interface MTEditState {

    boolean isEditable();

    boolean hasWritePermission();

    boolean isRevisionLocked();
}
