/*
 * Runs the model-tree module against a real local repository inside the test extension framework
 * and reads its sidebar's tree on the Swing event thread. The framework starts once for the whole
 * class. Each test gets a fresh store and repository holding one process model, starts the
 * activator before registering the store, and polls until a Sidebar service appears. rows flattens
 * the tree into "type: model" strings, and waitForTree polls them until they match, since the tree
 * changes in the background. tearDown unregisters the store before stopping the activator, and
 * closes the connection only if a test left it open.
 */
package se.pelrabex.mt.modeltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import galvovan.url.CustomURLStreamHandlerFactory;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.modules.ModelTreeActivator;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The Models sidebar over a local repository, as the model-tree module registers it once the
 * store is there: its tree shows the workspace's models under their types, follows models added
 * and removed in the store, and empties when the repository closes; it goes with the store.
 */
@Timeout(60)
class ModelSidebarTest {

    /**
     * Static, so one framework serves every test in the class; only the registrations made in each
     * test change.
     */
    private static Framework framework;

    @TempDir
    Path folder;

    private final CoreModelExtension core = new CoreModelExtension();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;
    private ModelTreeActivator activator;
    private ModelSidebar sidebar;

    @BeforeAll
    static void startFramework() throws Exception {
        // The sidebar's icons are icon: URLs, whose handler the application installs at start.
        try {
            // setURLStreamHandlerFactory can be called only once per JVM and throws an Error after
            // that, which is caught here.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
        framework = ExtensionFrameworkForTests.start();
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }


    @BeforeEach
    void setUp() throws Exception {
        store = StoreForTests.store(core);
        // Set before the repository is opened, so the settings property points at this test's
        // folder.
        System.setProperty("2c8.appdata.settings", folder.toString());
        conn = StoreForTests.openRepository(store, folder);
        createModel("PROCESS_MODEL", "Order to cash");

        // The module starts before the store is registered, as it may in the program.
        activator = new ModelTreeActivator();
        activator.start(framework.getBundleContext());
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
        // Polls up to 200 times, 20 ms apart, until the sidebar service appears, doing each lookup
        // on the event thread; if it never appears, sidebar stays null and the tests fail when
        // they read the tree.
        for (int i = 0; i < 200 && sidebar == null; i++) {
            SwingUtilities.invokeAndWait(() -> sidebar = (ModelSidebar) ExtensionFramework.getService(Sidebar.class));
            Thread.sleep(20);
        }
    }

    @AfterEach
    void tearDown() {
        // Null when the test has already unregistered the store itself.
        if (storeRegistration != null) {
            storeRegistration.unregister();
        }
        activator.stop(framework.getBundleContext());
        // A test may already have closed the connection.
        if (conn.isOpen()) {
            conn.close();
        }
    }

    @Test
    void treeFollowsModelsAddedAndRemovedInTheStore() throws Exception {
        String process = modelType("PROCESS_MODEL").getName();
        String concept = modelType("CONCEPT_MODEL").getName();
        // The expected lists give the types and their models in the order the tree must show them.
        waitForTree(List.of(process + ": Order to cash"));

        MTCompleteModel added = createModel("CONCEPT_MODEL", "Customer");
        createModel("PROCESS_MODEL", "Hire to retire");
        waitForTree(List.of(concept + ": Customer", process + ": Hire to retire", process + ": Order to cash"));

        // The concept model was the only one of its type: its folder goes with it.
        added.remove();
        waitForTree(List.of(process + ": Hire to retire", process + ": Order to cash"));
    }

    @Test
    void treeEmptiesWhenTheRepositoryClosesAndTheSidebarGoesWithTheStore() throws Exception {
        waitForTree(List.of(modelType("PROCESS_MODEL").getName() + ": Order to cash"));
        // Closing the connection must leave the tree with no rows.
        conn.close();
        waitForTree(List.of());

        // Unregistering the store must make the module withdraw its sidebar; the field is cleared
        // so tearDown does not unregister a second time.
        storeRegistration.unregister();
        storeRegistration = null;
        // Starts from the current sidebar so the loop runs at least once; polls up to 200 times,
        // 20 ms apart, until no Sidebar service is found.
        AtomicReference<Object> registered = new AtomicReference<>(sidebar);
        for (int i = 0; i < 200 && registered.get() != null; i++) {
            SwingUtilities.invokeAndWait(() -> registered.set(ExtensionFramework.getService(Sidebar.class)));
            Thread.sleep(20);
        }
        assertNull(registered.get());
    }

    /**
     * Creates and saves a model in the current workspace under a random UUID; it is returned so a
     * test can remove it later.
     */
    private MTCompleteModel createModel(String typeID, String title) throws Exception {
        MTCompleteModel model = store.getCurrentWorkspace().createModel(modelType(typeID),
                UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return model;
    }

    private ModelType modelType(String id) {
        return core.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    /**
     * The rows of the tree, as "type: model", read on the event dispatch thread.
     */
    private List<String> rows() throws Exception {
        AtomicReference<List<String>> rows = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            List<String> result = new ArrayList<>();
            TreeModel model = sidebar.getTree().getModel();
            Object root = model.getRoot();
            // Only two levels are read: type folders under the root and model headers under each
            // folder; every second-level node is cast to MTModelHeader.
            for (int i = 0; i < model.getChildCount(root); i++) {
                Object type = model.getChild(root, i);
                for (int j = 0; j < model.getChildCount(type); j++) {
                    result.add(type + ": " + ((MTModelHeader) model.getChild(type, j)).getTitle());
                }
            }
            rows.set(result);
        });
        return rows.get();
    }

    /**
     * The tree is loaded in the background and changed on the event thread; waits for the rows.
     */
    private void waitForTree(List<String> expected) throws Exception {
        List<String> shown = null;
        // Polls up to 200 times, 50 ms apart; on timeout, the last rows seen are asserted, so the
        // failure message shows them.
        for (int i = 0; i < 200; i++) {
            shown = rows();
            if (shown.equals(expected)) {
                return;
            }
            Thread.sleep(50);
        }
        assertEquals(expected, shown);
    }
}
