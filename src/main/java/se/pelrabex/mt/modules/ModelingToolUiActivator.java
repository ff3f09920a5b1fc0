package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.shell.modeling.impl.BreakdownActionProvider;
import se.pelrabex.mt.shell.modeling.impl.dnd.ImageImporter;

/**
 * Activator of the modeling-tool-ui module: registers the model editor's shortcuts and the
 * import of an image file dropped on a symbol.
 */
public class ModelingToolUiActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(ModelingActionProvider.class, new BreakdownActionProvider(), null);
        context.registerService(DropImport.class, new ImageImporter(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
