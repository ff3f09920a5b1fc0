/*
 * Puts one ScriptActions instance into the OSGi service registry under Actions when the bundle
 * starts, with no properties; stop does nothing, as the framework withdraws a stopped bundle's
 * services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.mt.actions.ScriptActions;

/**
 * Activator of the actions module: registers the script actions (the command line's -s and the script
 * actions window).
 */
public class ActionsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(Actions.class, new ScriptActions(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
