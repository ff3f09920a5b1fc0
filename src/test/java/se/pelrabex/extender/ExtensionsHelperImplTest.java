/*
 * Starts an embedded Felix OSGi framework once for the class, registers a CoreModelExtension as
 * its only ModelExtension service, and builds one ExtensionsHelperImpl over its bundle context
 * that all tests share. The tests look types up through that helper: by id in either case, for
 * unknown or null ids, and through a BaseDescriptionTreeModel that connects an attribute type to
 * the symbol type named by a tree key. The framework's storage lives in a temporary directory,
 * which is deleted after the framework stops, deepest paths first.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.repository.settings.BaseDescriptionTreeModel;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.coremodels.CoreModelExtension;

/**
 * The type look-ups over a running OSGi framework in which the core model extension is
 * registered, as the descriptions manager and the list editors make them.
 */
class ExtensionsHelperImplTest {

    private static Path storage;
    private static Framework framework;
    private static ExtensionsHelperImpl helper;

    @BeforeAll
    static void startFramework() throws Exception {
        // Each run gets a fresh storage directory, and the clean-on-first-init flag clears it when
        // the framework initialises, so no bundle cache from an earlier run is reused.
        storage = Files.createTempDirectory("felix");
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        // The core extension is the only ModelExtension service here, so every type the helper
        // returns below comes from it.
        framework.getBundleContext().registerService(ModelExtension.class, new CoreModelExtension(), null);
        helper = new ExtensionsHelperImpl(framework.getBundleContext());
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
        // Waits at most ten seconds for the framework to stop before its storage is deleted.
        framework.waitForStop(10000);
        try (Stream<Path> files = Files.walk(storage)) {
            // Reverse order puts each file before its parent directory, so every directory is
            // already empty when its turn comes; the result of delete isn't checked.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    void descriptionsManagerConnectsAnAttributeTypeToTheRegisteredSymbolType() {
        List<SymbolType> connected = new ArrayList<SymbolType>();
        // The proxy records the symbol type passed to connectToSymbolType and answers hashCode and
        // equals by identity, so it can sit in lists and maps; every other call returns null.
        MTAttributeType attributeType = (MTAttributeType) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MTAttributeType.class}, (proxy, method, args) -> {
                    if (method.getName().equals("connectToSymbolType")) {
                        connected.add((SymbolType) args[0]);
                    }
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                            : method.getName().equals("equals") ? proxy == args[0] : null;
                });
        LinkedHashMap<String, List<MTAttributeType>> tree = new LinkedHashMap<String, List<MTAttributeType>>();
        // The tree key ACTIVITY is the symbol type id that the model is asked to connect to below.
        tree.put("ACTIVITY", new ArrayList<MTAttributeType>());
        BaseDescriptionTreeModel model = new BaseDescriptionTreeModel(helper, tree);

        model.connectAttributeType(attributeType, "ACTIVITY");

        assertEquals(1, connected.size());
        assertEquals("ACTIVITY", connected.get(0).getID());
        // The connected type must be defined by the registered core extension, identified by its
        // UUID.
        assertEquals("f81e0670-082e-11e0-81e0-0800200c9a66", connected.get(0).definedBy().getUUID().toString());
    }

    @Test
    void typeIdsAreMatchedWithoutCase() {
        // assertSame shows that both spellings reach the very same instance, not merely an equal
        // one.
        assertSame(helper.getSymbolType("BUSINESS_OBJECT"), helper.getSymbolType("business_object"));
        assertSame(helper.getModelType("SWIMLANE_MODEL"), helper.getModelType("swimlane_model"));
        assertEquals("PROCESS", helper.getSymbolType("process").getID());
    }

    @Test
    void unknownIdsFindNothing() {
        assertNull(helper.getSymbolType("NO_SUCH_TYPE"));
        // A null id finds nothing rather than throwing.
        assertNull(helper.getModelType(null));
        // No service of this interface is registered, so an empty list comes back rather than
        // null.
        assertTrue(helper.getServices(Runnable.class).isEmpty());
    }
}
