package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;

/**
 * The model editor's controller over a process model of a local repository, as a modeling page
 * puts it together: a symbol dragged with the mouse moves, undo and redo take the move back and
 * forth, a symbol is deleted and undeleted, and a copy the rules refuse is shown to the user with
 * the rules' message. The controller finds the store through the extension framework, so an
 * embedded framework with the store registered is put in its place.
 */
@Timeout(60)
class DefaultModelingControllerTest {

    private static Path storage;
    private static Framework framework;

    @TempDir
    Path folder;

    private final CoreModelExtension core = new CoreModelExtension();
    private final ModelingRules rules = new CoreModelingRules(core);
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;
    private DefaultModelingModel model;
    private DefaultSelectionModel selection;
    private DefaultModelingView view;
    private DefaultModelingController controller;

    @BeforeAll
    static void startFramework() throws Exception {
        // The editor's icons are icon: URLs, whose handler the application installs at start.
        try {
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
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
        System.setProperty("2c8.appdata.settings", folder.toString());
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
        RepositoryConfigurationDudemeister.init(store);
        MTCompleteModel data = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
        data.save();

        // As ModelingPage builds the editor of an opened model.
        SwingUtilities.invokeAndWait(() -> {
            model = new DefaultModelingModel(store, data, List.of(core), null);
            selection = new DefaultSelectionModel(model);
            MissingRendererModelRenderer renderer = new MissingRendererModelRenderer(
                    Babel.getInstance().getLanguageBundle());
            view = new DefaultModelingView(Grid.instance(), Margin.instance(), renderer,
                    new MissingRendererDrawableRenderer(), model, selection, store.getCurrentRepository(),
                    Babel.getInstance().getLanguageBundle());
            controller = new DefaultModelingController(null, model, view, selection, null,
                    store.getCurrentRepository(), new ModelingClipboardHandler(new ImageRendererUtil(
                            renderer, store.getCurrentRepository(), store.getCurrentLanguage())),
                    new DefaultBreakdownsModel(store));
            controller.setModelingRules(List.of(rules));
            controller.setModelingLookAndFeels(List.of(new CoreModelingLookAndFeel(core)));
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            controller.dispose();
            view.dispose();
            model.dispose();
        });
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void aDraggedSymbolMovesAndADeletedOneComesBackThroughUndoAndRedo() throws Exception {
        MTCompleteVertex order = place("Order", new Rectangle(40, 40, 100, 50));
        MTCompleteVertex invoice = place("Invoice", new Rectangle(300, 40, 100, 50));

        SwingUtilities.invokeAndWait(() -> {
            Component c = view.getViewComponent();
            controller.mousePressed(mouse(c, MouseEvent.MOUSE_PRESSED, 90, 65));
            controller.mouseDragged(mouse(c, MouseEvent.MOUSE_DRAGGED, 110, 95));
            controller.mouseReleased(mouse(c, MouseEvent.MOUSE_RELEASED, 130, 125));
        });
        assertEquals(new Point(80, 100), order.getBounds().getLocation());

        SwingUtilities.invokeAndWait(controller::undo);
        assertEquals(new Point(40, 40), order.getBounds().getLocation());
        SwingUtilities.invokeAndWait(controller::redo);
        assertEquals(new Point(80, 100), order.getBounds().getLocation());

        SwingUtilities.invokeAndWait(() -> {
            selection.clearSelection();
            selection.addToSelection(invoice);
            controller.remove();
        });
        assertEquals(List.of(order), List.copyOf(model.getVertices()));
        assertTrue(selection.getCurrentSelection().isEmpty());
        SwingUtilities.invokeAndWait(controller::undo);
        assertEquals(2, model.getVertices().size());
        SwingUtilities.invokeAndWait(controller::redo);
        assertEquals(List.of(order), List.copyOf(model.getVertices()));
        assertEquals(new Point(80, 100), order.getBounds().getLocation());
    }

    @Test
    void aCopyTheRulesRefuseIsShownWithTheRulesMessage() throws Exception {
        MTCompleteVertex lane = place("Sales", new Rectangle(20, 20, 400, 150));
        SwingUtilities.invokeAndWait(() -> model.setHolder(List.of(lane), true));
        String rulesMessage = rules.acceptMakingCopiesOf(model.getModelData(), List.of(lane),
                Collections.emptyList()).getFailMessage();
        assertNotNull(rulesMessage);

        SwingUtilities.invokeLater(() -> {
            selection.addToSelection(lane);
            controller.copy();
        });
        JDialog dialog = waitForDialog();
        JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
        String shown = String.valueOf(pane.getMessage());
        String title = dialog.getTitle();
        SwingUtilities.invokeAndWait(dialog::dispose);

        assertEquals(rulesMessage, shown);
        assertEquals(Babel.getInstance().getLanguageBundle().getString("defaultmodelingcontroller.copy.error.title"),
                title);
    }

    /**
     * Places a new activity as the controller does once the name bubble has given the symbol.
     */
    private MTCompleteVertex place(String title, Rectangle bounds) throws Exception {
        SymbolVariant activity = core.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY"))
                .findFirst().get().getVariants().get(0);
        MTCompleteVertex[] placed = new MTCompleteVertex[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                int before = model.getVertices().size();
                model.addSymbol(model.createSymbol(activity, title), bounds, null, null);
                assertEquals(before + 1, model.getVertices().size());
                placed[0] = selection.getCurrentSelection().getVertices().iterator().next();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        return placed[0];
    }

    private static MouseEvent mouse(Component c, int id, int x, int y) {
        return new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1);
    }

    private static JDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && find(((JDialog) w).getContentPane(), JOptionPane.class) != null) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message shown");
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
