package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.propertieseditor.PropertiesEditorFactory;

/**
 * Activator of the properties-editor module: registers the editor factory of the properties
 * (title, description, status, categories) of models and symbols.
 */
public class PropertiesEditorActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(EditorFactory.class, new PropertiesEditorFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
