/*
 * Keeps configurations for the configuration admin. Every `PersistenceManager` call is forwarded
 * unchanged to a Felix `FilePersistenceManager`, which `start` creates over the folder read from
 * the framework property. `start` then registers this object as a `PersistenceManager` service,
 * and `stop` withdraws it.
 */
package se.pelrabex.extender.services;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;

import org.apache.felix.cm.PersistenceManager;
import org.apache.felix.cm.file.FilePersistenceManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The store of the configurations that the configuration admin keeps for the modules (such as the
 * editor chosen for a kind of object): a persistence manager, started with the system bundle,
 * that keeps each configuration as a file in the folder the framework property
 * {@code felix.cm.dir} names (the roaming application data, or the program folder in USB mode).
 * Registered with the default ranking, it ranks above the configuration admin's own file store
 * (registered with the lowest ranking), so the configuration admin keeps configurations through
 * it.
 */
public class ConfigStoreImpl implements BundleActivator, PersistenceManager {

    /**
     * Created in start; every persistence method needs start to have run first, since before that
     * this field is null.
     */
    private FilePersistenceManager files;
    private ServiceRegistration registration;

    @Override
    public void start(BundleContext context) throws Exception {
        // The property is read only once, when the bundle starts, so a later change of the folder
        // is not seen until a restart.
        files = new FilePersistenceManager(context, context.getProperty("felix.cm.dir"));
        registration = context.registerService(PersistenceManager.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The registration is null if start failed; clearing it allows a later start.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }

    @Override
    public boolean exists(String pid) {
        // Answers from the files in the folder.
        return files.exists(pid);
    }

    @Override
    public Dictionary load(String pid) throws IOException {
        return files.load(pid);
    }

    @Override
    public Enumeration getDictionaries() throws IOException {
        // Each element is one stored configuration, as read by the file store.
        return files.getDictionaries();
    }

    @Override
    public void store(String pid, Dictionary properties) throws IOException {
        files.store(pid, properties);
    }

    @Override
    public void delete(String pid) throws IOException {
        files.delete(pid);
    }
}
