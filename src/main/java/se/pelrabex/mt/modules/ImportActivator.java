package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.mt.exchange.BmtImportService;

/**
 * Activator of the import module: registers the service that reads a .bmt export file into the
 * current repository.
 */
public class ImportActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(MTImportService.class, new BmtImportService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
