/*
 * Holds the three parts of a prepared attribute, set once in the constructor and never changed;
 * the number aggregator builds its result as one of these.
 */
package se.pelrabex.mt.propertieseditor;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * An attribute value as the presenter, editor and aggregators of the standard data types prepare
 * it: the stored text itself.
 */
class PreparedValue implements PreparedAttribute {

    private final String value;
    private final String refinement;
    private final AttributeDataType dataType;

    /**
     * Nothing is checked, so nulls are kept and returned as given.
     */
    PreparedValue(String value, String refinement, AttributeDataType dataType) {
        this.value = value;
        this.refinement = refinement;
        this.dataType = dataType;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getRefinement() {
        return refinement;
    }

    @Override
    public AttributeDataType getDataType() {
        return dataType;
    }
}
