/*
 * Registers one ReportPublishService under PublishService when the bundle starts, without
 * properties; stop is empty because the framework withdraws a stopped bundle's services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.mt.publish.ReportPublishService;

/**
 * Activator of the custom-publish module: registers the publish service of the report profiles,
 * which the publish wizard and the command line's custom export (-e) use.
 */
public class CustomPublishActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(PublishService.class, new ReportPublishService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
