/*
 * Makes one BmtImportService and registers that same instance twice: directly as MTImportService,
 * and wrapped in ImportServiceImpl as the ImportService that ShellInjector passes on to the shell
 * actions. stop is empty because the framework withdraws both registrations itself when the bundle
 * stops.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.mt.exchange.BmtImportService;
import se.pelrabex.mt.imp.ImportServiceImpl;

/**
 * Activator of the import module: registers the service that reads a .bmt export file into the
 * current repository, and the File &gt; Import entry for it.
 */
public class ImportActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        BmtImportService importService = new BmtImportService();
        context.registerService(MTImportService.class, importService, null);
        context.registerService(ImportService.class, new ImportServiceImpl(importService), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
