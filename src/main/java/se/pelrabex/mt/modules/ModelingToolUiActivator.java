package se.pelrabex.mt.modules;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.selectors.ModelMultiChooser;

/**
 * Activator of the modeling-tool-ui module: hands the chooser of several models to the widget
 * factory while there is one.
 */
public class ModelingToolUiActivator implements BundleActivator {

    private ServiceTracker<WidgetFactory, WidgetFactory> widgetsTracker;

    @Override
    public void start(BundleContext context) {
        ModelMultiChooser models = new ModelMultiChooser();
        widgetsTracker = new ServiceTracker<WidgetFactory, WidgetFactory>(context, WidgetFactory.class, null) {
            @Override
            public WidgetFactory addingService(ServiceReference<WidgetFactory> reference) {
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
