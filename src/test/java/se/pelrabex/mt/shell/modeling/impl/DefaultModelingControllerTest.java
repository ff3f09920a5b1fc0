/*
 * Tests the modeling editor's controller against a real store and an embedded extension framework,
 * with the model, selection, view, attribute table and controller wired on the Swing event thread.
 * Each test places activities through the model, then drives the controller with synthetic mouse
 * and key events or direct calls. It checks the results in the model data, the selection, the
 * windows shown or the calls made to services it registers. The framework is started once for the
 * class, while store, repository and editor are rebuilt per test and disposed after it, so each
 * test starts from an empty process model.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.modeling.impl.dnd.ImageImporter;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
import se.pelrabex.mt.drawables.CoreDrawableFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.router.StraightEdgeRouter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * The model editor's controller over a process model of a local repository, as a modeling page
 * puts it together: a symbol dragged with the mouse moves, undo and redo take the move back and
 * forth, a symbol is deleted and undeleted, and a copy the rules refuse is shown to the user with
 * the rules' message. The controller finds the store through the extension framework, so an
 * embedded framework with the store registered is put in its place.
 */
@Timeout(60)
class DefaultModelingControllerTest {

    /**
     * Shared by all tests; the store and any shell service are registered into it per test and
     * unregistered again, so no test sees another's services.
     */
    private static Framework framework;

    /**
     * A fresh folder per test, holding the repository, the settings and any files a test writes.
     */
    @TempDir
    Path folder;

    /**
     * The rules are built from this same extension, so the controller and the direct rules check
     * in the copy test judge the same model types.
     */
    private final CoreModelExtension core = new CoreModelExtension();
    private final ModelingRules rules = new CoreModelingRules(core);
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;
    private DefaultModelingModel model;
    private DefaultSelectionModel selection;
    private DefaultModelingView view;
    private DefaultModelingController controller;
    private AttributeView attributes;

