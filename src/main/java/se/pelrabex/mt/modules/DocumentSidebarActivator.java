/*
 * Registers one RepositoryDocumentService under DocumentService when the bundle starts, without
 * properties; stop is empty because the framework withdraws a stopped bundle's services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.mt.documents.RepositoryDocumentService;

/**
 * Activator of the document-sidebar module: registers the documents of the repository as the
 * document service that the main window shows as the Documents sidebar.
 */
public class DocumentSidebarActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(DocumentService.class, new RepositoryDocumentService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
