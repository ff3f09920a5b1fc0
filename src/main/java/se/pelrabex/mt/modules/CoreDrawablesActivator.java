package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.mt.drawables.CoreDrawableFactory;

/**
 * Activator of the core-drawables module: registers the factory of the drawables of the core
 * symbol variants.
 */
public class CoreDrawablesActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableFactory.class, new CoreDrawableFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
