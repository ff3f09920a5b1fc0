package se.pelrabex.extensions.ui.editors;

/**
 * An editor of objects such as models, symbols and documents (their properties, attributes,
 * description, permissions, ...), made by an {@link EditorFactory}.
 */
public interface Editor {

    /**
     * Starts editing the object that the support was made for, near the given screen position;
     * -1, -1 or 0, 0 leave the placement to the editor.
     */
    void startEdit(EditSupport support, int x, int y);
}
