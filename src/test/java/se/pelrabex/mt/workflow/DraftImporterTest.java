/*
 * Runs the drafts workflow against a repository server started for each test, with an extension
 * framework that holds the store, its connection factory, the core model types and the model
 * import and export services. setUp logs in to the server as its administrator. Each test opens
 * the server's drafts repository through drafts(), makes models there and moves them from DRAFT to
 * NEW, which is what waiting() lists as sent. The first test imports one sent model and rejects
 * the other; the second fetches one by the UUID it was made with.
 */
package se.pelrabex.mt.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.exchange.BmtExportService;
import se.pelrabex.mt.exchange.BmtImportService;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;
import se.pelrabex.mt.store.RepositoryServerForTests;
import se.pelrabex.mt.store.ServerConnectionFactory;

/**
 * Drafts on the repository server's stand-in as the drafts dialog handles them through
 * {@link DraftImporter}: models sent for acceptance in the server's drafts repository are listed;
 * one is imported into another repository, where its model arrives with the maintainer chosen while
 * the draft is archived; the other is rejected back to its sender as a draft with the message.
 */
class DraftImporterTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so the server's
     * databases and the colour profiles never carry over from one test to the next.
     */
    @TempDir
    Path folder;

    private RepositoryServerForTests server;
    private Framework framework;
    private DerbyStore store;
    /**
     * The same instance is registered as the model extension and asked for model types, so the
     * tests make models with a type of the registered extension.
     */
    private final CoreModelExtension core = new CoreModelExtension();

    @BeforeEach
    void setUp() throws Exception {
        server = RepositoryServerForTests.start(folder);
        framework = ExtensionFrameworkForTests.start();
        store = new DerbyStore();
        store.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        // The store looks services up through this source, which asks the extension framework, so
        // it also sees the services registered further down in setUp.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            public <T> List<T> getServices(Class<T> serviceClass) {
                return ExtensionFramework.getServices(serviceClass);
            }
        });
        LocalConnectionFactory factory = new LocalConnectionFactory(store);
        // Server connections go through a ServerConnectionFactory on the same store as the local
        // ones.
        factory.setServerConnectionFactory(new ServerConnectionFactory(store));
        BundleContext context = framework.getBundleContext();
        // Everything is registered before the first connection to the server is made below.
        context.registerService(MTStore.class, store, null);
        context.registerService(MTConnectionFactory.class, factory, null);
        context.registerService(ModelExtension.class, core, null);
        context.registerService(MTExportService.class, new BmtExportService(), null);
        context.registerService(MTImportService.class, new BmtImportService(), null);
        // The credentials are set before open(); the test relies on the server accepting admin
        // with this password.
        MTServerConnection admin = factory.connectToServer(server.settings);
        admin.setUsername("admin");
        admin.setPassword("secret");
        admin.open();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Undoes setUp in reverse order: first the store's connection, then the framework, then
        // the server.
        store.getConnection().close();
        ExtensionFrameworkForTests.stop(framework);
        server.stop();
    }

    @Test
    void draftsSentForAcceptanceAreListedThenOneImportedAndOneRejected() throws Exception {
        // The target repository is made before any draft exists; the importer connects to it
        // later.
        MTRepository processes = store.getServer().createRepository("Processes", null);
        ModelType type = core.getModelTypes().get(0);
        // The sender makes two drafts in the drafts repository and sends them for acceptance.
        MTRepositoryConnection drafts = drafts();
        // Each title gets a new model with a fresh random UUID as its code.
        for (String title : List.of("Order", "Invoice")) {
            MTCompleteModel m = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
            m.setTitle(title);
            // A new model starts as a DRAFT; setting it to NEW and saving is what sends it, and
            // waiting() lists only NEW models.
            assertEquals(WorkflowState.DRAFT, m.getWorkflowState());
            m.setWorkflowState(WorkflowState.NEW);
            m.save();
        }
        List<Draft> sent = waiting();
        drafts.close();
        // The query's order is not relied on, so the titles are sorted before comparing: Invoice
        // comes before Order.
        assertEquals(List.of("Invoice", "Order"), sent.stream().map(Draft::getTitle).sorted().toList());
        Draft order = sent.stream().filter(d -> d.getTitle().equals("Order")).findFirst().get();
        Draft invoice = sent.stream().filter(d -> d.getTitle().equals("Invoice")).findFirst().get();

        DraftImporter importer = new DraftImporter();
        importer.connectToRepository(processes, null);
        // Imports the Order draft under the new title Order handling, with the first user the
        // importer lists as its maintainer.
        importer.importDraft(order, null, type, "Order handling", importer.getUsers().get(0), null);
        List<MTModel> arrived = new ArrayList<>();
        // Lists every model in the current workspace; the test expects that to be the Processes
        // repository, holding only the imported model.
        store.getCurrentWorkspace().createQuery().models().selectAll().execute().getIterator(MTModel.class)
                .forEach(arrived::add);
        assertEquals(List.of("Order handling"), arrived.stream().map(MTModel::getTitle).toList());
        // The maintainer passed was the first listed user; the test expects that user to be the
        // one logged in.
        assertTrue(arrived.get(0).getMaintainers().contains(store.getCurrentUser()));
        importer.dispose();

        // The result is read back afterwards by reopening the drafts repository.
        importer.rejectDraft(invoice, "Missing the payment step");
        drafts = drafts();
        // Neither draft is NEW any more: the imported one is ARCHIVED and the rejected one is a
        // DRAFT again.
        assertEquals(List.of(), waiting());
        assertEquals(WorkflowState.ARCHIVED, store.getCurrentWorkspace().findModel(order.getUuid()).getWorkflowState());
        MTCompleteModel rejected = store.getCurrentWorkspace().findModel(invoice.getUuid()).load();
        assertEquals(WorkflowState.DRAFT, rejected.getWorkflowState());
        // A Draft built from the reloaded model exposes the rejection message; get() fails if
        // there is no log entry.
        assertEquals("Missing the payment step", new Draft(rejected, store.getCurrentLanguage()).getLogEntry()
                .get().getMessage());
        drafts.close();
    }

    @Test
    void aSentDraftIsFetchedByItsCodeTheUUIDItWasMadeWith() throws Exception {
        MTRepositoryConnection drafts = drafts();
        String uuid = UUID.randomUUID().toString();
        MTCompleteModel m = store.getCurrentWorkspace().createModel(core.getModelTypes().get(0), uuid);
        m.setWorkflowState(WorkflowState.NEW);
        m.save();
        // The test closes its drafts connection before the lookup, so findDraft runs with no
        // connection of the test open.
        drafts.close();
        assertEquals(uuid, ImportDraftByCodePopup.findDraft(uuid).getUuid());
    }

    /**
     * Opens the server's lite repository, which holds the drafts, through the factory registered
     * in setUp; the caller closes it.
     */
    private MTRepositoryConnection drafts() throws Exception {
        MTRepositoryConnection c = ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToServerRepository(store.getServer().findLiteRepository());
        c.open();
        return c;
    }

    /**
     * @return the drafts waiting in the open drafts repository, as the drafts dialog lists them
     */
    private List<Draft> waiting() {
        // Only NEW models count as waiting. Each one is loaded complete and wrapped in a Draft in
        // the store's current language. The list is empty when none is waiting.
        List<Draft> result = new ArrayList<>();
        store.getCurrentWorkspace().createQuery().models().selectAll().withWorkflowStates(WorkflowState.NEW)
                .execute().getCompleteIterator(MTCompleteModel.class)
                .forEach(m -> result.add(new Draft(m, store.getCurrentLanguage())));
        return result;
    }
}
