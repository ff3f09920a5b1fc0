package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.ui.Sidebar;

/**
 * Service tracker for sidebars. Installs sidebars when a sidebar service is 
 * registered, and uninstalls the sidebars when they are unregistered.
 */
public class SidebarListener implements BundleActivator{

    private SidebarTracker st;
    /**
     * SidebarTracker class extends the ServiceTracker class and calls 
     * MainFrame.installSidebar() when a sidebar service is registered and 
     * calls MainFrame.uninstallSidebar() when the sidebar is unregistered.
     */
    private class SidebarTracker extends ServiceTracker {

        public SidebarTracker(BundleContext context) {
            // A null customizer makes the tracker call this subclass's addingService and
            // removedService overrides.
            super(context, Sidebar.class.getName(), null);
        }
        
        /**
         * If called from EDT, this method will get the service and add the
         * sidebar on the fly, else it pushes the sidebar installation to the EDT.
         * @param ref  Reference to the service object.
         * 
         * @return a sidebar object.
         */
        @Override
        public Object addingService(final ServiceReference ref) {
            // Sidebars are always installed on the EDT. When already on the EDT the work runs
            // directly, because invokeAndWait throws an Error if called from the EDT.
            if (SwingUtilities.isEventDispatchThread()) {
                Sidebar sidebar = (Sidebar) context.getService(ref);
                MainFrame frame = Application.getMainFrame();
                // With no main frame the sidebar is not installed but is still returned, so it
                // stays tracked.
                if (frame != null) {
                    frame.installSidebar(sidebar);
                }
                return sidebar;
            } else {
                // The one-element array lets the Runnable hand the fetched service back, because
                // an anonymous class can only capture final locals.
                final Sidebar[] sidebars = new Sidebar[1];
                
                    try {
                        // invokeAndWait blocks this thread until installation has finished, so
                        // sidebars[0] is set before it is returned.
                        SwingUtilities.invokeAndWait(new Runnable(){

                            public void run() {
                                sidebars[0] = (Sidebar) context.getService(ref);
                                MainFrame frame = Application.getMainFrame();
                                if (frame != null) {
                                    frame.installSidebar(sidebars[0]);
                                }
                            }
                        });
                    } catch (InterruptedException ex) {
                        Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
                    }
                
                // If the wait was interrupted or run threw, this is null, and a null from
                // addingService means the tracker does not track the service.
                return sidebars[0];
            }
            
        }
        /**
         * If called from EDT, this method will uninstall the sidebar on the 
         * fly, else it pushes the sidebar uninstallation to the EDT. 
         * @param reference  Reference to service that has been unregistered
         * @param service  the sidebar object
         */

        @Override
        public void removedService(ServiceReference reference, final Object service) {
            // on the EDT, uninstall the sidebar directly
            if (SwingUtilities.isEventDispatchThread()) {
                MainFrame frame = Application.getMainFrame();
                if (frame != null) {
                    // Sidebars are removed by title, so a sidebar's title must match the one it
                    // had when it was installed.
                    frame.uninstallSidebar(((Sidebar) service).getTitle());
                }
            } else {
                // otherwise push the uninstallation to the EDT
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            MainFrame frame = Application.getMainFrame();
                            if (frame != null) {
                                frame.uninstallSidebar(((Sidebar) service).getTitle());
                            }
                        }
                    });
                } catch (InterruptedException ex) {
                    Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
    }

    public void start(BundleContext context) throws Exception {
        // Opening the tracker also installs sidebars that are already registered. Closing it in
        // stop calls removedService for each tracked sidebar.
        st = new SidebarTracker(context);
        st.open();
    }

    public void stop(BundleContext context) throws Exception {
        st.close();
    }
}
