/*
 * Turns prepared attribute values into display. createSwingPresenter wraps the same text that
 * stringPresentation gives in a padded label, so a value reads alike in a widget and in plain
 * text. It accepts every StandardDataType, including the RICH_TEXT that TextAttributeEditor does
 * not edit.
 */
package se.pelrabex.mt.propertieseditor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Shows values of the standard data types as one line of text: rich text without its markup,
 * numbers to the right.
 */
public class TextAttributePresenter implements AttributePresenter {

    @Override
    public boolean isSupported(AttributeDataType type) {
        return type instanceof StandardDataType;
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
            String valueHolderUUID) {
        return new PreparedValue(value, refinement, dataType);
    }

    @Override
    public Component createSwingPresenter(PreparedAttribute attribute, WidgetType type) {
        JLabel label = new JLabel(stringPresentation(attribute));
        // Two pixels of padding on the left and right keep the text off the cell edges.
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        if (attribute.getDataType() == StandardDataType.NUMBER) {
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        return label;
    }

    @Override
    public String stringPresentation(PreparedAttribute attribute) {
        String value = attribute.getValue();
        // A missing value shows as empty text, never as "null".
        if (value == null) {
            return "";
        }
        if (attribute.getDataType() == StandardDataType.RICH_TEXT) {
            // After the tags are removed, every run of whitespace, newlines included, becomes one
            // space, so a description of several lines shows on one line.
            return StringUtil.removeTags(value).replaceAll("\\s+", " ");
        }
        return value;
    }
}
