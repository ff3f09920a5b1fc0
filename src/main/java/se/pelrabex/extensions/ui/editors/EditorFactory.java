package se.pelrabex.extensions.ui.editors;

/**
 * A service that edits some kinds of objects: it tells whether it supports an object in a
 * requested context and makes the {@link Editor} for it.
 */
public interface EditorFactory {

    /**
     * Returns whether and how this factory can edit the object.
     *
     * @param object the object to edit
     * @param requestedContext the part to edit ("description", "attributes", "permissions", ...),
     * or null or empty for the default
     */
    EditSupport getSupport(Object object, String requestedContext);

    /**
     * Returns the editor for an object that the given support, made by this factory, supports.
     */
    Editor getEditor(EditSupport support);
}
