/*
 * Registers two DrawableFactory services, the core one first and then the swimlane one, both
 * without properties. Anyone who looks up DrawableFactory finds both under the same interface, and
 * stop leaves their removal to the framework.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.core.drawables.SwimlaneDrawableFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.mt.drawables.CoreDrawableFactory;

/**
 * Activator of the core-drawables module: registers the factory of the drawables of the core
 * symbol variants, and the one that draws the swimlane types' symbols as lanes in swimlane
 * models.
 */
public class CoreDrawablesActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableFactory.class, new CoreDrawableFactory(), null);
        context.registerService(DrawableFactory.class, new SwimlaneDrawableFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
