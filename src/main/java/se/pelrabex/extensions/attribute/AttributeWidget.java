package se.pelrabex.extensions.attribute;

/**
 * What attribute presenters and editors share: the data types they support and the preparing of
 * a stored value before it is shown or edited in a widget.
 */
public interface AttributeWidget {

    /**
     * Where a widget is shown.
     */
    enum WidgetType {
        /** In a table cell. */
        CELL,
        /** In a dialog, which keeps the values its widgets hold when it is confirmed. */
        DIALOG
    }

    /**
     * @param type a data type
     * @return whether this widget handles values of that type
     */
    boolean isSupported(AttributeDataType type);

    /**
     * Prepares a stored value; called off the event dispatch thread.
     * @param value the stored value
     * @param refinement the refinement of the attribute type
     * @param dataType the data type of the value
     * @param valueHolderUUID the UUID of the object that holds the value
     * @return the prepared value
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID);
}
