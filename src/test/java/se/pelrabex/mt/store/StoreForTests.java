package se.pelrabex.mt.store;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * The store as the tests make it: of the local user {@code tester}, finding one model extension
 * and no other service, with a new local repository of the standard configuration open.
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
        store.setLocalUserName(() -> "tester");
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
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
        MTLocalRepositoryConnection conn = new LocalConnectionFactory(store).createLocalRepository(
                folder.resolve("Repo").toFile(), RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        return conn;
    }
}
