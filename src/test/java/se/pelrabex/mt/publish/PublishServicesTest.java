/*
 * Before each test, starts a framework with a Derby store, a PNG image exporter and the activators
 * for the core models, drawing, the repository's profile locator, the properties editor and the
 * two publish modules, then fills a repository with two process models. The tests publish through
 * CustomExportCLI, with a profile found by name in the repository and with an exported profile
 * file. They then read the written files back: the HTML index and pages, a PDF, an HTML report and
 * an Excel workbook. The last test checks the folder upload service's message about a folder that
 * is not empty. The service helper picks a publish service by its profile type.
 */
package se.pelrabex.mt.publish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.launch.Framework;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.cli.CustomExportCLI;
import galvovan.publish.excel.PublishExcel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorActivator;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.modules.CoreDrawablesActivator;
import se.pelrabex.mt.modules.CoreModelsActivator;
import se.pelrabex.mt.modules.CustomPublishActivator;
import se.pelrabex.mt.modules.DrawableActivator;
import se.pelrabex.mt.modules.HtmlPublishActivator;
import se.pelrabex.mt.modules.PropertiesEditorActivator;
import se.pelrabex.mt.modules.RendererActivator;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The publish services of the html-publish and custom-publish modules, registered by their
 * activators beside the repository's profile locator and the attribute data types, publish a
 * local repository of two process models through the command line's custom export, with a profile kept in the repository (-pp)
 * and with an exported profile file (-ppf).
 */
class PublishServicesTest {

    /**
     * Compared with the first four bytes of a published image file to show that the file holds PNG
     * data.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    @TempDir
    Path folder;

    private Framework framework;
    private MTLocalRepositoryConnection conn;
    private DerbyStore store;
    private ModelExtension core;
    /**
     * The first symbol of Order to cash, which the HTML test gives attribute values.
     */
    private MTCompleteSymbol receiveOrder;

