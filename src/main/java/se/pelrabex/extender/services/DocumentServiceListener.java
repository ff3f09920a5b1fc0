/*
 * Tracks document services and keeps a sidebar in the main window for each one. When a service is
 * added, its document hierarchy is read on a daemon thread, and the sidebar is built and installed
 * on the Swing event thread. When a service goes away, its sidebar is uninstalled by the service
 * name, again on the event thread. `reloadSidebars` rereads every registered service the same way.
 */
package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;
import galvovan.sidebars.DocumentExtensionSidebar;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;

/**
 * Service tracker for document services. When a document service is registered while the main
 * window is open, its documents are read and a sidebar showing them is installed; when it is
 * unregistered, its sidebar is removed. Services registered before the main window opens are
 * installed by the main window itself.
 */
public class DocumentServiceListener implements BundleActivator {

    private ServiceTracker tracker;

    @Override
    public void start(BundleContext context) throws Exception {
        tracker = new ServiceTracker(context, DocumentService.class.getName(), null) {

            @Override
            public Object addingService(ServiceReference reference) {
                // `getService` can return null if the service went away meanwhile. Returning null
                // then tells the tracker not to track it.
                final DocumentService service = (DocumentService) context.getService(reference);
                if (service != null && Application.getMainFrame() != null) {
                    read(service);
                }
                return service;
            }

            @Override
            public void removedService(ServiceReference reference, Object service) {
                // The name is read now, on the tracker's thread, because by the time the queued
                // task runs the service may already be gone.
                final String title = ((DocumentService) service).getServiceName();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MainFrame frame = Application.getMainFrame();
                        if (frame != null) {
                            frame.uninstallSidebar(title);
                        }
                    }
                });
                // Releases the reference that `addingService` took with `getService`.
                context.ungetService(reference);
            }
        };
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Closing the tracker calls `removedService` for every tracked service, so their sidebars
        // are removed as well.
        tracker.close();
    }

    /**
     * Reads the documents of every document service anew into its sidebar, off the event
     * dispatch thread, after documents were added, changed or removed.
     */
    public static void reloadSidebars() {
        for (DocumentService service : ExtensionFramework.getServices(DocumentService.class)) {
            // Each service gets its own reader thread, so several hierarchies may be read at once.
            read(service);
        }
    }

    /**
     * Reads the hierarchy of a service on a thread of its own, as it may take a while, and
     * installs the sidebar that shows it.
     */
    private static void read(final DocumentService service) {
        Thread reader = new Thread(() -> install(service), "Document service " + service.getServiceName());
        // A daemon thread, so a slow read does not keep the application from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    private static void install(final DocumentService service) {
        try {
            final DocumentHierarchy hierarchy = service.createHierarchy();
            // The sidebar is built and installed on the event thread, as Swing requires.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    MainFrame frame = Application.getMainFrame();
                    // The main window may have closed while the hierarchy was being read.
                    if (frame != null) {
                        frame.installSidebar(new DocumentExtensionSidebar(service, hierarchy));
                    }
                }
            });
        } catch (Exception ex) {
            // A failure is only logged, and that service gets no sidebar.
            Logger.getLogger(DocumentServiceListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
