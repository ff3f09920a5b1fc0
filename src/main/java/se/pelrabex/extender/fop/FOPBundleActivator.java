/*
 * Registers a `TransformerFactory` service when the bundle starts and removes it when the bundle
 * stops. The service is a service factory, so the framework asks it for an object separately for
 * each bundle that gets the service.
 */
package se.pelrabex.extender.fop;

import javax.xml.transform.TransformerFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Offers the platform's XSLT processor to the modules, started with the system bundle: a
 * {@link TransformerFactory} service, the first step of formatting documents (XML turned into
 * formatting objects by a style sheet) that the printing and publishing modules render to PDF.
 * Each bundle that gets one gets a factory of its own.
 */
public class FOPBundleActivator implements BundleActivator {

    private ServiceRegistration registration;

    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(TransformerFactory.class.getName(), new ServiceFactory() {
            @Override
            public Object getService(Bundle bundle, ServiceRegistration registration) {
                // Called by the framework once per bundle that gets the service, because the
                // framework caches service-factory objects per bundle. The standard JAXP lookup
                // chooses the implementation.
                return TransformerFactory.newInstance();
            }

            @Override
            public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
            }
        }, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The registration may be null when start failed; clearing it lets the bundle start again.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
