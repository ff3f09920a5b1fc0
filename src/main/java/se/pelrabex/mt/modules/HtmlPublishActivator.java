/*
 * Registers two independent services when the bundle starts, the HTML publish service and the
 * folder upload service, each under its own interface and without properties; stop does nothing,
 * since the framework removes a stopped bundle's services.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.publish.FolderUploadService;
import se.pelrabex.mt.publish.HtmlPublishService;

/**
 * Activator of the html-publish module: registers the publish service of the HTML profiles and
 * the upload service of folder targets, which the publish wizard offers for every publication.
 */
public class HtmlPublishActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(PublishService.class, new HtmlPublishService(), null);
        context.registerService(UploadService.class, new FolderUploadService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
