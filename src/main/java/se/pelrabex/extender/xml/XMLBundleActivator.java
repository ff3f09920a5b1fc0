/*
 * Registers a DocumentBuilderFactory service and a SAXParserFactory service when the bundle
 * starts, and withdraws them when it stops. Each is registered through a ServiceFactory, so every
 * requesting bundle gets its own fresh factory that is namespace aware and does not validate. Both
 * services carry properties stating those same two settings, so clients can select them by filter.
 */
package se.pelrabex.extender.xml;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Offers the platform's XML parsers to the modules, started with the system bundle: a
 * {@link DocumentBuilderFactory} and a {@link SAXParserFactory} service, namespace aware and not
 * validating, as the services of the OSGi XML parser specification describe them. Each bundle
 * that gets one gets a factory of its own, so settings one bundle makes do not reach another.
 */
public class XMLBundleActivator implements BundleActivator {

    /**
     * Service property: whether the parsers validate.
     */
    public static final String PARSER_VALIDATING = "parser.validating";
    /**
     * Service property: whether the parsers are namespace aware.
     */
    public static final String PARSER_NAMESPACE_AWARE = "parser.namespaceAware";
    /**
     * Held so stop can unregister them; null while not registered.
     */
    private ServiceRegistration domRegistration;
    private ServiceRegistration saxRegistration;

    @Override
    public void start(BundleContext context) throws Exception {
        // The OSGi framework calls getService once per requesting bundle and caches the result
        // until that bundle releases it. A bundle that changes settings on its factory therefore
        // changes only its own copy.
        domRegistration = context.registerService(DocumentBuilderFactory.class.getName(),
                new ServiceFactory() {
                    @Override
                    public Object getService(org.osgi.framework.Bundle bundle, ServiceRegistration registration) {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setNamespaceAware(true);
                        factory.setValidating(false);
                        return factory;
                    }

                    // The factory holds nothing to release, so a bundle giving it back needs no
                    // action.
                    @Override
                    public void ungetService(org.osgi.framework.Bundle bundle, ServiceRegistration registration, Object service) {
                    }
                }, properties());
        saxRegistration = context.registerService(SAXParserFactory.class.getName(),
                new ServiceFactory() {
                    @Override
                    public Object getService(org.osgi.framework.Bundle bundle, ServiceRegistration registration) {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        factory.setValidating(false);
                        return factory;
                    }

                    @Override
                    public void ungetService(org.osgi.framework.Bundle bundle, ServiceRegistration registration, Object service) {
                    }
                }, properties());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The null checks let stop run even when start threw before both registrations were made.
        // Clearing the fields keeps a second stop from unregistering twice, which OSGi rejects
        // with an IllegalStateException.
        if (domRegistration != null) {
            domRegistration.unregister();
            domRegistration = null;
        }
        if (saxRegistration != null) {
            saxRegistration.unregister();
            saxRegistration = null;
        }
    }

    /**
     * Built fresh for each registration. The values must match what getService sets on the
     * factories, since clients that select by these properties rely on them.
     */
    private static Dictionary<String, Object> properties() {
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(PARSER_VALIDATING, Boolean.FALSE);
        props.put(PARSER_NAMESPACE_AWARE, Boolean.TRUE);
        return props;
    }
}
