/*
 * Publishes everything the properties editor needs as separate services at start, with no tracking
 * and no teardown. ShellInjector collects each kind through its own setter, so a new piece must be
 * registered under the interface that setter is bound to.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.propertieseditor.NumberAggregator;
import se.pelrabex.mt.propertieseditor.PropertiesEditorFactory;
import se.pelrabex.mt.propertieseditor.StandardDataType;
import se.pelrabex.mt.propertieseditor.TextAttributeEditor;
import se.pelrabex.mt.propertieseditor.TextAttributePresenter;

/**
 * Activator of the properties-editor module: registers the editor factory of the properties
 * (title, status, categories, descriptions, attributes, permissions) of models and symbols, and
 * the attribute data types of the repository configurations with the presenter that shows their
 * values, the editor that edits them and the aggregators of the attribute table's footer.
 */
public class PropertiesEditorActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(EditorFactory.class, new PropertiesEditorFactory(), null);
        // Each enum constant becomes its own AttributeDataType registration, so a new constant is
        // published without changing this loop.
        for (StandardDataType dataType : StandardDataType.values()) {
            context.registerService(AttributeDataType.class, dataType, null);
        }
        context.registerService(AttributePresenter.class, new TextAttributePresenter(), null);
        context.registerService(AttributeEditor.class, new TextAttributeEditor(), null);
        // Two aggregator registrations of the same class that differ only in the constructor flag.
        // Both reach the shell together in the one array that setAttributeAggregators receives.
        context.registerService(AttributeAggregator.class, new NumberAggregator(false), null);
        context.registerService(AttributeAggregator.class, new NumberAggregator(true), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
