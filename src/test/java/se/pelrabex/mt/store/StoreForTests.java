/*
 * Builds the store the tests use, opens a new local repository in it, and fills it with process
 * models. Call `store` first, then `openRepository`, because `processModel` works in the store's
 * current workspace. `find` picks a type by id from the extension's type lists for the other
 * helpers.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.Type;

/**
 * The store as the tests make it: of the local user {@code tester}, finding one model extension
 * and no other service, with a new local repository of the standard configuration open, and
 * the process models they fill it with.
 */
public final class StoreForTests {

    private StoreForTests() {
    }

    /**
     * @return a store of the local user {@code tester} that finds the model extension and no
     *         other service
     */
    public static DerbyStore store(ModelExtension extension) {
        DerbyStore store = new DerbyStore();
        // Supplies `tester` as the local user name whenever the store asks for it.
        store.setLocalUserName(() -> "tester");
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                // Only a request for `ModelExtension` finds anything: a list holding the one
                // extension given.
                return serviceClass == ModelExtension.class ? (List<T>) List.of(extension) : Collections.emptyList();
            }
        });
        return store;
    }

    /**
     * Creates a local repository of the standard configuration in {@code folder/Repo} and opens it
     * in the store.
     */
    public static MTLocalRepositoryConnection openRepository(DerbyStore store, Path folder) throws IOException {
        // A new factory each call creates the repository files under `folder/Repo`. Setting the
        // connection on the store makes this repository the open one.
        MTLocalRepositoryConnection conn = new LocalConnectionFactory(store).createLocalRepository(
                folder.resolve("Repo").toFile(), RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        return conn;
    }

    /**
     * Makes and saves, in the store's current workspace, a process model of two new activities
     * joined by an edge of the core models' type {@code edgeTypeID}.
     *
     * @return the two activities, {@code from} first
     */
    public static List<MTCompleteSymbol> processModel(MTStore store, ModelExtension core, String title, String from,
            String to, String edgeTypeID) throws Exception {
        MTWorkspace ws = store.getCurrentWorkspace();
        // The model type is looked up by the id `PROCESS_MODEL`, and each model gets a fresh
        // random UUID.
        MTCompleteModel model = ws.createModel(find(core.getModelTypes(), "PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle(title);
        // Both activities are created and saved before they are placed in the model, `from` first,
        // matching the returned order.
        List<MTCompleteSymbol> activities = Arrays.asList(activity(store, core, from), activity(store, core, to));
        // The edge joins the symbol placed at (20, 20) to the one at (250, 20), with bend points
        // (120, 45) and (250, 45).
        model.addEdge(find(core.getEdgeTypes(), edgeTypeID), null,
                model.addSymbol(activities.get(0), new Point(20, 20)),
                model.addSymbol(activities.get(1), new Point(250, 20)),
                Arrays.asList(new Point(120, 45), new Point(250, 45)));
        model.save();
        return activities;
    }

    private static MTCompleteSymbol activity(MTStore store, ModelExtension core, String title) throws Exception {
        // Uses the first variant of the `ACTIVITY` symbol type, with a fresh UUID.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                find(core.getSymbolTypes(), "ACTIVITY").getVariants().get(0), UUID.randomUUID().toString());
        // The title is set in the store's current language.
        symbol.setTitle(store.getCurrentLanguage(), title);
        symbol.save();
        return symbol;
    }

    /**
     * @return the type of {@code types} with the id
     */
    public static <T extends Type> T find(List<T> types, String id) {
        // Returns the first type whose id matches. If none matches, `get` on the empty `Optional`
        // throws `NoSuchElementException`.
        return types.stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }
}
