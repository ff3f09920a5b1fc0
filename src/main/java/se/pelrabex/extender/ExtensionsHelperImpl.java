/*
 * Answers every look-up by asking the bundle context anew, so nothing is cached and each call sees
 * the services registered at that moment. getServices gathers and orders the services, the type
 * lists concatenate what every model extension returns, and the id look-ups search those lists. A
 * context that no longer works gives an empty or partial result, which is logged, rather than an
 * exception.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * The extensions helper over a bundle context: every look-up asks the context for the services
 * registered at that moment, so extensions that come and go are seen at the next call.
 */
public class ExtensionsHelperImpl implements ExtensionsHelper {

    private final BundleContext context;

    /**
     * @param context the bundle context the services are looked up in
     */
    public ExtensionsHelperImpl(BundleContext context) {
        this.context = context;
    }

    @Override
    public <T> List<T> getServices(Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        try {
            // A null filter asks for every service of the class; the references are copied into a
            // list so they can be sorted.
            List<ServiceReference<T>> refs = new ArrayList<ServiceReference<T>>(
                    context.getServiceReferences(clazz, null));
            // A reference compares greater when its ranking is higher (or, at equal ranking, when
            // it was registered first), so the reversed natural order puts the preferred first.
            Collections.sort(refs, Collections.reverseOrder());
            for (ServiceReference<T> ref : refs) {
                T service = context.getService(ref);
                // null when the service went away between the two calls
                if (service != null) {
                    result.add(service);
                }
            }
        } catch (InvalidSyntaxException | IllegalStateException ex) {
            // An IllegalStateException, which a bundle context throws once it is no longer valid,
            // is logged here. The services gathered so far are returned, possibly none.
            Logger.getLogger(ExtensionsHelperImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    @Override
    public List<ModelType> getModelTypes() {
        List<ModelType> result = new ArrayList<ModelType>();
        // Types come in service order, highest ranking first, and duplicates across extensions are
        // kept.
        for (ModelExtension extension : getServices(ModelExtension.class)) {
            result.addAll(extension.getModelTypes());
        }
        return result;
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        List<SymbolType> result = new ArrayList<SymbolType>();
        for (ModelExtension extension : getServices(ModelExtension.class)) {
            result.addAll(extension.getSymbolTypes());
        }
        return result;
    }

    @Override
    public ModelType getModelType(String id) {
        // Each look-up queries all services again and rebuilds the whole list.
        return findByID(getModelTypes(), id);
    }

    @Override
    public SymbolType getSymbolType(String id) {
        return findByID(getSymbolTypes(), id);
    }

    /**
     * Returns the first type whose id matches without regard to case, so with duplicates the one
     * from the highest-ranked extension wins; a null id gives null without a search.
     */
    private static <T extends Type> T findByID(Collection<T> types, String id) {
        if (id == null) {
            return null;
        }
        for (T type : types) {
            if (type.getID().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }
}
