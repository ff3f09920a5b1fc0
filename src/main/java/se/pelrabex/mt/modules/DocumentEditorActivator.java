/*
 * Registers one DocumentEditorFactory under EditorFactory when the bundle starts, without
 * properties; stop is empty because the framework withdraws a stopped bundle's services itself.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.documents.DocumentEditorFactory;

/**
 * Activator of the document-editor module: registers the editor factory that opens documents
 * and edits their title, types and target.
 */
public class DocumentEditorActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(EditorFactory.class, new DocumentEditorFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
