/*
 * Starts the shared test framework once and starts the document-editor and document-sidebar
 * activators against its bundle context. Each test then gets its own DerbyStore over a new
 * repository in the temporary folder, registered as the MTStore service and unregistered
 * afterwards. One test drives the editor's properties dialog on the event dispatch thread, fills
 * it in and confirms it, then walks the hierarchy from the DocumentService and asks the
 * EditorFactory which contexts it supports for the listed leaf. The other searches with
 * FilterModel, then runs CheckLinksDialog over a link to a missing file, gives it a new target and
 * updates it. Both dialogs work asynchronously, so the tests poll with short sleeps, bounded only
 * by the class timeout of 60 seconds.
 */
package se.pelrabex.mt.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.dataobject.common.externallink.gui.CheckLinksDialog;
import galvovan.dataobject.common.externallink.gui.FilterModel;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.modules.DocumentEditorActivator;
import se.pelrabex.mt.modules.DocumentSidebarActivator;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The documents of a local repository through the services of the document-editor and
 * document-sidebar modules and through the document manager: a document added in the editor's
 * dialog is listed by the Documents sidebar under its type, and the editor opens it from there;
 * the manager's search finds a document by its title, and its link check reports a file that is
 * gone and stores the repaired link. The modules find the store through the extension framework,
 * so an embedded framework with the store registered and the modules started is put in its place.
 */
@Timeout(60)
class DocumentsTest {

    private static Framework framework;

    @TempDir
    Path folder;

    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;

