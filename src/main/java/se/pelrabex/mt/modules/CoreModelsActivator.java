package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;

/**
 * Activator of the core-models module: registers the model, symbol and edge types the program
 * ships, with their modeling rules and look and feel.
 */
public class CoreModelsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        CoreModelExtension extension = new CoreModelExtension();
        context.registerService(ModelExtension.class, extension, null);
        context.registerService(ModelingRules.class, new CoreModelingRules(extension), null);
        context.registerService(ModelingLookAndFeel.class, new CoreModelingLookAndFeel(extension), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
