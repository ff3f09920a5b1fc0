/*
 * Builds one DerbyStore and wires it up before registering it, then registers it together with the
 * factories and the message service that are built on that same store. The service source and the
 * local user name are given as a method reference and a lambda, so they are asked for when the
 * store calls them rather than read once at start.
 */
package se.pelrabex.mt.modules;

import galvovan.ApplicationProfileDudemeister;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.store.DerbyDataSourceFactory;
import se.pelrabex.mt.store.DerbyListStore;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;
import se.pelrabex.mt.store.ServerConnectionFactory;
import se.pelrabex.mt.store.ServerMessageService;

/**
 * Activator of the mt-data-sources module: registers the Derby store of local repositories with
 * its data source and connection factories; the local one hands connections to repository servers
 * on to the server one. The message service follows the server the store is logged on to.
 */
public class DataSourcesActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        DerbyStore store = new DerbyStore();
        store.setServiceSource(ExtensionFramework::getServices);
        store.setLocalUserName(() -> ApplicationProfileDudemeister.instance().getLocalRepositoryDefaultUserUsername());
        // The list store is given the store it belongs to, which is set before the store is
        // published.
        store.setListStore(new DerbyListStore(store));
        context.registerService(DataSourceFactory.class, new DerbyDataSourceFactory(), null);
        // By this point the store is fully set up, so any bundle that finds it gets it in its
        // final state.
        context.registerService(MTStore.class, store, null);
        LocalConnectionFactory connections = new LocalConnectionFactory(store);
        // The local factory holds the server one, and both are built on the same store as the
        // message service below.
        connections.setServerConnectionFactory(new ServerConnectionFactory(store));
        context.registerService(MTConnectionFactory.class, connections, null);
        context.registerService(MessageService.class, new ServerMessageService(store), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
