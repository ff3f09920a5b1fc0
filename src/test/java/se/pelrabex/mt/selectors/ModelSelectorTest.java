/*
 * Runs the model selectors against a store holding two process models and one concept model,
 * inside an embedded extension framework where the store is registered as a service. The framework
 * and the content-selectors module start once for the class. Each test gets a new store,
 * repository and registration, which tearDown undoes in reverse order. Swing components are built
 * and queried on the event thread through onEDT, and because lists fill in the background,
 * waitForTitles polls until the expected titles appear. find walks component trees to reach lists
 * and fields inside dialogs and wizard steps.
 */
package se.pelrabex.mt.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.Babel;
import galvovan.url.CustomURLStreamHandlerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.gui.ModelChooserDialog;
import se.pelrabex.mt.modules.ContentSelectorsActivator;
import se.pelrabex.mt.modules.ModelingToolUiActivator;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;
import se.pelrabex.mt.ui.search.model.ModelSearchField;

/**
 * The model selector over a local repository: the Open model dialog, with the selector of the
 * content-selectors module, lists the workspace's models by title, narrows them to the titles
 * holding the typed text and takes the model chosen with Enter; a selector of one model type
 * keeps the other types out. The publish wizard's step of models takes all of them, or those chosen
 * in the modeling-tool-ui module's chooser with or without their breakdowns.
 */
@Timeout(60)
class ModelSelectorTest {

    /**
     * Shared by all tests of the class; started before the first test and stopped after the last.
     */
    private static Framework framework;

    @TempDir
    Path folder;

    private final CoreModelExtension core = new CoreModelExtension();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    private ServiceRegistration<?> storeRegistration;

    @BeforeAll
    static void startFramework() throws Exception {
        // The selector's icons are icon: URLs, whose handler the application installs at start.
        try {
            // The JVM accepts a URL stream handler factory only once and throws an Error on a
            // second call; catching it lets this class run after another has set the factory.
            URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
            // Another test of this run installed it.
        }
        framework = ExtensionFrameworkForTests.start();
        // Starts the content-selectors module in the framework's context once, before any test.
        new ContentSelectorsActivator().start(framework.getBundleContext());
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }


    @BeforeEach
    void setUp() throws Exception {
        // A store made by the helper with the core extension, and a repository under the temporary
        // folder, both new for each test.
        store = StoreForTests.store(core);
        System.setProperty("2c8.appdata.settings", folder.toString());
        conn = StoreForTests.openRepository(store, folder);
        // Registered under the MTStore interface name so that framework lookups find this store;
        // tearDown unregisters it before closing the connection.
        storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
        // The titles are chosen so that filtering on ORDER, whatever its case, matches two of the
        // three.
        createModel("PROCESS_MODEL", "Procure to pay");
        createModel("PROCESS_MODEL", "Order to cash");
        createModel("CONCEPT_MODEL", "Customer order");
    }

    @AfterEach
    void tearDown() {
        storeRegistration.unregister();
        conn.close();
    }

    @Test
    void openModelDialogListsFiltersAndTakesTheModelChosenWithEnter() throws Exception {
        // Built on the event thread like any Swing component; the list and the search field are
        // then found inside its content pane.
        ModelChooserDialog dialog = onEDT(() -> new ModelChooserDialog(null, false, null));
        JList<MTModelHeader> list = onEDT(() -> find(dialog.getContentPane(), JList.class));
        ModelSearchField field = onEDT(() -> find(dialog.getContentPane(), ModelSearchField.class));
        // The titles are expected in alphabetical order, not in the order the models were created.
        waitForTitles(list, List.of("Customer order", "Order to cash", "Procure to pay"));

        // The uppercase text keeps Customer order and Order to cash and drops Procure to pay, so
        // matching ignores case and finds the text anywhere in a title.
        SwingUtilities.invokeAndWait(() -> field.setText("ORDER"));
        waitForTitles(list, List.of("Customer order", "Order to cash"));
        // Clearing the text brings all three back.
        SwingUtilities.invokeAndWait(() -> field.setText(""));
        waitForTitles(list, List.of("Customer order", "Order to cash", "Procure to pay"));

        // Before Enter nothing is chosen and the dialog is still displayable.
        assertNull(dialog.getSelectedModel());
        assertTrue(onEDT(dialog::isDisplayable));
        // Selecting and pressing Enter run in one event-thread task, so the selection is in place
        // when the Enter action runs.
        SwingUtilities.invokeAndWait(() -> {
            // Index 2 is Procure to pay in the unfiltered alphabetical list.
            list.setSelectedIndex(2);
            pressEnter(list);
        });
        assertNotNull(dialog.getSelectedModel());
        assertEquals("Procure to pay", dialog.getSelectedModel().getTitle());
        // Taking the model disposes the dialog, so it is no longer displayable.
        assertFalse(onEDT(dialog::isDisplayable));
    }

    @Test
    void selectorOfOneModelTypeOffersOnlyItsModels() throws Exception {
        // A selector limited to the process model type; the concept model must not appear in its
        // list.
        ModelSelector selector = onEDT(() -> new ModelSelector(store, modelType("PROCESS_MODEL")));
        waitForTitles(selector.getList(), List.of("Order to cash", "Procure to pay"));
        assertTrue(onEDT(selector::isContentSelected));
        assertFalse(onEDT(selector::isContentChosen));
    }

