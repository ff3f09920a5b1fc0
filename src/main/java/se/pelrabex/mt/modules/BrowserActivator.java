/*
 * Registers one ObjectBrowser as the BrowserService when the bundle starts, with no service
 * properties; stop is empty because the framework withdraws a stopped bundle's services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.mt.browser.ObjectBrowser;

/**
 * Activator of the browser module: registers the object browser of the Tools menu and the start page's Search.
 */
public class BrowserActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(BrowserService.class, new ObjectBrowser(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
