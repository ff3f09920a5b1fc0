package se.pelrabex.extensions.attribute;

/**
 * A kind of attribute value (text, number, date, rich text, ...), registered as a service and
 * named by the data type id that an attribute type stores.
 */
public interface AttributeDataType {

    /**
     * @return the id that attribute types name this data type by, e.g. "se.pelrabex.rich.text"
     */
    String getID();
}