    @BeforeAll
    static void startFramework() throws Exception {
        // The editor's icons are icon: URLs, whose handler the application installs at start.
        try {
            // A factory can be set only once per JVM, and a second call throws an Error, hence the
            // catch rather than a check.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
        // Started before any setUp, since each test registers services into this framework's
        // bundle context.
        framework = ExtensionFrameworkForTests.start();
    }

    @AfterAll
    static void stopFramework() throws Exception {
        // Runs after every test's tearDown has already unregistered its services.
        ExtensionFrameworkForTests.stop(framework);
    }


    @BeforeEach
    void setUp() throws Exception {
        // Points the settings lookup at this test's temp folder, so settings written by the editor
        // stay with the test.
        System.setProperty("2c8.appdata.settings", folder.toString());
        store = StoreForTests.store(core);
        conn = StoreForTests.openRepository(store, folder);
        // Registered under the MTStore name so that code looking the store up through the
        // framework, rather than being handed it, gets this test's store.
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
        RepositoryConfigurationDudemeister.init(store);
        // findFirst().get() throws if the core extension has no PROCESS_MODEL type, failing setUp
        // rather than the test. A random name keeps models distinct.
        MTCompleteModel data = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
        // Saved before the editor is built, so the model exists in the workspace; the image test
        // later finds and reloads it by UUID.
        data.save();

        // As ModelingPage builds the editor of an opened model.
        SwingUtilities.invokeAndWait(() -> {
            // All Swing parts are built inside invokeAndWait, so they exist on the event thread
            // before any test touches them.
            model = new DefaultModelingModel(store, data, List.of(core), null);
            // The selection wraps the model; place() relies on adding a symbol leaving that symbol
            // as the current selection.
            selection = new DefaultSelectionModel(model);
            MissingRendererModelRenderer renderer = new MissingRendererModelRenderer(
                    Babel.getInstance().getLanguageBundle());
            view = new DefaultModelingView(Grid.instance(), Margin.instance(), renderer,
                    new MissingRendererDrawableRenderer(), model, selection, store.getCurrentRepository(),
                    Babel.getInstance().getLanguageBundle());
            // The attribute table under the canvas comes before the controller, as on the page.
            DrawableIconFactory icons = (DrawableIconFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DrawableIconFactory.class}, (proxy, m, args) -> new ImageIcon(
                            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
            // Built before the controller so it already listens to the selection when the
            // controller first selects a placed symbol, which the first test checks.
            attributes = new AttributeView(model, new AttributeEventHandler(null, store, Set.of(), Set.of()),
                    selection, icons, Babel.getInstance().getLanguageBundle());
            // The page's own toolbar group, the toggle of the attribute table, follows the palette.
            ModelingActionGroup toggle = new ModelingActionGroup("", null, true);
            // The action does nothing when performed; the group only has to exist so the palette's
            // number keys count tools beside another toolbar group.
            toggle.addModelingAction(new ModelingAction(new AbstractAction() {
                {
                    putValue(SHORT_DESCRIPTION, "Attribute table");
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                }
            }));
            // Receives the same model, view and selection as the parts above, so its edits show in
            // them and in the attribute table.
            controller = new DefaultModelingController(null, model, view, selection, null,
                    store.getCurrentRepository(), new ModelingClipboardHandler(new ImageRendererUtil(
                            renderer, store.getCurrentRepository(), store.getCurrentLanguage())),
                    new DefaultBreakdownsModel(store), toggle);
            // Rules and look-and-feels are given after construction; the copy test needs the rules
            // in place to refuse a copy.
            controller.setModelingRules(List.of(rules));
            controller.setModelingLookAndFeels(List.of(new CoreModelingLookAndFeel(core)));
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        // Disposed on the event thread, controller first, then the view and model it uses.
        SwingUtilities.invokeAndWait(() -> {
            controller.dispose();
            view.dispose();
            model.dispose();
        });
        // Unregistering lets the next test's store be the only MTStore in the shared framework;
        // the connection is closed after the editor no longer uses it.
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void aPlacedSymbolIsInTheAttributeTableWhenTheControllerSelectsIt() throws Exception {
        // The logger of AttributeView's nested SelectionHelper class, where a selected vertex with
        // no table row would be reported.
        Logger helper = Logger.getLogger(AttributeView.class.getName() + "$SelectionHelper");
        List<String> severe = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only records at SEVERE or above; their messages become the assertion's
                // failure detail.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    severe.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally, so it cannot collect records from later tests even if
        // placing fails.
        helper.addHandler(handler);
        try {
            // Two placements, so the second selection replaces one that already has a row.
            place("Order", new Rectangle(40, 40, 100, 50));
            place("Invoice", new Rectangle(300, 40, 100, 50));
        } finally {
            helper.removeHandler(handler);
        }
        // The table had the new symbol's row when the controller selected it.
        assertEquals(List.of(), severe);
    }

    @Test
    void aDoubleClickOrEnterOnABrokenDownSymbolOpensItsBreakdown() throws Exception {
        // A single activity at (40,40), size 100×50, so the point (60,60) used below lies inside
        // it.
        MTCompleteVertex order = place("Order", new Rectangle(40, 40, 100, 50));
        BreakdownActionProvider provider = new BreakdownActionProvider();
        Component c = view.getViewComponent();
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Not broken down: no action, so the editor renames the symbol.
        assertNull(provider.getShortcutActionForCompleteVertex(order, null, true, (JComponent) c, new Point(60, 60)));

        // A second process model, saved and then made the breakdown of Order's symbol, which turns
        // Order into a broken-down symbol.
        MTCompleteModel breakdown = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
        breakdown.save();
        store.getModelStore().createBreakdown(breakdown, order.getSymbol());
        List<MTModelHeader> opened = new ArrayList<>();
        // The shell proxy records the header of each one-argument open(MTModelHeader) call and
        // returns null for every call, so nothing is really opened.
        Shell shell = (Shell) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Shell.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("open") && args.length == 1 && args[0] instanceof MTModelHeader) {
                        opened.add((MTModelHeader) args[0]);
                    }
                    return null;
                });
        // Registered only for the block below and unregistered in finally, so the shared framework
        // holds no shell in later tests.
        ServiceRegistration<?> registration = framework.getBundleContext().registerService(Shell.class.getName(), shell, null);
        try {
            // A key other than Enter gives no action even on a broken-down symbol.
            assertNull(provider.getShortcutActionForCompleteVertex(order, KeyStroke.getKeyStroke(KeyEvent.VK_B, 0),
                    false, (JComponent) c, new Point(60, 60)));
            // Unlike the same call before the breakdown existed, this now returns an action;
            // running it must open the breakdown through the shell.
            provider.getShortcutActionForCompleteVertex(order, null, true, (JComponent) c, new Point(60, 60))
                    .getSwingAction().actionPerformed(null);
            provider.getShortcutActionForCompleteVertex(order, enter, false, (JComponent) c, new Point(60, 60))
                    .getSwingAction().actionPerformed(null);
        } finally {
            registration.unregister();
        }
        // Both gestures open the same breakdown model, so its UUID is expected twice, in call
        // order.
        assertEquals(List.of(breakdown.getUUID(), breakdown.getUUID()),
                opened.stream().map(MTModelHeader::getUUID).collect(Collectors.toList()));
    }

    @Test
    void anImageFileDroppedOnASymbolBecomesItsImage() throws Exception {
        MTCompleteVertex order = place("Order", new Rectangle(40, 40, 100, 50));
        // A real 20×10 PNG in the temp folder, dropped as a Java file list onto Order.
        File png = folder.resolve("logo.png").toFile();
        BufferedImage logo = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(logo, "png", png);

        // The import completes asynchronously; the future must yield true within 30 seconds or the
        // test fails.
        assertTrue(new ImageImporter().importData(List.of(png), DataFlavor.javaFileListFlavor, order)
                .get(30, TimeUnit.SECONDS));

        // The image is stored in the repository, so the vertex's URL takes the mt:image/ form
        // instead of pointing at the dropped file.
        assertTrue(order.getImageURL().toString().startsWith("mt:image/"), order.getImageURL().toString());
        // Loading the model afresh from the workspace proves the image URL was saved, not only set
        // in memory; get(0) is Order as it is the only vertex.
        MTCompleteModel reread = store.getCurrentWorkspace().findModel(model.getModelData().getUUID()).load();
        assertEquals(order.getImageURL(), reread.getVertices().get(0).getImageURL());
    }

    @Test
    void aDraggedSymbolMovesAndADeletedOneComesBackThroughUndoAndRedo() throws Exception {
        MTCompleteVertex order = place("Order", new Rectangle(40, 40, 100, 50));
        MTCompleteVertex invoice = place("Invoice", new Rectangle(300, 40, 100, 50));

        SwingUtilities.invokeAndWait(() -> {
            Component c = view.getViewComponent();
            // Press inside Order (40..140, 40..90), then drag and release. The move is release
            // minus press, (130−90, 125−65) = (40,60), so Order goes from (40,40) to (80,100).
            controller.mousePressed(mouse(c, MouseEvent.MOUSE_PRESSED, 90, 65));
            controller.mouseDragged(mouse(c, MouseEvent.MOUSE_DRAGGED, 110, 95));
            controller.mouseReleased(mouse(c, MouseEvent.MOUSE_RELEASED, 130, 125));
        });
        assertEquals(new Point(80, 100), order.getBounds().getLocation());

        // Undo and redo run on the event thread, as the editor's own actions would.
        SwingUtilities.invokeAndWait(controller::undo);
        assertEquals(new Point(40, 40), order.getBounds().getLocation());
        SwingUtilities.invokeAndWait(controller::redo);
        assertEquals(new Point(80, 100), order.getBounds().getLocation());

        SwingUtilities.invokeAndWait(() -> {
            // The selection is reset to Invoice alone, so remove() deletes Invoice and leaves
            // Order.
            selection.clearSelection();
            selection.addToSelection(invoice);
            controller.remove();
        });
        assertEquals(List.of(order), List.copyOf(model.getVertices()));
        // Removing the selected symbol also empties the selection.
        assertTrue(selection.getCurrentSelection().isEmpty());
        SwingUtilities.invokeAndWait(controller::undo);
        assertEquals(2, model.getVertices().size());
        // Redo deletes Invoice again; the check after it shows the delete's undo and redo left the
        // earlier move of Order at (80,100).
        SwingUtilities.invokeAndWait(controller::redo);
        assertEquals(List.of(order), List.copyOf(model.getVertices()));
        assertEquals(new Point(80, 100), order.getBounds().getLocation());
    }

    @Test
    void aRectangleDraggedFromASymbolWhilePlacingAnEdgeConnectsItToTheOthersOnly() throws Exception {
        // The rectangle, from the press on Order, takes in Order as well as Invoice.
        assertADragFromOrderOverInvoiceConnectsThem(c -> controller.placeRelation());
    }

    @Test
    void aNumberKeyChoosesItsPaletteToolBesideTheOtherToolbarGroups() throws Exception {
        // The relation tool's key, after one key per symbol type, starts an edge from Order.
        assertADragFromOrderOverInvoiceConnectsThem(c -> controller.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_1 + model.getSymbolTypes().size(), KeyEvent.CHAR_UNDEFINED)));
    }

