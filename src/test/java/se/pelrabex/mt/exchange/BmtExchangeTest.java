/*
 * Builds, for each test, a store, an embedded extension framework and a repository named Source in
 * a temporary folder. It registers the store, the core model extension, the publish profile
 * locator and the bmt export and import services. The first two tests fill Source, write it with
 * exportAll and then read the file into a second repository of the same store: one through the
 * import service with a language mapping, the other through the AutoImporter. The third exports a
 * single model and reads the zip's content entry directly. Tests switch the conn field to each new
 * repository, and tearDown closes whichever connection is current.
 */
package se.pelrabex.mt.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

import galvovan.cli.ExportAllTask;
import galvovan.repository.manager.AutoImporter;
import galvovan.url.CustomURLStreamHandlerFactory;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.store.DerbyListStore;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * A workspace written to a .bmt file by the export-all command-line task and read into a fresh
 * repository through the import service comes back with each kind of content; a new repository
 * made from the file by the auto-importer gets the configuration and the languages of the
 * exported one.
 */
class BmtExchangeTest {

    /**
     * A fresh folder for each test, so every test starts from empty repositories.
     */
    @TempDir
    File folder;

    private Framework framework;
    private DerbyStore store;
    private LocalConnectionFactory factory;
    /**
     * Reassigned when a test moves to another repository; only the last value is closed in
     * tearDown.
     */
    private MTLocalRepositoryConnection conn;
    private final CoreModelExtension core = new CoreModelExtension();
    private final RepositoryPublishProfileLocatorServiceImpl profiles = new RepositoryPublishProfileLocatorServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        // Symbol images are mt:image URLs, whose handler the application installs at start.
        try {
            // A JVM accepts this factory only once and throws an Error on any later call, which is
            // why a second install is ignored.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
        framework = ExtensionFrameworkForTests.start();
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        store.setColorProfilesDirectory(new File(folder, "color profiles"));
        store.setListStore(new DerbyListStore(store));
        store.setServiceSource(ExtensionFramework::getServices);
        profiles.setStore(store);
        // These registrations are what ExtensionFramework.getService finds later in the tests.
        framework.getBundleContext().registerService(MTStore.class, store, null);
        framework.getBundleContext().registerService(ModelExtension.class, core, null);
        framework.getBundleContext().registerService(PublishProfileLocatorService.class, profiles, null);
        framework.getBundleContext().registerService(MTExportService.class, new BmtExportService(), null);
        framework.getBundleContext().registerService(MTImportService.class, new BmtImportService(), null);
        factory = new LocalConnectionFactory(store);
        conn = factory.createLocalRepository(new File(folder, "Source"), RepositoryConfigurationFactory.getStandardConfiguration());
        // From here on the store's current repository, workspace and language belong to Source.
        store.setDataSourceConnection(conn);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
        ExtensionFrameworkForTests.stop(framework);
    }

    @Test
    void eachKindExportedByExportAllIsReadBackIntoAFreshRepository() throws Exception {
        MTRepository repo = store.getCurrentRepository();
        MTWorkspace ws = store.getCurrentWorkspace();
        MTLanguage language = store.getCurrentLanguage();
        MTAttributeType owner = repo.createAttributeType(UUID.randomUUID().toString(), "Owner", "se.pelrabex.text", null, null);
        // Tied to the activity symbol type, so the import must bring back both the type and its
        // connection, which is checked after the import.
        owner.connectToSymbolType(symbolType("ACTIVITY"));
        MTCategoryHeader extra = repo.createCategory(UUID.randomUUID().toString(), "Extra");
        // Created with the document-root kind, then looked up again after the import under that
        // same kind.
        MTVariable variable = repo.createVariable("mtDocumentRoot", "docs");
        variable.setValue("/srv/docs");
        variable.save();
        MTImage image = repo.createImage(UUID.randomUUID().toString());
        // A 3 by 2 image; after the import its width is read back through the vertex's image URL.
        image.setImageData(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB));
        image.save();
        MTTimestamp timestamp = repo.createTimestamp(UUID.randomUUID().toString(), "time-tracker");
        timestamp.setTitle("Started");
        // A fixed time in milliseconds, compared exactly after the import.
        timestamp.setTime(new Date(1234567890000L));
        timestamp.save();
        MTColorScheme scheme = store.getServer().createColorScheme();
        scheme.setTitle("Bright");
        scheme.setColorSchemeData("edge.FLOW.color=ff0000\n");
        scheme.save();
        MutablePublishProfile profile = profiles.newProfile("html", "Web");
        profile.setProfileData(new byte[] {1, 2, 3});
        profile.save();
        MTDocument document = repo.createDocument(UUID.randomUUID().toString(), "LINK");
        document.setTitle(language, "Handbook");
        document.setContent(language, "https://example.org/handbook");
        // Relies on the standard configuration having a document type whose text is "Manual";
        // named fails the test otherwise.
        document.setTypes(Collections.singletonList(named(repo.findDocumentTypes(), "Manual")));
        document.save();
        MTList list = repo.createList(true, UUID.randomUUID().toString());
        list.setTitle("Processes");
        list.setScript("list { actionobject is static; show all matching (f); filter f { sequence selecting any process } }");
        list.save();

