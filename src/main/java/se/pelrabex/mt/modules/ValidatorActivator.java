/*
 * Registers one ModelValidator as a ValidatorService, which ShellInjector forwards to the shell
 * actions. stop is empty because the framework removes the registration when the bundle stops.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.mt.validator.ModelValidator;

/**
 * Activator of the validator module: registers the validator of the Tools menu.
 */
public class ValidatorActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(ValidatorService.class, new ModelValidator(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
