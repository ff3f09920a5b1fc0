package se.pelrabex.mt.propertieseditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.shell.EditorPicker;
import se.pelrabex.mt.shell.EditorPickerModel;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;

/**
 * The properties editor as the shell opens it on a symbol of a local repository: the editor
 * picker picks the factory, its editor opens the properties dialog, and a title typed there and
 * confirmed is stored and read back from the repository. The editor finds the store through the
 * extension framework, so an embedded framework with the store registered is put in its place.
 */
@Timeout(60)
class PropertiesEditorFactoryTest {

    private static Path storage;
    private static Framework framework;

    @TempDir
    Path folder;

    private final CoreModelExtension core = new CoreModelExtension();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;

    @BeforeAll
    static void startFramework() throws Exception {
        storage = Files.createTempDirectory("felix");
        System.setProperty("2c8.appdata.local", storage.toString());
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.resolve("cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        ExtensionFrameworkForTests.install(framework);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.uninstall();
        framework.stop();
        framework.waitForStop(10000);
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                return serviceClass == ModelExtension.class ? (List<T>) List.of(core) : Collections.emptyList();
            }
        });
        conn = new LocalConnectionFactory(store).createLocalRepository(folder.resolve("Repo").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
    }

    @AfterEach
    void tearDown() {
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void aTitleEditedInTheDialogOpenedThroughTheShellsPickerIsStored() throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                core.getSymbolTypes().get(0).getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), "Order");
        symbol.save();
        MTSymbolHeader header = store.getSymbolStore().findSymbolHeaders(List.of(symbol.getID())).get(0);
        EditorFactory factory = new PropertiesEditorFactory();

        // As ShellImpl.edit does for Application.open(MTSymbolHeader), on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            EditorPicker picker = new EditorPicker(null, new EditorPickerModel(List.of(factory)), null,
                    Babel.getInstance().getLanguageBundle());
            EditorFactory chosen = picker.pickEditorFactory(header, "");
            assertSame(factory, chosen);
            EditSupport support = chosen.getSupport(header, "");
            chosen.getEditor(support).startEdit(support, 0, 0);
        });

        PropertiesDialog dialog = awaitDialog();
        SwingUtilities.invokeAndWait(() -> {
            JTextField title = find(dialog, JTextField.class);
            assertEquals("Order", title.getText());
            title.setText("Purchase order");
            dialog.getRootPane().getDefaultButton().doClick();
        });
        while (dialog.isDisplayable()) {
            Thread.sleep(20);
        }

        assertEquals("Purchase order", store.getSymbolStore().findSymbol(symbol.getID()).getTitle());
    }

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