        MTCompleteModel model = ws.createModel(modelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle("Order to cash");
        MTCompleteSymbol a = ws.createSymbol(symbolType("ACTIVITY").getVariants().get(0), UUID.randomUUID().toString());
        a.setTitle(language, "Order");
        a.setStatus(named(repo.findStatusHeaders(), "Draft"));
        a.addCategory(extra);
        // "Core" is a category the repository already has, while "Extra" is new, so the symbol
        // carries one of each kind.
        a.addCategory(named(repo.findCategoryHeaders(), "Core"));
        a.save();
        a.getAttribute(owner).setData("Ann");
        a.addDocument(document);
        MTCompleteSymbol b = ws.createSymbol(symbolType("ACTIVITY").getVariants().get(0), UUID.randomUUID().toString());
        b.setTitle(language, "Invoice");
        b.save();
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        // An mt:image URL naming the stored image by UUID, readable only because of the handler
        // installed in setUp.
        va.setImageURL(URLS.createURL("mt:image/" + image.getUUID()));
        MTCompleteVertex vb = model.addSymbol(b, new Point(200, 20));
        model.addEdge(edgeType("FLOW"), null, va, vb, Arrays.asList(new Point(110, 45), new Point(200, 45)));
        model.save();
        MTCompleteModel second = ws.createModel(modelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        second.setTitle("Procure to pay");
        // The same symbol also appears in a second model.
        second.addSymbol(b, new Point(10, 10));
        second.save();

        File export = exportAll();
        // Source is closed, and Target, made from the same standard configuration, becomes the
        // store's repository.
        conn.close();
        conn = factory.createLocalRepository(new File(folder, "Target"), RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        // A different color profiles directory, so the "Bright" scheme found at the end is not
        // read from the one Source used.
        store.setColorProfilesDirectory(new File(folder, "other color profiles"));
        MTImportService importService = ExtensionFramework.getService(MTImportService.class);
        MTImportConfig config = importService.createConfig(export);
        assertTrue(config.isCompatibleVersion());
        config.validateXMLFiles();
        Map<String, MTLanguage> languages = new HashMap<>();
        // The file's first language, keyed by its UUID, is mapped onto Target's current language.
        languages.put(config.getImportFileLanguages().get(0).getUUID(), store.getCurrentLanguage());
        config.setLanguageMapping(languages);
        config.setLayerTypeMapping(new HashMap<>());
        // Progress is ignored, and every merge conflict is answered as merged.
        importService.runImport(config, new MTImportCallback() {
            @Override
            public void update(String message, boolean indeterminate, int percent) {
            }

            @Override
            public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                return MTMerger.MergeResult.MERGED;
            }
        });

        // Read again, since repo still refers to Source.
        repo = store.getCurrentRepository();
        // Found by the UUIDs they had in Source, so the import keeps model identities.
        MTModel reread = store.getCurrentWorkspace().findModel(model.getUUID());
        assertEquals("Order to cash", reread.getTitle());
        assertEquals("Procure to pay", store.getCurrentWorkspace().findModel(second.getUUID()).getTitle());
        MTCompleteModel complete = reread.load();
        assertEquals(2, complete.getVertices().size());
        MTCompleteEdge edge = complete.getEdges().get(0);
        assertEquals(edgeType("FLOW"), edge.getType());
        assertEquals(Arrays.asList(new Point(110, 45), new Point(200, 45)), edge.getPath().getControlPoints());
        assertEquals(new Point(10, 20), edge.getFrom().getBounds().getLocation());
        // The URL text is unchanged, and opening it reads the image from Target: width 3, as
        // written.
        assertEquals(va.getImageURL(), edge.getFrom().getImageURL());
        try (InputStream in = edge.getFrom().getImageURL().openStream()) {
            assertEquals(3, ImageIO.read(in).getWidth());
        }
        MTCompleteSymbol order = edge.getFrom().getSymbol();
        assertEquals("Order", order.getTitle());
        assertEquals("Ann", order.findAttributeByType(owner.getUUID()).getData());
        assertTrue(titles(repo.findAttributeTypes(symbolType("ACTIVITY"))).contains("Owner"));
        // titles sorts, so the check does not depend on the order categories come back in.
        assertEquals(Arrays.asList("Core", "Extra"), titles(order.getCategories()));
        // Exactly three titles, so the import adds Extra without doubling Core; Support is a
        // category the configuration already had.
        assertEquals(Arrays.asList("Core", "Extra", "Support"), titles(repo.findCategoryHeaders()));
        assertEquals("Draft", order.getStatus().getTitle());
        MTDocument handbook = order.getDocuments().get(0).expand();
        assertEquals("Handbook", handbook.getTitle());
        assertEquals("https://example.org/handbook", handbook.getContent(store.getCurrentLanguage()));
        assertEquals(Collections.singletonList("Manual"), handbook.getTypeTitles());
        MTList processes = repo.findLists().get(0);
        assertEquals("Processes", processes.getTitle());
        assertEquals(list.getScript(), processes.getScript());
        MTVariable docs = repo.findVariables("mtDocumentRoot").get(0);
        assertEquals("/srv/docs", docs.getValue());
        // Takes the first timestamp of a query over all of them; Source held exactly one.
        MTTimestamp started = store.getCurrentWorkspace().createQuery().timestamps().selectAll().execute()
                .getIterator(MTTimestamp.class).next();
        assertEquals("Started", started.getTitle());
        assertEquals(new Date(1234567890000L), started.getTime());
        assertNotNull(store.getServer().findColorScheme("Bright"));
        // The first profile found must be the imported one, with its three bytes of data.
        PublishProfile web = profiles.findProfiles().iterator().next();
        assertEquals("Web", web.getTitle());
        assertEquals(3, web.getProfileData().length);
    }

    @Test
    void theAutoImporterMakesANewRepositoryWithTheConfigurationAndLanguagesOfTheExportedOne() throws Exception {
        // A second language, so the export holds more than the default one.
        MTLanguage swedish = store.getCurrentRepository().createLanguage();
        swedish.setTitle("Svenska");
        swedish.setLocale(MTLocale.FLAG_SWEDEN);
        swedish.save();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(symbolType("ACTIVITY").getVariants().get(0),
                UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), "Order");
        symbol.setTitle(swedish, "Beställning");
        symbol.save();
        // Kept to compare with the configuration that the importer reads from the file.
        String configuration = store.getCurrentRepository().getConfiguration();
        File export = exportAll();
        conn.close();

        // The importer gets its own progress bar on an unshown frame.
        AutoImporter importer = new AutoImporter(new UIProgressBar(new JFrame()));
        importer.setExportFile(export, null);
        assertEquals(AutoImporter.ValidationResult.OK, importer.validateExportFile());
        assertEquals(configuration, importer.getConfiguration());
        // Made with the configuration read from the file, then handed straight to the importer;
        // the store is switched to it only after the import.
        conn = factory.createLocalRepository(new File(folder, "From export file"), importer.getConfiguration());
        importer.startImport(conn);

        store.setDataSourceConnection(conn);
        assertEquals(configuration, store.getCurrentRepository().getConfiguration());
        List<MTLanguage> languages = new ArrayList<>(store.getCurrentLanguages());
        // The first language is left out, and the rest must be exactly the Swedish one, with its
        // UUID unchanged.
        assertEquals(Arrays.asList(swedish.getUUID()), languages.stream().skip(1).map(MTLanguage::getUUID)
                .collect(Collectors.toList()));
        MTCompleteSymbol reread = store.getCurrentWorkspace().findSymbol(symbol.getUUID()).load();
        // The Swedish title comes back under the second language.
        assertEquals("Beställning", reread.getTitle(languages.get(1)));
    }

