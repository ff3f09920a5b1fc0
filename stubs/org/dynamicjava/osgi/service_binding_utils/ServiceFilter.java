/*
 * Stand-in, written for this project, for ServiceFilter of the OSGi service binding utilities
 * (org.dynamicjava.osgi.service_binding_utils), which no package registry serves. It holds only
 * what this program calls.
 */
package org.dynamicjava.osgi.service_binding_utils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Which OSGi services a binding takes: an LDAP filter over the services' properties.
 */
public final class ServiceFilter {

    private final String filter;

    private ServiceFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The services registered under that interface (class) name.
     */
    public static ServiceFilter forInterface(String interfaceName) {
        return new ServiceFilter("(" + org.osgi.framework.Constants.OBJECTCLASS + "=" + interfaceName + ")");
    }

    /**
     * The filter made in that bundle context.
     */
    Filter createFilter(BundleContext context) throws InvalidSyntaxException {
        return context.createFilter(filter);
    }

    @Override
    public String toString() {
        return filter;
    }
}
