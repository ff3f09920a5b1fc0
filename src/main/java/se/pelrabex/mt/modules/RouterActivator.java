/*
 * Registers one StraightEdgeRouter as an EdgeRouter, which reaches the shell through
 * ShellInjector's setEdgeRouters. stop is empty because the framework drops the registration
 * itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.mt.router.StraightEdgeRouter;

/**
 * Activator of the router module: registers the router that lays edges as straight lines.
 */
public class RouterActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(EdgeRouter.class, new StraightEdgeRouter(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
