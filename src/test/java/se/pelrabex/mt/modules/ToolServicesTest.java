/*
 * Starts an embedded extension framework before each test, registers a Derby store as the MTStore
 * service, runs the module activators on the framework's bundle context, and fills a new local
 * repository with two process models. Each test then fetches one registered service through
 * ExtensionFramework and checks what it produces: the bytes of the printed PDF, the hits of a
 * search, the problems the validator reports, and the lines a script prints. The steps run in a
 * fixed order: the framework, the store, the activators, the repository, then the models. tearDown
 * closes the connection before it stops the framework.
 */
package se.pelrabex.mt.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.launch.Framework;

import galvovan.RepositoryConfigurationDudemeister;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.mt.browser.ObjectBrowser;
import se.pelrabex.mt.print.PdfPrintService;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;
import se.pelrabex.mt.validator.ModelValidator;

/**
 * The services of the print-pdf, browser, validator and actions modules, registered by their
 * activators beside the core models, drawables and renderer, work on a local repository of two
 * process models.
 */
class ToolServicesTest {

    /**
     * JUnit gives each test a new empty directory. The repository is opened in it and the script
     * file is written into it, so nothing carries over from one test to the next.
     */
    @TempDir
    Path folder;

    private Framework framework;
    /**
     * Points at the repository in the temporary folder and is closed in tearDown.
     */
    private MTLocalRepositoryConnection conn;
    private DerbyStore store;
    /**
     * The ModelExtension that the core models activator registers, used to make the process
     * models.
     */
    private ModelExtension core;