    @Test
    void anExportOfAModelWithoutItsAttributeTypesHoldsTheModelsAttributeValues() throws Exception {
        MTAttributeType owner = store.getCurrentRepository().createAttributeType(UUID.randomUUID().toString(), "Owner",
                "se.pelrabex.text", null, null);
        // Tied to models, so the model itself carries the value "Ann".
        owner.connectToModels();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(modelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        model.setTitle("Order to cash");
        model.save();
        model.getAttribute(owner).setData("Ann");
        File export = new File(folder, "model.bmt");
        MTExportService exportService = ExtensionFramework.getService(MTExportService.class);
        MTExportConfig config = exportService.createConfig();
        config.setExportFile(export);
        // Only the model is added to the export, not its attribute type, so the value must still
        // be written with the model.
        config.addContent(MTCompleteModel.class,
                store.getCurrentWorkspace().createQuery().models().select(Collections.singletonList(model.getID())));
        exportService.runExport(config);

        try (ZipFile zip = new ZipFile(export)) {
            String content = new String(zip.getInputStream(zip.getEntry(BmtFormat.CONTENT_ENTRY)).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The raw XML is searched for the value closing an attribute element; the content goes
            // into the failure message.
            assertTrue(content.contains(">Ann</attribute>"), content);
        }
    }

    private File exportAll() throws Exception {
        // The file name is fixed, since each test calls this only once in its own folder.
        File export = new File(folder, "all.bmt");
        // The command line stub reports only the "output" option and gives the file path as its
        // value; any other option is reported absent.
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
        // Only checks that something was written; the content is checked by the caller.
        assertTrue(export.length() > 0);
        return export;
    }

    /**
     * Matches items by their toString text and throws AssertionError when none matches, so a
     * missing standard item fails the test with its title.
     */
    private static <T> T named(Iterable<T> items, String title) {
        for (T item : items) {
            if (item.toString().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("No " + title);
    }

    /**
     * Sorted text of each item, so lists can be compared regardless of the order they are returned
     * in.
     */
    private static List<String> titles(List<?> items) {
        return items.stream().map(Object::toString).sorted().collect(Collectors.toList());
    }

    private ModelType modelType(String id) {
        // Looks the type up by ID in the core extension; an unknown ID makes get() throw
        // NoSuchElementException.
        return core.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private SymbolType symbolType(String id) {
        return core.getSymbolTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    private EdgeType edgeType(String id) {
        return core.getEdgeTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }
}
