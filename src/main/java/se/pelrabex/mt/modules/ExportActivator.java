package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.mt.exchange.BmtExportService;

/**
 * Activator of the export module: registers the service that writes repository content to a
 * .bmt export file.
 */
public class ExportActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTExportService.class, new BmtExportService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
