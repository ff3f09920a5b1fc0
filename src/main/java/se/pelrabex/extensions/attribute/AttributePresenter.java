package se.pelrabex.extensions.attribute;

import java.awt.Component;

/**
 * Shows attribute values of the data types it supports, as a component or as plain text.
 */
public interface AttributePresenter extends AttributeWidget {

    /**
     * @param attribute a prepared value
     * @param type where the component is shown
     * @return a component showing the value
     */
    Component createSwingPresenter(PreparedAttribute attribute, WidgetType type);

    /**
     * @param attribute a prepared value
     * @return the value as plain text
     */
    String stringPresentation(PreparedAttribute attribute);
}
