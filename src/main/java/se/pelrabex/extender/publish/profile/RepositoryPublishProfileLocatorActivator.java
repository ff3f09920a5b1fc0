/*
 * Creates the repository profile locator and has a service binder deliver the `MTStore` service to
 * its `setStore` method. It then registers the locator as a `PublishProfileLocatorService`, and
 * the registration is withdrawn on stop. Until the store arrives, the locator reports that no
 * repository is open.
 */
package se.pelrabex.extender.publish.profile;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTStore;

/**
 * Started with the system bundle: registers the locator of the publish profiles kept in the
 * repository, and hands it the store once the store is registered.
 */
public class RepositoryPublishProfileLocatorActivator implements BundleActivator {

    private ServiceRegistration registration;

    @Override
    public void start(BundleContext context) throws Exception {
        RepositoryPublishProfileLocatorServiceImpl locator = new RepositoryPublishProfileLocatorServiceImpl();
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        // The binding is set up before the locator is registered, so the store can be delivered as
        // soon as it is available.
        binder.bind(locator, "setStore", ServiceFilter.forInterface(MTStore.class.getName()));
        registration = context.registerService(PublishProfileLocatorService.class.getName(), locator, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The registration is null if start failed; clearing it allows a later start.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