    @BeforeEach
    void setUp() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        store = new DerbyStore();
        // The store reads the local user name through this supplier, so every test acts as the
        // same user.
        store.setLocalUserName(() -> "tester");
        // The store gets its services from the framework, so the services that the activators
        // register below become visible to it.
        store.setServiceSource(ExtensionFramework::getServices);
        framework.getBundleContext().registerService(MTStore.class, store, null);
        // The core models, drawables and renderer come first, then the four tool modules under
        // test. Each activator is started directly on the framework's own context rather than
        // installed as a bundle.
        for (BundleActivator activator : new BundleActivator[] {new CoreModelsActivator(), new DrawableActivator(),
            new CoreDrawablesActivator(), new RendererActivator(), new PrintPdfActivator(), new BrowserActivator(),
            new ValidatorActivator(), new ActionsActivator()}) {
            activator.start(framework.getBundleContext());
        }
        core = ExtensionFramework.getService(ModelExtension.class);
        // Opens a fresh repository in the temporary folder, and the models below are stored in it.
        conn = StoreForTests.openRepository(store, folder);
        // Loads the repository configuration, which the print test reads its paper layouts from.
        RepositoryConfigurationDudemeister.init(store);
        // Each call makes a model with two symbols joined by a relation of the named type. FLOW is
        // a type that the model accepts, so the validator starts with an empty list.
        StoreForTests.processModel(store, core, "Order to cash", "Receive order", "Send invoice", "FLOW");
        StoreForTests.processModel(store, core, "Procure to pay", "Place purchase order", "Pay supplier", "FLOW");
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
        ExtensionFrameworkForTests.stop(framework);
    }

    @Test
    void printWritesAPageForEachModelWithItsSymbolsTitles() throws Exception {
        // Cast to the module's class to reach the print method that takes a paper layout and a
        // stream.
        PdfPrintService print = (PdfPrintService) ExtensionFramework.getService(PrintService.class);
        // Collects the headers of every model in the current workspace. Both models are printed,
        // so two pages are expected.
        List<MTModelHeader> models = store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getIDs(MTModelHeader.class).stream().map(id -> (MTModelHeader) store.getModelStore().findModel(id))
                .toList();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        print.print(models, RepositoryConfigurationDudemeister.instance().getPaperLayouts().get("A4 landscape"), out);

        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
        // any decoding errors.
        String pdf = out.toString(StandardCharsets.ISO_8859_1);
        // The \s after Page keeps the /Type /Pages node of the page tree from being counted as a
        // page.
        Matcher pages = Pattern.compile("/Type /Page\\s").matcher(pdf);
        assertEquals(2, pages.results().count());
        // The media box gives the width and then the height in points, with the wider side first
        // for landscape.
        assertTrue(pdf.contains("/MediaBox [0.0000 0.0000 842.00 595.00]"), "landscape paper");
        // Titles appear as text-showing operators, so these checks only hold while the page
        // content is written without compression.
        for (String title : new String[] {"(Receive order) Tj", "(Send invoice) Tj", "(Pay supplier) Tj"}) {
            assertTrue(pdf.contains(title), title);
        }
    }

    @Test
    void theBrowserFindsASymbolByPartOfItsTitleWithItsModel() {
        ObjectBrowser browser = (ObjectBrowser) ExtensionFramework.getService(BrowserService.class);

        // The search ignores case, so INVOICE in capitals still finds Send invoice.
        List<ObjectBrowser.Hit> hits = browser.search("INVOICE");

        assertEquals(1, hits.size());
        assertEquals("Send invoice", hits.get(0).getTitle());
        // A hit carries its model, so the symbol can be traced back to Order to cash.
        assertEquals("Order to cash", hits.get(0).getModel().getTitle());
        // No symbol title contains "to", but both model titles do, which shows that models are
        // searched as well as symbols.
        assertEquals(2, browser.search("to").size(), "the models' titles");
    }

    @Test
    void theValidatorListsOnlyARelationThatTheModelTypeRefuses() throws Exception {
        ModelValidator validator = (ModelValidator) ExtensionFramework.getService(ValidatorService.class);
        // Two FLOW models give nothing to report, so any problem found later comes from the model
        // added next.
        assertTrue(validator.validate().isEmpty());

        // A third model whose relation is an ASSOCIATION, a type the process model refuses.
        StoreForTests.processModel(store, core, "Quote to order", "Make quote", "Accept quote", "ASSOCIATION");

        List<ModelValidator.Problem> problems = validator.validate();
        assertEquals(1, problems.size());
        // The problem's title joins the relation's two ends with an arrow.
        assertEquals("Make quote \u2192 Accept quote", problems.get(0).getTitle());
        assertTrue(problems.get(0).getMessage().startsWith("Association"), problems.get(0).getMessage());
    }

    @Test
    void aScriptListsTheModelsTitlesWithTheStoreAndASyntaxErrorReachesTheCaller() throws Exception {
        Actions actions = ExtensionFramework.getService(Actions.class);
        File script = folder.resolve("titles.js").toFile();
        // The script reaches the store through a variable named store and prints each model's
        // title.
        Files.writeString(script.toPath(), "var ids = store.getCurrentWorkspace().findModelIDs();\n"
                + "for (var i = 0; i < ids.size(); i++) print(store.getModelStore().findModel(ids.get(i)).getTitle());\n");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The script's print writes to System.out, so standard output is swapped for a buffer. The
        // finally block restores it even if the script fails, so later output is not swallowed.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            actions.execute(script);
        } finally {
            System.setOut(stdout);
        }
        // Splitting on \R accepts any line ending. The expected order is the order in which setUp
        // made the models.
        assertEquals(Arrays.asList("Order to cash", "Procure to pay"),
                Arrays.asList(printed.toString(StandardCharsets.UTF_8).trim().split("\\R")));

        // Overwrites the same file with a syntax error.
        Files.writeString(script.toPath(), "var x = ;");
        ScriptException error = assertThrows(ScriptException.class, () -> actions.execute(script));
        // The message begins with the file name and line number, so whoever calls execute can
        // locate the error.
        assertTrue(error.getMessage().startsWith("titles.js:1"), error.getMessage());
    }
}
