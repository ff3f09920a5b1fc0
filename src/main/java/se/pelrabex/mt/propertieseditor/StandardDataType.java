/*
 * Names the three standard attribute data types by the IDs that attribute types refer to. It also
 * holds the number parsing the text editor uses to decide whether a number field's text may be
 * kept.
 */
package se.pelrabex.mt.propertieseditor;

import java.math.BigDecimal;

import se.pelrabex.extensions.attribute.AttributeDataType;

/**
 * The data types of attribute values that the repository configurations use: plain text, numbers
 * and rich text (the descriptions).
 */
public enum StandardDataType implements AttributeDataType {

    TEXT("se.pelrabex.text"),
    NUMBER("se.pelrabex.number"),
    RICH_TEXT("se.pelrabex.rich.text");

    private final String id;

    StandardDataType(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * @return the number a stored value stands for, or null if it is empty or no number
     */
    static BigDecimal parseNumber(String value) {
        // Blank input means no number, not zero; surrounding spaces are trimmed, so " 12.5 " gives
        // 12.5, while "12,5" or "1e" make BigDecimal throw and give null.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
