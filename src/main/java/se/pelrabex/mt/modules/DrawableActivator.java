/*
 * Registers one DefaultDrawableSupport under DrawableSupport when the bundle starts, without
 * properties; stop is empty because the framework withdraws a stopped bundle's services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.mt.drawables.DefaultDrawableSupport;

/**
 * Activator of the drawable module: registers the common drawables, such as the one for what no
 * factory draws.
 */
public class DrawableActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DrawableSupport.class, new DefaultDrawableSupport(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
