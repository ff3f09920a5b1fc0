/*
 * Keeps at most one Models sidebar registered, built on the store that arrived most recently. The
 * tracker callbacks run on whatever thread the framework uses. They only get or release the store,
 * and they queue all sidebar work onto the event dispatch thread, so register and unregister, and
 * the fields they change, run only there. An arriving store queues register, which first tears
 * down any earlier sidebar. A departing store queues unregister only if it is still the store the
 * sidebar was built on.
 */
package se.pelrabex.mt.modules;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.modeltree.ModelSidebar;

/**
 * Activator of the model-tree module: registers the Models sidebar once the store is there, and
 * withdraws it when the store goes. The sidebar is made and registered on the event dispatch
 * thread, where the main window installs sidebars.
 */
public class ModelTreeActivator implements BundleActivator {

    private ServiceTracker<MTStore, MTStore> storeTracker;
    private ModelSidebar sidebar;
    private ServiceRegistration<Sidebar> registration;
    /**
     * Holds the store the registered sidebar was made from. removedService compares it by
     * identity, so a store that was already replaced cannot withdraw its successor's sidebar.
     */
    private MTStore current;

    @Override
    public void start(BundleContext context) {
        storeTracker = new ServiceTracker<MTStore, MTStore>(context, MTStore.class, null) {
            @Override
            public MTStore addingService(ServiceReference<MTStore> reference) {
                MTStore store = context.getService(reference);
                SwingUtilities.invokeLater(() -> register(context, store));
                return store;
            }

            @Override
            public void removedService(ServiceReference<MTStore> reference, MTStore store) {
                SwingUtilities.invokeLater(() -> {
                    if (current == store) {
                        unregister();
                    }
                });
                context.ungetService(reference);
            }
        };
        storeTracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        storeTracker.close();
    }

    private void register(BundleContext context, MTStore store) {
        // One Models sidebar at a time: a store that comes later replaces the earlier one's.
        unregister();
        sidebar = new ModelSidebar(store);
        current = store;
        registration = context.registerService(Sidebar.class, sidebar, null);
    }

    private void unregister() {
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException ex) {
                // The framework withdrew it already, as the module stopped.
            }
            // Cleared before dispose, so a second call skips the whole block.
            registration = null;
            sidebar.dispose();
            sidebar = null;
        }
    }
}
