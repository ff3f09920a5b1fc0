package se.pelrabex.mt.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import galvovan.cli.ExportAllTask;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;

/**
 * A workspace written to a .bmt file by the export-all command-line task and read into a fresh
 * repository through the import service, as the auto-importer runs it, comes back with its model,
 * symbols and edge.
 */
class BmtExchangeTest {

    @TempDir
    Path folder;

    private Framework framework;
    private DerbyStore store;
    private LocalConnectionFactory factory;
    private MTLocalRepositoryConnection conn;
    private final CoreModelExtension core = new CoreModelExtension();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("2c8.appdata.local", folder.resolve("appdata").toString());
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, folder.resolve("cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        store.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            public <T> List<T> getServices(Class<T> serviceClass) {
                return ExtensionFramework.getServices(serviceClass);
            }
        });
        framework.getBundleContext().registerService(MTStore.class, store, null);
        framework.getBundleContext().registerService(ModelExtension.class, core, null);
        framework.getBundleContext().registerService(MTExportService.class, new BmtExportService(), null);
        framework.getBundleContext().registerService(MTImportService.class, new BmtImportService(), null);
        ExtensionFrameworkForTests.install(framework);
        factory = new LocalConnectionFactory(store);
        conn = factory.createLocalRepository(folder.resolve("Source").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
        ExtensionFrameworkForTests.uninstall();
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    void aModelExportedByExportAllIsReadBackIntoAFreshRepository() throws Exception {
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(modelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle("Order to cash");
        MTCompleteSymbol a = ws.createSymbol(variant("ACTIVITY"), UUID.randomUUID().toString());
        a.setTitle(store.getCurrentLanguage(), "Order");
        a.save();
        MTCompleteSymbol b = ws.createSymbol(variant("ACTIVITY"), UUID.randomUUID().toString());
        b.setTitle(store.getCurrentLanguage(), "Invoice");
        b.save();
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        MTCompleteVertex vb = model.addSymbol(b, new Point(200, 20));
        model.addEdge(edgeType("FLOW"), null, va, vb, Arrays.asList(new Point(110, 45), new Point(200, 45)));
        model.save();

        File export = folder.resolve("all.bmt").toFile();
        new ExportAllTask().run(new CommandLineTask.CommandLine() {
            @Override
            public boolean hasOption(String option) {
                return option.equals("output");
            }

            @Override
            public String getOptionValue(String option) {
                return option.equals("output") ? export.getPath() : null;
            }
        });
        assertTrue(Files.size(export.toPath()) > 0);

        conn.close();
        conn = factory.createLocalRepository(folder.resolve("Target").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        MTImportService importService = ExtensionFramework.getService(MTImportService.class);
        MTImportConfig config = importService.createConfig(export);
        assertTrue(config.isCompatibleVersion());
        config.validateXMLFiles();
        Map<String, MTLanguage> languages = new HashMap<>();
        languages.put(config.getImportFileLanguages().get(0).getUUID(), store.getCurrentLanguage());
        config.setLanguageMapping(languages);
        config.setLayerTypeMapping(new HashMap<>());
        importService.runImport(config, new MTImportCallback() {
            @Override
            public void update(String message, boolean indeterminate, int percent) {
            }

            @Override
            public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                return MTMerger.MergeResult.MERGED;
            }
        });

        MTModel reread = store.getCurrentWorkspace().findModel(model.getUUID());
        assertNotNull(reread);
        assertEquals("Order to cash", reread.getTitle());
        MTCompleteModel complete = reread.load();
        assertEquals(2, complete.getVertices().size());
        assertEquals(1, complete.getEdges().size());
        MTCompleteEdge edge = complete.getEdges().get(0);
        assertEquals("Order", edge.getFrom().getSymbol().getTitle());
        assertEquals("Invoice", edge.getTo().getSymbol().getTitle());
        assertEquals(edgeType("FLOW"), edge.getType());
        assertEquals(new Point(10, 20), edge.getFrom().getBounds().getLocation());
        assertEquals(Arrays.asList(new Point(110, 45), new Point(200, 45)), edge.getPath().getControlPoints());
    }

    private ModelType modelType(String id) {
        return core.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private SymbolVariant variant(String symbolTypeID) {
        return core.getSymbolTypes().stream().filter(t -> t.getID().equals(symbolTypeID)).findFirst()
                .get().getVariants().get(0);
    }

    private EdgeType edgeType(String id) {
        return core.getEdgeTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }
}

