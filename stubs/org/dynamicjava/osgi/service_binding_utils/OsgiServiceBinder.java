/*
 * Stand-in, written for this project, for OsgiServiceBinder of the OSGi service binding utilities
 * (org.dynamicjava.osgi.service_binding_utils), which no package registry serves. It holds only
 * what this program calls.
 */
package org.dynamicjava.osgi.service_binding_utils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Hands OSGi services to an object through one of its setters, and keeps doing so as they come and
 * go. A setter whose parameter is an array gets all matching services (an empty array when none is
 * left); any other setter gets the best-ranked one, or null when none is left.
 */
public class OsgiServiceBinder {

    private final BundleContext context;

    public OsgiServiceBinder(BundleContext context) {
        this.context = context;
    }

    /**
     * Binds the services the filter matches to the target's public one-argument method of that
     * name. The setter is called at once for the services already registered, and again on every
     * change, possibly from another thread.
     *
     * @throws IllegalArgumentException when the target has no such setter or the filter is invalid
     */
    public void bind(Object target, String setterName, ServiceFilter filter) {
        Method setter = findSetter(target.getClass(), setterName);
        ServiceTracker<Object, Object> tracker;
        try {
            tracker = new ServiceTracker<Object, Object>(context, filter.createFilter(context), null) {
                @Override
                public Object addingService(ServiceReference<Object> reference) {
                    Object service = super.addingService(reference);
                    // The tracker counts the new service only once this returns.
                    update(this, target, setter, reference, service);
                    return service;
                }

                @Override
                public void modifiedService(ServiceReference<Object> reference, Object service) {
                    update(this, target, setter, null, null);
                }

                @Override
                public void removedService(ServiceReference<Object> reference, Object service) {
                    // The tracker no longer counts the service that goes.
                    update(this, target, setter, null, null);
                    super.removedService(reference, service);
                }
            };
        } catch (InvalidSyntaxException ex) {
            throw new IllegalArgumentException("Invalid service filter " + filter, ex);
        }
        tracker.open();
        // A tracker that found nothing when it opened still tells the setter so.
        if (tracker.getServiceReferences() == null) {
            update(tracker, target, setter, null, null);
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalArgumentException("No public one-argument method " + name + " in " + type.getName());
    }

    /**
     * Calls the setter with the services now tracked, plus the one arriving (if any).
     */
    private static void update(ServiceTracker<Object, Object> tracker, Object target, Method setter,
            ServiceReference<Object> arriving, Object arrivingService) {
        Class<?> parameter = setter.getParameterTypes()[0];
        Map<ServiceReference<Object>, Object> tracked = new TreeMap<>(Collections.reverseOrder());
        // Best first: highest ranking, then lowest service id.
        tracked.putAll(tracker.getTracked());
        if (arriving != null && arrivingService != null) {
            tracked.put(arriving, arrivingService);
        }
        List<Object> services = new ArrayList<>(tracked.values());
        Object argument;
        if (parameter.isArray()) {
            Class<?> component = parameter.getComponentType();
            Object array = Array.newInstance(component, services.size());
            int i = 0;
            for (Object service : services) {
                if (component.isInstance(service)) {
                    Array.set(array, i++, service);
                }
            }
            argument = i == services.size() ? array : Arrays.copyOf((Object[]) array, i);
        } else {
            argument = null;
            for (Object service : services) {
                if (parameter.isInstance(service)) {
                    argument = service;
                    break;
                }
            }
        }
        try {
            setter.invoke(target, argument);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            Logger.getLogger(OsgiServiceBinder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