    @Test
    void thePublishWizardTakesAllModelsOrTheChosenOnesWithTheirBreakdowns() throws Exception {
        // Two more process models, five in all; Sales gets a process symbol whose breakdown is
        // Sales details.
        MTCompleteModel order = createModel("PROCESS_MODEL", "Sales");
        MTCompleteModel breakdown = createModel("PROCESS_MODEL", "Sales details");
        // A PROCESS symbol, saved before it is added to Sales at the origin.
        MTCompleteSymbol process = store.getCurrentWorkspace().createSymbol(
                core.getSymbolTypes().stream().filter(t -> t.getID().equals("PROCESS")).findFirst().get()
                        .getVariants().get(0), UUID.randomUUID().toString());
        process.save();
        order.addSymbol(process, new Point(0, 0));
        order.save();
        // Makes Sales details the breakdown of the symbol placed in Sales, so following breakdowns
        // from Sales reaches it.
        store.getModelStore().createBreakdown(breakdown, process);

        BundleContext context = framework.getBundleContext();
        ModelingToolUiActivator ui = new ModelingToolUiActivator();
        // The modeling-tool-ui module and a widget factory are running while the wizard step is
        // built; the finally block undoes both.
        ui.start(context);
        ServiceRegistration<?> widgets = context.registerService(WidgetFactory.class.getName(), new WidgetFactoryImpl(), null);
        try {
            // The wizard's own ModelSelector, written fully qualified because it shares its simple
            // name with this package's selector.
            galvovan.publish.wizard.ModelSelector step = onEDT(() -> new galvovan.publish.wizard.ModelSelector(false));
            SwingUtilities.invokeAndWait(step::load);
            // Polls up to 200 times, 50 ms apart, which is about 10 seconds, for the step to
            // finish loading; if it never does, the assertions below fail.
            for (int i = 0; i < 200 && !onEDT(step::isLoaded); i++) {
                Thread.sleep(50);
            }
            // By default the step takes every model of the workspace, five IDs.
            assertEquals(new HashSet<>(store.getCurrentWorkspace().findModelIDs()), chosen(step));
            assertEquals(5, chosen(step).size());

            // The radio button is found by its text from the language bundle, so the match holds
            // in whatever language is active.
            String subset = Babel.getInstance().getLanguageBundle().getString("Subset_of_models");
            SwingUtilities.invokeAndWait(() -> Stream.of(step.getComponents()).filter(c -> c instanceof JRadioButton
                    && ((JRadioButton) c).getText().equals(subset)).forEach(c -> ((JRadioButton) c).setSelected(true)));
            JList<MTModelHeader> list = onEDT(() -> find(step, JList.class));
            waitForTitles(list, List.of("Customer order", "Order to cash", "Procure to pay", "Sales", "Sales details"));
            // Indices 1 and 3 of the alphabetical list are Order to cash and Sales.
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndices(new int[] {1, 3}));
            // Order to cash's ID is read back from the list because the test keeps no reference to
            // that model.
            long cash = list.getModel().getElementAt(1).getID();
            // Sales brings its breakdown Sales details along, so two selected rows give three IDs.
            assertEquals(Set.of(cash, order.getID(), breakdown.getID()), chosen(step));
            // With breakdowns no longer followed, only the two selected models remain.
            SwingUtilities.invokeAndWait(() -> step.setFollowBreakdowns(false));
            assertEquals(Set.of(cash, order.getID()), chosen(step));
        } finally {
            widgets.unregister();
            ui.stop(context);
        }
    }

    /**
     * Collects on the event thread the IDs the step hands to its callback, into a set so that
     * order and duplicates do not matter.
     */
    private static Set<Long> chosen(galvovan.publish.wizard.ModelSelector step) throws Exception {
        return onEDT(() -> {
            Set<Long> ids = new HashSet<>();
            step.retrieveSelectedModels(ids::addAll);
            return ids;
        });
    }

    /**
     * Creates a model of the given core type under a random UUID, sets its title and saves it, so
     * the workspace lists it at once.
     */
    private MTCompleteModel createModel(String typeID, String title) throws Exception {
        MTCompleteModel model = store.getCurrentWorkspace().createModel(modelType(typeID),
                UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return model;
    }

    private ModelType modelType(String id) {
        // get() throws when the core extension has no model type with that ID.
        return core.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    /**
     * Runs the list's Enter binding directly through its input and action maps with a null event,
     * instead of posting a key event.
     */
    private static void pressEnter(JList<?> list) {
        Object key = list.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        list.getActionMap().get(key).actionPerformed(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Container container, Class<?> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The list is loaded and searched in the background; waits until it shows the titles.
     */
    private static void waitForTitles(JList<MTModelHeader> list, List<String> expected) throws Exception {
        // Reads the titles on the event thread up to 200 times, 50 ms apart; if they never match,
        // the last titles read are compared with the expected ones so the failure shows both
        // lists.
        List<String> shown = null;
        for (int i = 0; i < 200; i++) {
            shown = onEDT(() -> {
                List<String> titles = new ArrayList<>();
                for (int j = 0; j < list.getModel().getSize(); j++) {
                    titles.add(list.getModel().getElementAt(j).getTitle());
                }
                return titles;
            });
            if (shown.equals(expected)) {
                return;
            }
            Thread.sleep(50);
        }
        assertEquals(expected, shown);
    }

    /**
     * A task that returns a value and may throw, like Callable, run by onEDT.
     */
    private interface Call<T> {
        T call() throws Exception;
    }

    /**
     * Runs the call through invokeAndWait and returns its value; an Exception thrown on the event
     * thread is kept and rethrown on the calling thread, so callers see the original exception
     * rather than an InvocationTargetException. invokeAndWait throws if called from the event
     * thread itself, so this is for test threads only.
     */
    private static <T> T onEDT(Call<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
