/*
 * Creates one CoreModelExtension and registers it as the ModelExtension, then builds the core
 * modeling rules and the core look and feel on that same instance, so all three services work from
 * one extension object. The swimlane look and feel and its action provider are separate objects,
 * registered beside them under the same interfaces. No properties are passed, and stop is empty.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;
import se.pelrabex.swimlane.SwimlaneLookAndFeel;
import se.pelrabex.swimlane.ui.ActionProvider;

/**
 * Activator of the core-models module: registers the model, symbol and edge types the program
 * ships, with their modeling rules and look and feel, and the swimlane model's lanes.
 */
public class CoreModelsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        // The one instance that the rules and the look and feel below are built on.
        CoreModelExtension extension = new CoreModelExtension();
        context.registerService(ModelExtension.class, extension, null);
        context.registerService(ModelingRules.class, new CoreModelingRules(extension), null);
        context.registerService(ModelingLookAndFeel.class, new CoreModelingLookAndFeel(extension), null);
        // The swimlane model's lanes: placing one, and the actions of its context menu.
        context.registerService(ModelingLookAndFeel.class, new SwimlaneLookAndFeel(), null);
        context.registerService(ModelingActionProvider.class, new ActionProvider(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