    @BeforeEach
    void setUp() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        store.setServiceSource(ExtensionFramework::getServices);
        framework.getBundleContext().registerService(MTStore.class, store, null);
        // Registered directly on the context. The images in the published pages are later checked
        // against the PNG signature.
        framework.getBundleContext().registerService(ImageExporter.class, new PNGImageExporter(), null);
        for (BundleActivator activator : new BundleActivator[] {new CoreModelsActivator(), new DrawableActivator(),
            new CoreDrawablesActivator(), new RendererActivator(), new RepositoryPublishProfileLocatorActivator(),
            new PropertiesEditorActivator(), new HtmlPublishActivator(), new CustomPublishActivator()}) {
            activator.start(framework.getBundleContext());
        }
        core = ExtensionFramework.getService(ModelExtension.class);
        conn = StoreForTests.openRepository(store, folder);
        RepositoryConfigurationDudemeister.init(store);
        // processModel returns the symbols it made, and the first one is Receive order.
        receiveOrder = StoreForTests.processModel(store, core, "Order to cash", "Receive order", "Send invoice", "FLOW").get(0);
        StoreForTests.processModel(store, core, "Procure to pay", "Place purchase order", "Pay supplier", "FLOW");
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
        ExtensionFrameworkForTests.stop(framework);
    }

    @Test
    void anHtmlProfileKeptInTheRepositoryPublishesAPageForEachModelAndAnIndex() throws Exception {
        // Every attribute type is connected to ACTIVITY and saved. All of them except Cost get a
        // value on Receive order: Description gets HTML, and the rest get plain text containing an
        // ampersand.
        for (MTAttributeType type : store.getCurrentRepository().findAttributeTypes()) {
            type.connectToSymbolType(StoreForTests.find(core.getSymbolTypes(), "ACTIVITY"));
            type.save();
            if (!type.getTitle().equals("Cost")) {
                receiveOrder.getAttribute(type).setData(
                        type.getTitle().equals("Description") ? "<p>Checks the <b>order</b></p>" : "Sales & support");
            }
        }
        PublishService html = service(HtmlPublishService.PROFILE_TYPE);
        MutablePublishProfile profile = html.createProfile("Process site");
        profile.save();
        // The locator finds the saved profile, which is what lets the command line look it up by
        // name.
        assertEquals("Process site", ExtensionFramework.getService(PublishProfileLocatorService.class)
                .findProfiles().iterator().next().getTitle());
        File out = folder.resolve("site").toFile();

        CustomExportCLI cli = new CustomExportCLI(new HashMap<>());
        // The name differs from Process site only in case, so the lookup by name must ignore case.
        cli.setProfileName("PROCESS SITE");
        // Writes the site into the folder named out.
        cli.export(new CustomExportCLI.CliFileUpload(out));

        String index = Files.readString(out.toPath().resolve("index.html"));
        // Each link pairs a page file named model-N.html with a model title, and find walks the
        // links in the index's order.
        Matcher links = Pattern.compile("<a href=\"(model-\\d+\\.html)\">([^<]*)</a>").matcher(index);
        assertTrue(links.find());
        assertEquals("Order to cash", links.group(2));
        String page = Files.readString(out.toPath().resolve(links.group(1)));
        assertTrue(page.contains("<h3>Receive order</h3>") && page.contains("<h3>Send invoice</h3>"), page);
        // Description is shown as plain text with its tags dropped, and the ampersand is escaped
        // as &amp;.
        assertTrue(page.contains("<dt>Description</dt><dd>Checks the order</dd>\n<dt>Responsible</dt><dd>Sales &amp; support</dd>\n</dl>"), page);
        // Cost has no value on this symbol, so it is left out of the page.
        assertFalse(page.contains("Cost"), "an attribute without a value");
        Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
        assertTrue(image.find());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(Files.readAllBytes(out.toPath().resolve(image.group(1))), 4));
        assertTrue(links.find());
        assertEquals("Procure to pay", links.group(2));
        // Exactly two models are listed.
        assertFalse(links.find());
    }

    @Test
    void anExportedReportProfileWritesOneDocumentInTheFormItNames() throws Exception {
        PublishService report = service(ReportPublishService.PROFILE_TYPE);
        MutablePublishProfile profile = report.createProfile("Process report");
        // The profile's settings are stored as properties XML: the form of the report and the
        // overwrite flag.
        Properties settings = new Properties();
        settings.setProperty(ReportPublishService.FORM, "pdf");
        settings.setProperty(AbstractPublishService.OVERWRITE, "true");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        settings.storeToXML(data, null);
        profile.setProfileData(data.toByteArray());
        File profileFile = folder.resolve("report.publishx").toFile();
        report.exportProfile(profile, profileFile);
        PublishService html = service(HtmlPublishService.PROFILE_TYPE);
        // A file exported by the report service is refused by the HTML service, both when asked
        // about it and when it is imported.
        assertFalse(html.isImportCompatible(profileFile));
        assertThrows(IncompatibleProfileException.class, () -> html.importProfile(profileFile));
        File out = folder.resolve("report").toFile();

        CustomExportCLI cli = new CustomExportCLI(new HashMap<>());
        // This time the profile comes from the file rather than from the repository.
        cli.setProfileFile(profileFile);
        cli.export(new CustomExportCLI.CliFileUpload(out));

        // The report is a single file named after the profile, with the extension of its form.
        assertEquals(List.of("Process report.pdf"), Arrays.asList(out.list()));
        String pdf = Files.readString(out.toPath().resolve("Process report.pdf"), StandardCharsets.ISO_8859_1);
        // Two pages, one for each model; the \s keeps /Type /Pages out of the count.
        assertEquals(2, Pattern.compile("/Type /Page\\s").matcher(pdf).results().count());
        for (String text : new String[] {"(Order to cash) Tj", "(Send invoice) Tj", "(Pay supplier) Tj"}) {
            assertTrue(pdf.contains(text), text);
        }
        // The overwrite flag survives the export and the import.
        assertTrue(report.isAlwaysOverwrite(report.importProfile(profileFile)));

        // A profile of the same name is saved in the repository without settings. Looked up by
        // name, it writes HTML, so HTML is the form when none is set.
        report.createProfile("Process report").save();
        cli = new CustomExportCLI(new HashMap<>());
        cli.setProfileName("Process report");
        cli.export(new CustomExportCLI.CliFileUpload(out));

        String document = Files.readString(out.toPath().resolve("Process report.html"));
        // Both model images are embedded as base64 data URIs, one for each model.
        assertEquals(2, Pattern.compile("<img src=\"data:image/png;base64,").matcher(document).results().count());
        // The models appear in order, with Order to cash's symbols before those of Procure to pay.
        assertTrue(document.indexOf("<h3>Receive order</h3>") < document.indexOf("<h3>Pay supplier</h3>"));
    }

    @Test
    void theExcelMatrixShowsTheCategoriesOfEachActivity() throws Exception {
        // A third model whose relation has the type RACI_RESPONSIBLE; get(1) takes its second
        // symbol, Approve order.
        MTCompleteSymbol approve = StoreForTests.processModel(store, core, "Roles", "Sales", "Approve order",
                "RACI_RESPONSIBLE").get(1);
        // A new category titled Key process is attached to the symbol and saved.
        approve.addCategory(store.getCurrentRepository().createCategory(UUID.randomUUID().toString(), "Key process"));
        approve.save();
        File out = folder.resolve("models.xls").toFile();

        // Publishes every model of the workspace into one workbook, and publish reports success as
        // true.
        assertTrue(new PublishExcel(out.getPath(), new HashSet<>(store.getCurrentWorkspace().findModelIDs()), true,
                false, new HashSet<>()).publish());

        List<String> cells = new ArrayList<>();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(out))) {
            // The Roles model's sheet is searched for the row whose first cell is Approve order,
            // and that row is expected to hold its categories.
            for (Row row : workbook.getSheet("Roles")) {
                if (row.getCell(0) != null && row.getCell(0).getStringCellValue().equals("Approve order")) {
                    row.forEach(cell -> cells.add(cell.getStringCellValue()));
                }
            }
        }
        assertTrue(cells.contains("Key process"), cells.toString());
    }

    @Test
    void aFolderWithContentAsksFirstUnlessThePublicationAlwaysOverwrites() throws Exception {
        UploadService folders = ExtensionFramework.getService(UploadService.class);
        File target = folder.resolve("target").toFile();
        target.mkdirs();
        // The folder upload service reads its target folder from this repository property.
        conn.setStringProperty(FolderUploadService.PROPERTY, target.getPath());
        // The service's single profile takes its title from the folder's name.
        UploadProfile profile = folders.findProfiles().get(0);
        assertEquals("target", profile.getTitle());
        // An empty folder gives no message.
        assertNull(folders.getValidationMessage(false, profile), "an empty folder");

        Files.writeString(target.toPath().resolve("old.html"), "old");

        // With a file in the folder, the service returns a message unless it is told that the
        // publication always overwrites.
        assertNotNull(folders.getValidationMessage(false, profile));
        assertNull(folders.getValidationMessage(true, profile));
        // Removing the profile leaves the service with no profiles.
        profile.remove();
        assertTrue(folders.findProfiles().isEmpty());
    }

    /**
     * Returns the first registered publish service whose profile type matches, and get throws if
     * none does.
     */
    private static PublishService service(String type) {
        return ExtensionFramework.getServices(PublishService.class).stream()
                .filter(s -> s.getProfileType().equals(type)).findFirst().get();
    }
}
