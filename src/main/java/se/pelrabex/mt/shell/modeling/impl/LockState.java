package se.pelrabex.mt.shell.modeling.impl;

/**
 * Whether the user can change a model open in the editor, and if not, why.
 */
public enum LockState {
    /** The user can change the model. */
    EDITABLE,
    /** The user lacks the permission to write the model. */
    NO_PERMISSION,
    /** The model's revision is locked. */
    REVISION_LOCKED,
    /** The editor has let go of the model, which is closing. */
    RELEASED
}
