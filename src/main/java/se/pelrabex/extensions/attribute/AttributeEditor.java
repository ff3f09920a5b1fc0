package se.pelrabex.extensions.attribute;

import java.util.Set;

import javax.swing.JComponent;

/**
 * Edits attribute values of the data types it supports in a component.
 */
public interface AttributeEditor extends AttributeWidget {

    /**
     * @return the editor's name as shown to the user
     */
    String getName();

    /**
     * @return the editor's id
     */
    String getID();

    /**
     * @return where this editor can be shown
     */
    Set<WidgetType> getSupportedWidgetTypes();

    /**
     * @param edit the value being edited; the component writes the new value to it
     * @param callback told when editing starts, stops or is cancelled
     * @param type where the component is shown
     * @return the editing component
     */
    JComponent createSwingEditor(Edit edit, EditCallback callback, WidgetType type);
}