    @BeforeAll
    static void startFramework() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        // The activators are started directly with the framework's context, so their services
        // exist for every test in the class.
        new DocumentEditorActivator().start(framework.getBundleContext());
        new DocumentSidebarActivator().start(framework.getBundleContext());
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }

    @BeforeEach
    void setUp() throws Exception {
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        // The store's service source always returns an empty list, so no extension services reach
        // the store this way.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            public <T> List<T> getServices(Class<T> serviceClass) {
                return Collections.emptyList();
            }
        });
        conn = StoreForTests.openRepository(store, folder);
        // The store is registered anew in each test, so the modules never see the previous test's
        // store.
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
    }

    @AfterEach
    void tearDown() {
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void aDocumentAddedInTheEditorsDialogIsListedInTheSidebarUnderItsTypeAndOpenedFromThere() throws Exception {
        EditorFactory factory = ExtensionFramework.getService(EditorFactory.class);
        // The document is created unsaved with kind LINK; the dialog is what gives it a title and
        // a type before it is listed.
        MTDocument added = store.getCurrentRepository().createDocument(UUID.randomUUID().toString(), "LINK");
        EditSupport support = factory.getSupport(added, DocumentEditorFactory.PROPERTIES_CONTEXT);
        assertTrue(support.isSupporting());

        // invokeLater lets startEdit show the dialog on the event dispatch thread without the test
        // waiting on it; await then polls until the dialog is showing.
        SwingUtilities.invokeLater(() -> factory.getEditor(support).startEdit(support, 0, 0));
        DocumentDialog dialog = await(DocumentDialog.class);
        SwingUtilities.invokeAndWait(() -> {
            // The first text field takes the title and the second the link, by their order in the
            // component tree.
            List<JTextField> fields = findAll(dialog, JTextField.class);
            fields.get(0).setText("Order specification");
            fields.get(1).setText("https://www.example.com/spec");
            // Selecting the Specification button sets the document's type, which is the folder it
            // is listed under below.
            find(dialog, AbstractButton.class, "Specification").setSelected(true);
            // This runs inside invokeAndWait, so the dialog has already handled the default
            // button's click when the call returns.
            dialog.getRootPane().getDefaultButton().doClick();
        });
        // After confirmation the dialog is disposed, not only hidden.
        assertFalse(dialog.isDisplayable());

        DocumentHierarchy top = ExtensionFramework.getService(DocumentService.class).createHierarchy();
        List<String> shown = new ArrayList<>();
        // The walk goes two levels deep, folders then their documents; this loop variable folder
        // shadows the field of the same name.
        for (Object folder : top.getChildren()) {
            for (Object document : ((DocumentHierarchy) folder).getChildren()) {
                shown.add(((DocumentHierarchy) folder).getName() + "/" + ((Document) document).getName());
            }
        }
        assertEquals(List.of("Specification/Order specification"), shown);
        // The listing above found its only document under Specification, and that folder is taken
        // as the second child of the top; the leaf is its single child.
        Object leaf = ((DocumentHierarchy) top.getChildren().get(1)).getChildren().get(0);
        // The sidebar leaf is supported with a null context, but not with the attributes context.
        assertTrue(factory.getSupport(leaf, null).isSupporting());
        assertFalse(factory.getSupport(leaf, "attributes").isSupporting());
    }

    @Test
    void theManagersSearchFindsADocumentAndItsLinkCheckRepairsAFileThatIsGone() throws Exception {
        MTDocument gone = store.getCurrentRepository().createDocument(UUID.randomUUID().toString(), "LINK");
        gone.setTitle(store.getCurrentLanguage(), "Old plan");
        // The link's content is the URI of a file that is never created, so the link check cannot
        // open it.
        gone.setContent(store.getCurrentLanguage(), folder.resolve("gone.txt").toUri().toString());
        gone.save();
        // writeString returns the path it wrote, and its URI becomes the replacement link.
        String other = Files.writeString(folder.resolve("plan.txt"), "plan").toUri().toString();

        FilterModel search = new FilterModel("Documents", store);
        // get() waits for the search task to end; the term PLAN still finds the title "Old plan"
        // despite the different case.
        search.setFiltering("PLAN", new HashSet<>()).get();
        // The hits reach the model on the event dispatch thread, after the search has run.
        while (search.getChildCount(search.getRoot()) == 0) {
            Thread.sleep(20);
        }
        assertEquals(1, search.getChildCount(search.getRoot()));
        assertEquals(gone.getID(), ((MTDocumentHeader) search.getChild(search.getRoot(), 0)).getID());
        // The model is disposed once its one hit has been read.
        search.dispose();

        AtomicReference<CheckLinksDialog> check = new AtomicReference<>();
        // The dialog is built on the event dispatch thread and has no owner dialog.
        SwingUtilities.invokeAndWait(() -> check.set(new CheckLinksDialog((Dialog) null, false)));
        JTable table = find(check.get(), JTable.class, null);
        // Polls until the table is enabled, which the test takes as the end of the check before it
        // reads any rows.
        while (!table.isEnabled()) {
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> {
            // There is one row, the only document with a link; column 2 holds the failure text
            // from the language bundle, so the assertion follows the current language.
            assertEquals(1, table.getRowCount());
            assertEquals(Babel.getInstance().getLanguageBundle().getString("CheckLinksDialog.failedToOpenURL"),
                    table.getValueAt(0, 2));
            // Column 4 takes the new link and column 0 marks the row as chosen before the update
            // button is clicked.
            table.setValueAt(other, 0, 4);
            table.setValueAt(true, 0, 0);
            find(check.get(), AbstractButton.class,
                    Babel.getInstance().getLanguageBundle().getString("CheckLinksDialog.update")).doClick();
        });
        // Waits until the dialog disposes itself after the update.
        while (check.get().isDisplayable()) {
            Thread.sleep(20);
        }

        // Reads the document back through the store's document store, not from the object held in
        // gone, so it is the stored content that is checked.
        MTDocumentHeader stored = store.getDocumentStore().findDocumentHeaders(List.of(gone.getID())).get(0);
        assertEquals(other, stored.expand().getContent(store.getCurrentLanguage()));
    }

    /**
     * Every 20 ms, scans all windows on the event dispatch thread until a showing window of the
     * kind exists; if several match, the last one in getWindows order is returned.
     */
    private static <T extends Window> T await(Class<T> kind) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        while (found.get() == null) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (kind.isInstance(w) && w.isShowing()) {
                        found.set(kind.cast(w));
                    }
                }
            });
            Thread.sleep(20);
        }
        return found.get();
    }

    /**
     * @return the first component of a kind, with that text where a text is given
     */
    private static <T extends Component> T find(Container container, Class<T> kind, String text) {
        for (T c : findAll(container, kind)) {
            // When text is given, each candidate is cast to AbstractButton, so a text search works
            // only for button kinds; with null, the first component in the pre-order walk is
            // returned.
            if (text == null || text.equals(((AbstractButton) c).getText())) {
                return c;
            }
        }
        throw new AssertionError("No " + kind.getSimpleName() + " " + text);
    }

    /**
     * Pre-order: each component comes before those nested inside it, and children keep their
     * container's order.
     */
    private static <T extends Component> List<T> findAll(Container container, Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (kind.isInstance(c)) {
                result.add(kind.cast(c));
            }
            if (c instanceof Container) {
                result.addAll(findAll((Container) c, kind));
            }
        }
        return result;
    }
}
