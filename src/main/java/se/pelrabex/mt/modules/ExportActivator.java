/*
 * Creates one BmtExportService and registers it as MTExportService, then gives that same instance
 * to the two ExportService entries registered after it, so both menu entries write through one
 * exporter. All three registrations pass no properties, and stop is empty.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.mt.exchange.BmtExportService;
import se.pelrabex.mt.exp.ExportCurrentImpl;
import se.pelrabex.mt.exp.ExportServiceImpl;

/**
 * Activator of the export module: registers the service that writes repository content to a
 * .bmt export file, and the File &gt; Export entries for the repository content and the current
 * model.
 */
public class ExportActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        BmtExportService exportService = new BmtExportService();
        context.registerService(MTExportService.class, exportService, null);
        // Both entries share the interface ExportService, so a lookup of that interface finds
        // both.
        context.registerService(ExportService.class, new ExportServiceImpl(exportService), null);
        context.registerService(ExportService.class, new ExportCurrentImpl(exportService), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
