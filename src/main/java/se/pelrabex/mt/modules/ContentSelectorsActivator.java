/*
 * Registers one ContentSelectorFactoryImpl under ContentSelectorFactory when the bundle starts,
 * without properties; stop is empty because the framework withdraws a stopped bundle's services
 * itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.ContentSelectorFactoryImpl;

/**
 * Activator of the content-selectors module: registers the factory of the selectors in which the
 * user picks a model or a symbol of the current workspace.
 */
public class ContentSelectorsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(ContentSelectorFactory.class, new ContentSelectorFactoryImpl(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
