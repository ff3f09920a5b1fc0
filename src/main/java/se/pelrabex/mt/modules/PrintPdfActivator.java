/*
 * Registers a single PdfPrintService under the PrintService interface. stop is empty because the
 * framework withdraws the registration itself when the bundle stops.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.mt.print.PdfPrintService;

/**
 * Activator of the print-pdf module: registers the service behind File &gt; Print to PDF.
 */
public class PrintPdfActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(PrintService.class, new PdfPrintService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
