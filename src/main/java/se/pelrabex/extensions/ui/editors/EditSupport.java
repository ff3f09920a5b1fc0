package se.pelrabex.extensions.ui.editors;

/**
 * An {@link EditorFactory}'s answer to whether it can edit a given object in a given context;
 * when it can, it is handed on to the {@link Editor} that does the editing.
 */
public interface EditSupport {

    /**
     * Returns whether the factory that made this answer can edit the object.
     */
    boolean isSupporting();
}
