/*
 * Registers two services once, and keeps one ModelMultiChooser plugged into every WidgetFactory
 * the tracker sees. The same chooser instance and the same MTModelHeader key are used to add it
 * when a factory arrives and to remove it when the factory leaves. Removal also happens when stop
 * closes the tracker, so the two calls must stay symmetric.
 */
package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.selectors.ModelMultiChooser;
import se.pelrabex.mt.shell.modeling.impl.BreakdownActionProvider;
import se.pelrabex.mt.shell.modeling.impl.dnd.ImageImporter;

/**
 * Activator of the modeling-tool-ui module: registers the model editor's shortcuts and the
 * import of an image file dropped on a symbol, and hands the chooser of several models to the
 * widget factory while there is one.
 */
public class ModelingToolUiActivator implements BundleActivator {

    private ServiceTracker<WidgetFactory, WidgetFactory> widgetsTracker;

    @Override
    public void start(BundleContext context) {
        context.registerService(ModelingActionProvider.class, new BreakdownActionProvider(), null);
        context.registerService(DropImport.class, new ImageImporter(), null);
        // Made once per start and shared by all factories, because removeMultiChooserWidget is
        // given this same instance.
        ModelMultiChooser models = new ModelMultiChooser();
        widgetsTracker = new ServiceTracker<WidgetFactory, WidgetFactory>(context, WidgetFactory.class, null) {
            @Override
            public WidgetFactory addingService(ServiceReference<WidgetFactory> reference) {
                // The superclass gets the service object from the framework. Returning it makes
                // the tracker keep it and later pass it to removedService.
                WidgetFactory widgets = super.addingService(reference);
                widgets.addMultiChooserWidget(models, MTModelHeader.class);
                return widgets;
            }

            @Override
            public void removedService(ServiceReference<WidgetFactory> reference, WidgetFactory widgets) {
                widgets.removeMultiChooserWidget(models, MTModelHeader.class);
                super.removedService(reference, widgets);
            }
        };
        widgetsTracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        widgetsTracker.close();
    }
}
