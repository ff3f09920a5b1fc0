package se.pelrabex.extensions.attribute;

/**
 * An attribute value made ready for showing or editing by a presenter, editor or aggregator.
 */
public interface PreparedAttribute {

    /**
     * @return the value as text
     */
    String getValue();

    /**
     * @return the refinement of the attribute type the value belongs to
     */
    String getRefinement();

    /**
     * @return the data type of the value
     */
    AttributeDataType getDataType();
}
