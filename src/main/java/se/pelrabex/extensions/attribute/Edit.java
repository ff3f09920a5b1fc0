package se.pelrabex.extensions.attribute;

/**
 * One attribute value under edit: the prepared value an editor starts from and the place the
 * edited value is written to.
 */
public interface Edit {

    /**
     * @return the prepared value being edited
     */
    PreparedAttribute getPreparedAttribute();

    /**
     * @param value the edited value, as stored
     */
    void setValue(String value);
}