    /**
     * Places Order and Invoice, lets chooseRelationTool pick the relation tool on the view
     * component, drags from Order over Invoice and asserts the one edge made runs from Order to
     * Invoice.
     */
    private void assertADragFromOrderOverInvoiceConnectsThem(Consumer<Component> chooseRelationTool) throws Exception {
        // Edge ends go on the symbols' outlines, which the core drawables give.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                return serviceClass == ModelExtension.class ? (List<T>) List.of(core)
                        : serviceClass == DrawableFactory.class ? (List<T>) List.of(new CoreDrawableFactory())
                        : Collections.emptyList();
            }
        });
        // Order spans x 40..140 and Invoice x 300..400, both with y 40..90.
        MTCompleteVertex order = place("Order", new Rectangle(40, 40, 100, 50));
        MTCompleteVertex invoice = place("Invoice", new Rectangle(300, 40, 100, 50));

        SwingUtilities.invokeAndWait(() -> {
            Component c = view.getViewComponent();
            // A straight router is set before the tool is chosen, so the created edge has a
            // router.
            controller.setEdgeRouters(List.of(new StraightEdgeRouter()));
            chooseRelationTool.accept(c);
            // The press at (90,65) is on Order; the drag to (450,150) spans x 90..450 and y
            // 65..150, overlapping both Order and Invoice.
            controller.mousePressed(mouse(c, MouseEvent.MOUSE_PRESSED, 90, 65));
            controller.mouseDragged(mouse(c, MouseEvent.MOUSE_DRAGGED, 450, 150));
            controller.mouseReleased(mouse(c, MouseEvent.MOUSE_RELEASED, 450, 150));
        });
        // Exactly one edge, from Order to Invoice; the rectangle also covering Order must not add
        // an edge from Order to itself.
        assertEquals(List.of(List.of(order, invoice)), model.getModelData().getEdges().stream()
                .map(e -> List.of(e.getFrom(), e.getTo())).collect(Collectors.toList()));
    }

    @Test
    void aCopyTheRulesRefuseIsShownWithTheRulesMessage() throws Exception {
        // A large activity that setHolder below turns into a holder, the kind of symbol whose copy
        // the rules refuse.
        MTCompleteVertex lane = place("Sales", new Rectangle(20, 20, 400, 150));
        SwingUtilities.invokeAndWait(() -> model.setHolder(List.of(lane), true));
        // Asks the rules directly for the failure message; it must be non-null, which shows the
        // rules refuse this copy and gives the expected text.
        String rulesMessage = rules.acceptMakingCopiesOf(model.getModelData(), List.of(lane),
                Collections.emptyList()).getFailMessage();
        assertNotNull(rulesMessage);

        // invokeLater rather than invokeAndWait, because copy() shows a modal message that blocks
        // until closed; waiting on it would hang this thread.
        SwingUtilities.invokeLater(() -> {
            selection.addToSelection(lane);
            controller.copy();
        });
        // The dialog is read and then disposed on the event thread, which also lets the pending
        // copy() call return.
        JDialog dialog = waitForDialog();
        JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
        String shown = String.valueOf(pane.getMessage());
        String title = dialog.getTitle();
        SwingUtilities.invokeAndWait(dialog::dispose);

        assertEquals(rulesMessage, shown);
        // The title comes from the language bundle, so the check holds in any UI language.
        assertEquals(Babel.getInstance().getLanguageBundle().getString("defaultmodelingcontroller.copy.error.title"),
                title);
    }

    @Test
    void aPressOnTheWorkflowBadgeShowsTheModelsStateAndWhereItCanGo() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JComponent c = view.getViewComponent();
            Rectangle r = c.getVisibleRect();
            // The press lands 10 pixels in from the right edge and 10 down from the top of the
            // visible area, where the workflow badge is.
            controller.mousePressed(mouse(c, MouseEvent.MOUSE_PRESSED, r.x + r.width - 10, r.y + 10));
        });
        // orElseThrow fails the test if no showing workflow popup appeared after the press.
        WorkflowTransitionPopup popup = Stream.of(Window.getWindows()).filter(Window::isShowing)
                .filter(WorkflowTransitionPopup.class::isInstance).map(WorkflowTransitionPopup.class::cast)
                .findFirst().orElseThrow();
        List<String> buttons = new ArrayList<>();
        collectButtons(popup.getContentPane(), buttons);
        // Button texts are gathered before disposal, since the popup is closed afterwards.
        SwingUtilities.invokeAndWait(popup::dispose);
        // A new model is in maintenance; the administrator, with no reviewer set, may approve it.
        assertEquals(List.of(Babel.getInstance().getLanguageBundle().getString("WorkflowTransitionPopup.approve")
                + " >"), buttons);
    }

    /**
     * Depth-first over all nested containers, collecting the text of each button that has text; a
     * button with empty text is skipped and not searched inside.
     */
    private static void collectButtons(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && !((JButton) child).getText().isEmpty()) {
                texts.add(((JButton) child).getText());
            } else if (child instanceof Container) {
                collectButtons((Container) child, texts);
            }
        }
    }

    /**
     * Places a new activity as the controller does once the name bubble has given the symbol.
     */
    private MTCompleteVertex place(String title, Rectangle bounds) throws Exception {
        // findFirst().get() fails if the core has no ACTIVITY type; the first variant is used.
        SymbolVariant activity = core.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY"))
                .findFirst().get().getVariants().get(0);
        // A one-element array carries the vertex out of the lambda, which cannot assign a local
        // variable.
        MTCompleteVertex[] placed = new MTCompleteVertex[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                int before = model.getVertices().size();
                model.addSymbol(model.createSymbol(activity, title), bounds, null, null);
                // Exactly one new vertex is required, so a placement the model refused or doubled
                // fails here.
                assertEquals(before + 1, model.getVertices().size());
                placed[0] = selection.getCurrentSelection().getVertices().iterator().next();
            } catch (Exception ex) {
                // Runnable cannot throw checked exceptions; the wrapped error surfaces from
                // invokeAndWait and fails the calling test.
                throw new AssertionError(ex);
            }
        });
        return placed[0];
    }

    private static MouseEvent mouse(Component c, int id, int x, int y) {
        // Button 1 with one click and no popup trigger. Press and drag carry the button-down mask,
        // and release carries none, as the button is up by then.
        return new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1);
    }

    private static JDialog waitForDialog() throws InterruptedException {
        // Polls every window up to 200 times at 50 ms intervals, about 10 seconds, for a showing
        // JDialog that contains a JOptionPane.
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

    /**
     * Depth-first search returning the first component of the given type, checking each child
     * before its descendants; null if none is found.
     */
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
