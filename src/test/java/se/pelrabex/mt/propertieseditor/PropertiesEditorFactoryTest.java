/*
 * Drives the properties editor through Swing. The framework is started once for the class with the
 * module's activator, while each test gets a new Derby store and repository, registered as MTStore
 * and unregistered afterwards. The dialog tests start the editor with invokeLater and poll with
 * awaitDialog until the dialog is showing. They then change fields and press the default button
 * inside invokeAndWait, and wait on the test thread until the dialog is disposed before reading
 * the symbol back from the store. The last test calls the attribute services directly, with no
 * dialog. All Swing access runs on the event dispatch thread, and the test thread only waits.
 */
package se.pelrabex.mt.propertieseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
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
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget.WidgetType;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.modules.PropertiesEditorActivator;
import se.pelrabex.mt.shell.EditorPicker;
import se.pelrabex.mt.shell.EditorPickerModel;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * The properties editor as the shell opens it on a symbol of a local repository: the editor
 * picker picks the factory, its editor opens the properties dialog, and a title typed there and
 * confirmed is stored and read back from the repository; opened on the permissions, the dialog
 * stores them and an attribute typed in the editor of its data type; opened on the documents, it
 * takes away the link of a document removed there. The attribute services of
 * the module edit a number in a table cell and sum it up in the footer. The editor finds the
 * store and the services through the extension framework, so an embedded framework with the
 * store registered and the module started is put in its place.
 */
@Timeout(60)
class PropertiesEditorFactoryTest {

    /**
     * Static because it is started once for the whole class; only the store registration changes
     * from test to test.
     */
    private static Framework framework;

    @TempDir
    Path folder;

    /**
     * Created directly rather than looked up, and used to take the first symbol type and variant
     * for new symbols.
     */
    private final CoreModelExtension core = new CoreModelExtension();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    /**
     * Kept so that tearDown can unregister this test's store, which leaves the shared framework
     * without a store until the next setUp.
     */
    private ServiceRegistration<?> storeRegistration;

    @BeforeAll
    static void startFramework() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        // Starting the module on the framework's context registers the services the tests look up,
        // such as the EditorFactory and the attribute services.
        new PropertiesEditorActivator().start(framework.getBundleContext());
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }

    @BeforeEach
    void setUp() throws Exception {
        store = StoreForTests.store(core);
        conn = StoreForTests.openRepository(store, folder);
        // Registered under the interface's name, so lookups of MTStore find this test's store.
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
    }

    @AfterEach
    void tearDown() {
        // Takes the store out of the shared framework before its connection closes, so the next
        // test can register its own store.
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void aTitleEditedInTheDialogOpenedThroughTheShellsPickerIsStored() throws Exception {
        // A new symbol of the first variant of the first symbol type, created with a random UUID
        // string.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                core.getSymbolTypes().get(0).getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), "Order");
        symbol.save();
        // The picker and the factory work on a header, so the saved symbol is looked up again as
        // one.
        MTSymbolHeader header = store.getSymbolStore().findSymbolHeaders(List.of(symbol.getID())).get(0);
        // Created directly so that the check below can confirm that the picker returns this very
        // instance.
        EditorFactory factory = new PropertiesEditorFactory();

        // As ShellImpl.edit does for Application.open(MTSymbolHeader), on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            // With only this factory in the picker's model, the picker is expected to return it.
            EditorPicker picker = new EditorPicker(null, new EditorPickerModel(List.of(factory)), null,
                    Babel.getInstance().getLanguageBundle());
            EditorFactory chosen = picker.pickEditorFactory(header, "");
            assertSame(factory, chosen);
            // The empty string names no part of the dialog, unlike "permissions" and "documents"
            // in the later tests.
            EditSupport support = chosen.getSupport(header, "");
            // invokeLater returns at once, so the test thread is free to poll for the dialog while
            // the event thread shows it.
            chosen.getEditor(support).startEdit(support, 0, 0);
        });

        PropertiesDialog dialog = awaitDialog();
        SwingUtilities.invokeAndWait(() -> {
            // find searches depth first, so this is the first text field in the dialog, which
            // holds the title.
            JTextField title = find(dialog, JTextField.class);
            assertEquals("Order", title.getText());
            title.setText("Purchase order");
            // Confirming through the default button stores the title and closes the dialog.
            dialog.getRootPane().getDefaultButton().doClick();
        });
        // Waits until the dialog is disposed before reading the store. A dialog that never closes
        // is stopped by the class's 60-second timeout.
        while (dialog.isDisplayable()) {
            Thread.sleep(20);
        }

        assertEquals("Purchase order", store.getSymbolStore().findSymbol(symbol.getID()).getTitle());
    }

    @Test
    void openedOnThePermissionsTheDialogStoresThemAndAnAttributeTypedInItsEditor() throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                core.getSymbolTypes().get(0).getVariants().get(0), UUID.randomUUID().toString());
        symbol.save();
        // Cost is an attribute type the repository already holds, and get throws if it is absent.
        MTAttributeType cost = store.getCurrentRepository().findAttributeTypes().stream()
                .filter(t -> t.getTitle().equals("Cost")).findFirst().get();
        // Connecting Cost to the symbol's type gives it a field in the attributes part of the
        // dialog.
        cost.connectToSymbolType(symbol.getType());
        MTSymbolHeader header = store.getSymbolStore().findSymbolHeaders(List.of(symbol.getID())).get(0);
        EditorFactory factory = ExtensionFramework.getService(EditorFactory.class);
        // "permissions" names the part to open, and isSupporting confirms that the factory accepts
        // it for this header.
        EditSupport support = factory.getSupport(header, "permissions");
        assertTrue(support.isSupporting());

        SwingUtilities.invokeLater(() -> factory.getEditor(support).startEdit(support, 0, 0));

        PropertiesDialog dialog = awaitDialog();
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane parts = find(dialog, JTabbedPane.class);
            // The selected tab shows that the dialog opened on the part that was asked for.
            assertEquals(Babel.getInstance().getLanguageBundle().getString("Permissions"),
                    parts.getTitleAt(parts.getSelectedIndex()));
            // Owner, group and all, each read then write: all users may no longer write.
            Container permissions = (Container) parts.getSelectedComponent();
            // Child 5 of the part, counting from zero, holds the all-write box as its second
            // component. Moving any control in that panel breaks this path.
            JCheckBox allWrite = (JCheckBox) ((Container) permissions.getComponent(5)).getComponent(1);
            allWrite.setSelected(false);
            // The attributes part is found by its localized tab title rather than by its position.
            Container attributes = (Container) parts.getComponentAt(parts.indexOfTab(
                    Babel.getInstance().getLanguageBundle().getString("PropertiesDialog.attributes")));
            // The first text field in that part is taken as the editor for Cost.
            find(attributes, JTextField.class).setText("250");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        while (dialog.isDisplayable()) {
            Thread.sleep(20);
        }

        // load reads the complete symbol, including its attributes and permissions.
        MTCompleteSymbol stored = store.getSymbolStore().findSymbol(symbol.getID()).load();
        // The typed text is stored as the attribute's data string.
        assertEquals("250", stored.getAttribute(cost).getData());
        assertFalse(stored.getPermissions().isAllWrite());
    }

    @Test
    void openedOnTheDocumentsTheDialogTakesTheLinkOfARemovedOneAway() throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                core.getSymbolTypes().get(0).getVariants().get(0), UUID.randomUUID().toString());
        symbol.save();
        MTDocument document = store.getCurrentRepository().createDocument(UUID.randomUUID().toString(), "LINK");
        document.setTitle(store.getCurrentLanguage(), "Order specification");
        document.save();
        symbol.addDocument(document);
        EditorFactory factory = ExtensionFramework.getService(EditorFactory.class);
        // Here the factory is given the complete symbol rather than a header.
        EditSupport support = factory.getSupport(symbol, "documents");

        SwingUtilities.invokeLater(() -> factory.getEditor(support).startEdit(support, 0, 0));

        PropertiesDialog dialog = awaitDialog();
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane parts = find(dialog, JTabbedPane.class);
            assertEquals(Babel.getInstance().getLanguageBundle().getString("Documents"),
                    parts.getTitleAt(parts.getSelectedIndex()));
            JList<?> linked = find((Container) parts.getSelectedComponent(), JList.class);
            // One linked document before the removal.
            assertEquals(1, linked.getModel().getSize());
            // Selecting the row first gives the Remove button something to act on.
            linked.setSelectedIndex(0);
            // The part holds the list, then the row of its buttons: Add..., Remove.
            Container buttons = (Container) ((Container) parts.getSelectedComponent()).getComponent(1);
            ((JButton) buttons.getComponent(1)).doClick();
            // The removal is confirmed with the default button before the store is checked.
            dialog.getRootPane().getDefaultButton().doClick();
        });
        while (dialog.isDisplayable()) {
            Thread.sleep(20);
        }

        assertTrue(store.getSymbolStore().findSymbol(symbol.getID()).load().getDocuments().isEmpty());
    }

    @Test
    void aNumberIsEditedInATableCellAndSummedUpInTheFooter() {
        // Data types are looked up by ID among all the registered ones, and get throws if the
        // number type is missing.
        AttributeDataType number = ExtensionFramework.getServices(AttributeDataType.class).stream()
                .filter(t -> t.getID().equals("se.pelrabex.number")).findFirst().get();
        // Takes the first registered editor that accepts the number type.
        AttributeEditor editor = ExtensionFramework.getServices(AttributeEditor.class).stream()
                .filter(e -> e.isSupported(number)).findFirst().get();
        // kept records the values the editor passes to setValue, and told records the callback
        // calls in the order they arrive.
        List<String> kept = new java.util.ArrayList<>();
        List<String> told = new java.util.ArrayList<>();
        // Prepares 120 as the value the cell starts with.
        PreparedAttribute prepared = editor.prepare("120", null, number, "uuid");
        // As a CELL widget the editor is a text field, which the cast relies on.
        JTextField cell = (JTextField) editor.createSwingEditor(new Edit() {
            @Override
            public PreparedAttribute getPreparedAttribute() {
                return prepared;
            }

            @Override
            public void setValue(String value) {
                kept.add(value);
            }
        }, new EditCallback() {
            @Override
            public void started() {
                told.add("started");
            }

            @Override
            public void stopped() {
                told.add("stopped");
            }

            @Override
            public void cancelled() {
                told.add("cancelled");
            }
        }, WidgetType.CELL);
        assertEquals("120", cell.getText());
        // 12x is not a number, so posting this action keeps nothing and sends no callback. Posting
        // 30 afterwards keeps it once, with one started and one stopped.
        cell.setText("12x");
        cell.postActionEvent();
        cell.setText("30");
        cell.postActionEvent();
        assertEquals(List.of("30"), kept);
        assertEquals(List.of("started", "stopped"), told);

        // Each aggregator that supports numbers puts its result into the map under its own name.
        Map<String, String> footer = new HashMap<>();
        for (AttributeAggregator aggregator : ExtensionFramework.getServices(AttributeAggregator.class)) {
            if (aggregator.isSupported(number)) {
                List<PreparedAttribute> column = new java.util.ArrayList<>();
                // The sum is 120 + 30 = 150. The average is 75, which means it divides by two, so
                // both aggregators leave out the null and the non-number x.
                for (String value : new String[] {"120", "30", null, "x"}) {
                    column.add(aggregator.prepare(value, null, number));
                }
                footer.put(aggregator.getName(), aggregator.aggregate(column).getValue());
            }
        }
        assertEquals(Map.of("Sum", "150", "Average", "75"), footer);

        // The presenter turns rich text into plain words: the tags are dropped and the bold word
        // stays in line.
        AttributePresenter presenter = ExtensionFramework.getService(AttributePresenter.class);
        AttributeDataType richText = ExtensionFramework.getServices(AttributeDataType.class).stream()
                .filter(t -> t.getID().equals("se.pelrabex.rich.text")).findFirst().get();
        assertEquals("Ships the goods", presenter.stringPresentation(
                presenter.prepare("<html><body><p>Ships <b>the</b> goods</p></body></html>", null, richText, "uuid")));
    }

    /**
     * Checks the open windows on the event thread every 20 ms until one of them is a showing
     * PropertiesDialog. If several are showing, the last one in getWindows order wins. It never
     * gives up on its own, so only the class timeout bounds the wait.
     */
    private static PropertiesDialog awaitDialog() throws Exception {
        AtomicReference<PropertiesDialog> found = new AtomicReference<>();
        while (found.get() == null) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof PropertiesDialog && w.isShowing()) {
                        found.set((PropertiesDialog) w);
                    }
                }
            });
            Thread.sleep(20);
        }
        return found.get();
    }

    /**
     * Depth-first search of the component tree. A child that matches wins over its own subtree and
     * over later siblings, so the first match in layout order is returned, or null if there is
     * none.
     */
    private static <T> T find(Container container, Class<T> kind) {
        for (Component c : container.getComponents()) {
            if (kind.isInstance(c)) {
                return kind.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, kind);
                if (inner != null) {
                    return inner;
                }
            }
        }
        assertNotNull(container);
        return null;
    }
}
