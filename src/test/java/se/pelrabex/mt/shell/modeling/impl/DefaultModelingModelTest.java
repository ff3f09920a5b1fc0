/*
 * Drives the modeling editor's model over a freshly created local repository, using the core model
 * types and rules. Each test adds symbols through the model, finds each new vertex from the ADDED
 * event it fires, and then moves, connects, removes, restacks or relayers them. Edits are replayed
 * through a Swing UndoManager. Some tests reconnect to the repository folder to check what was
 * kept. The shared event list and store error list are how the tests observe the model, so every
 * model a test builds must have the recording listener attached.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.core.drawables.SwimlaneDrawable;
import se.pelrabex.core.drawables.SwimlaneDrawableFactory;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;
import se.pelrabex.mt.drawables.CoreDrawableFactory;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;
import se.pelrabex.mt.store.StoreForTests;
import se.pelrabex.swimlane.SwimlaneLookAndFeel;
import se.pelrabex.swimlane.Swimlanes;

/**
 * The model editor's model over a process model of a local repository, with the core types and
 * rules: symbols are placed, moved, connected and removed as undoable edits that the repository
 * keeps; the rules' refusals come back with the message the controller shows. The stored changes
 * run on the store's queue, so a test that waits on it fails after a minute instead of hanging.
 */
@Timeout(60)
class DefaultModelingModelTest {

    /**
     * Fresh per test; it holds both the repository folder "Repo" and the settings folder the store
     * reads, so tests never share stored data.
     */
    @TempDir
    Path folder;

    /**
     * Rules and look and feel are both built over this one extension, so the types the tests look
     * up by ID are the ones the rules judge.
     */
    private final CoreModelExtension core = new CoreModelExtension();
    private final ModelingRules rules = new CoreModelingRules(core);
    private final ModelingLookAndFeel laf = new CoreModelingLookAndFeel(core);
    private DerbyStore store;
    private LocalConnectionFactory factory;
    private MTLocalRepositoryConnection conn;
    private MTCompleteModel processModel;
    private DefaultModelingModel model;
    /**
     * Every modelChanged event in arrival order; lastAdded and the event assertions read it from
     * the end.
     */
    private final List<ModelingModelEvent> events = new ArrayList<>();
    /**
     * Synchronized because the error handler may be called from the store's queue rather than the
     * test thread; the first test expects it to stay empty.
     */
    private final List<MTRemoteChangeException> storeErrors =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds a new repository, makes it the store's current data source, and saves a titled
     * process model before the editor model is made over it, so edits have a stored model to go
     * into.
     */
    @BeforeEach
    void setUp() throws Exception {
        store = StoreForTests.store(core);
        // The store keeps colour profiles beside the application's settings.
        System.setProperty("2c8.appdata.settings", folder.toString());
        // The factory is kept because reopen uses it to reconnect to the same folder.
        factory = new LocalConnectionFactory(store);
        conn = factory.createLocalRepository(folder.resolve("Repo").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        // Until the connection is set, the store has no current workspace or repository, which the
        // next line and the helpers need.
        store.setDataSourceConnection(conn);
        // A random UUID keeps the model's identity unique; later it is found again by that UUID
        // after reopening.
        processModel = store.getCurrentWorkspace().createModel(modelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        processModel.setTitle("Order to cash");
        processModel.save();

        // As the modeling page and its controller set the model up.
        model = new DefaultModelingModel(store, processModel, List.of(core), null);
        model.setModelingRules(List.of(rules));
        model.setModelingLookAndFeels(List.of(laf));
        // Failures of stored changes arrive here instead of being thrown, which is why the first
        // test asserts the list is empty at its end.
        model.setDefaultErrorHandler(storeErrors::add);
        // Only modelChanged is overridden; the adapter ignores the other notifications.
        model.addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                events.add(evt);
            }
        });
    }

    @AfterEach
    void tearDown() {
        conn.close();
    }

    /**
     * Builds a four-edit undo history (two adds, a move, an edge), walks it back and forward, then
     * removes a symbol and checks that the repository keeps only the final state.
     */
    @Test
    void symbolsArePlacedMovedConnectedAndRemovedAsUndoableEditsTheRepositoryKeeps() throws Exception {
        UndoManager undo = new UndoManager();
        SymbolVariant activity = variant("ACTIVITY");

        // createSymbol only makes the symbol; it gets a vertex and bounds in the model when
        // addSymbol places it.
        MTCompleteSymbol order = model.createSymbol(activity, "Order");
        MTCompleteSymbol invoice = model.createSymbol(activity, "Invoice");
        // addSymbol returns the edit; the vertex it made is only reachable through the ADDED
        // event, hence lastAdded right after.
        undo.addEdit(model.addSymbol(order, new Rectangle(20, 20, 100, 50), null, null));
        MTCompleteVertex orderVertex = lastAdded();
        undo.addEdit(model.addSymbol(invoice, new Rectangle(300, 20, 100, 50), null, null));
        MTCompleteVertex invoiceVertex = lastAdded();
        assertEquals(2, model.getVertices().size());
        // (70,45) is the centre of the Order rectangle (20+50, 20+25), and no other vertex covers
        // it.
        assertSame(orderVertex, model.getVertex(new Point(70, 45), false, Collections.emptyList()));

        // Moved as the controller drags a selected symbol: the offset counts from the press.
        DefaultSelectionModel selection = new DefaultSelectionModel(model);
        selection.addToSelection(invoiceVertex);
        // The offsets passed to move are totals from the press, not steps: (300,20) plus the last
        // offset (40,60) gives (340,80). If they were summed, the result would be (360,110).
        model.startMove(selection.getCurrentSelection(), false);
        model.move(new Point(20, 30));
        model.move(new Point(40, 60));
        undo.addEdit(model.finishMove());
        assertEquals(new Point(340, 80), invoiceVertex.getBounds().getLocation());

        // Connected with the type the editor recommends between two activities.
        EdgeType flow = EdgeEditor.getRecommendedType(model, orderVertex, invoiceVertex, null, null);
        assertNotNull(flow);
        // The bend points are the middle of Order's right side (20+100, 20+25) and the middle of
        // the moved Invoice's left side (340, 80+25).
        undo.addEdit(model.createEdge(flow, null, orderVertex, invoiceVertex,
                Arrays.asList(new Point(120, 45), new Point(340, 105)), "then", null, null));
        assertEquals(1, model.getVisibleEdges().size());
        MTCompleteEdge edge = model.getVisibleEdges().iterator().next();
        assertSame(orderVertex, edge.getFrom());
        assertSame(invoiceVertex, edge.getTo());

        // Undo takes back the last edit first: the edge, then the move, which restores (300,20).
        // Two redos replay the move and then the edge.
        undo.undo();
        assertTrue(model.getVisibleEdges().isEmpty());
        undo.undo();
        assertEquals(new Point(300, 20), invoiceVertex.getBounds().getLocation());
        undo.redo();
        undo.redo();
        assertEquals(new Point(340, 80), invoiceVertex.getBounds().getLocation());
        assertEquals(1, model.getVisibleEdges().size());

        // Removing a symbol takes its relation along; undo brings both back.
        undo.addEdit(model.remove(List.of(orderVertex), Collections.emptyList()));
        assertEquals(List.of(invoiceVertex), new ArrayList<>(model.getVertices()));
        assertTrue(model.getVisibleEdges().isEmpty());
        assertEquals(ModelingModelEvent.REMOVED, events.get(events.size() - 1).getID());
        undo.undo();
        assertEquals(2, model.getVertices().size());
        assertEquals(1, model.getVisibleEdges().size());
        undo.redo();

        // Reconnects to the folder, so the reread model is what the repository kept, not objects
        // still held in memory.
        reopen();

        MTCompleteModel reread = store.getCurrentWorkspace().findModel(processModel.getUUID()).load();
        assertEquals(1, reread.getVertices().size());
        // The reread model holds only Invoice at its moved location, with no edge, because the
        // last redo removed Order and its relation.
        assertEquals("Invoice", reread.getVertices().get(0).getSymbol().getTitle());
        assertEquals(new Point(340, 80), reread.getVertices().get(0).getBounds().getLocation());
        assertTrue(reread.getEdges().isEmpty());
        assertTrue(storeErrors.isEmpty());
    }

    /**
     * Checks that the message from canAddSymbol and from the thrown ValidationException both equal
     * the message the rules give for a concept in a process model.
     */
    @Test
    void aSymbolTheRulesRefuseIsNotPlacedAndItsMessageIsTheRulesMessage() throws Exception {
        MTCompleteSymbol concept = model.createSymbol(variant("CONCEPT"), "Customer");
        // The expected message comes straight from the rules, so the test holds whatever wording
        // the rules use.
        String rulesMessage = rules.acceptSymbol(processModel.getType(), concept.getType()).getFailMessage();

        // The controller checks first and shows the message of the refusal.
        ModelingRules.Result check = model.canAddSymbol(concept);
        assertFalse(check.isOk());
        assertEquals(rulesMessage, check.getFailMessage());
        // addSymbol refuses by throwing rather than returning an edit; afterwards the model has no
        // vertex at all.
        ValidationException refused = assertThrows(ValidationException.class,
                () -> model.addSymbol(concept, new Rectangle(20, 20, 100, 50), null, null));
        assertEquals(rulesMessage, refused.getResult().getFailMessage());
        assertTrue(model.getVertices().isEmpty());
    }

    /**
     * Association is an edge type the core extension defines but the process model's rules do not
     * accept.
     */
    @Test
    void aRelationTheRulesRefuseIsNotCreated() throws Exception {
        SymbolVariant activity = variant("ACTIVITY");
        model.addSymbol(model.createSymbol(activity, "Order"), new Rectangle(20, 20, 100, 50), null, null);
        MTCompleteVertex from = lastAdded();
        model.addSymbol(model.createSymbol(activity, "Invoice"), new Rectangle(300, 20, 100, 50), null, null);
        MTCompleteVertex to = lastAdded();
        EdgeType association = core.getEdgeTypes().stream()
                .filter(t -> t.getID().equals("ASSOCIATION")).findFirst().get();

        // The model's offered edge types already leave association out, and canCreateEdge reports
        // the rules' own relation message.
        assertFalse(model.getEdgeTypes().contains(association));
        ModelingRules.Result check = model.canCreateEdge(association, from, to, null);
        assertEquals(rules.acceptRelation(processModel.getType(), association).getFailMessage(),
                check.getFailMessage());
        // Even when the controller's check is skipped, createEdge throws and no edge becomes
        // visible.
        assertThrows(ValidationException.class, () -> model.createEdge(association, null, from, to,
                Arrays.asList(new Point(120, 45), new Point(300, 45)), "", null, null));
        assertTrue(model.getVisibleEdges().isEmpty());
    }

    /**
     * Drawables are needed here because finding a vertex under a point uses the symbol's drawn
     * shape, not just its bounds.
     */
    @Test
    void aSelectedSymbolIsFoundUnderThePointerBeforeOthersAndOnItsResizeHandles() throws Exception {
        useDrawables(new CoreDrawableFactory());
        model.addSymbol(model.createSymbol(variant("ROLE"), "Clerk"), new Rectangle(20, 20, 60, 80), null, null);
        MTCompleteVertex role = lastAdded();
        // Its label under it, not over it as a new symbol's is.
        role.setLabelBounds(new Rectangle(20, 105, 60, 15));
        model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Order"), new Rectangle(40, 40, 100, 50), null, null);
        MTCompleteVertex activity = lastAdded();
        DefaultSelectionModel selection = new DefaultSelectionModel(model);
        selection.addToSelection(role);

        // Where both lie, the one on top is found, unless the other is selected.
        Point both = new Point(60, 60);
        // (60,60) lies in Role (20..80, 20..100) and in Activity (40..140, 40..90); Activity was
        // added later, so it is on top.
        assertSame(activity, model.getVertex(both, true, Collections.emptyList()));
        assertSame(role, model.getVertex(both, true, selection.getCurrentSelection().getVertices()));
        // A role is an ellipse: its bounds' corner, where a resize handle is drawn, is outside it,
        // and is the role's only while it is selected.
        Point corner = new Point(22, 22);
        // For the ellipse with centre (50,60) and radii 30 and 40, (22,22) gives (28/30)² +
        // (38/40)² ≈ 0.87 + 0.90 > 1, so it lies outside the shape. Without a selection, nothing
        // is found there.
        assertNull(model.getVertex(corner, true, Collections.emptyList()));
        assertSame(role, model.getVertex(corner, true, selection.getCurrentSelection().getVertices()));
    }

    /**
     * Checks that moving a selected vertex shifts its label bounds by the same offset, and that
     * one undo restores both.
     */
    @Test
    void aSymbolMovedInTheEditorTakesItsLabelAlong() throws Exception {
        UndoManager undo = new UndoManager();
        model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Order"), new Rectangle(100, 100, 100, 50), null, null);
        MTCompleteVertex order = lastAdded();
        Rectangle label = new Rectangle(100, 160, 100, 20);
        order.setLabelBounds(label);
        DefaultSelectionModel selection = new DefaultSelectionModel(model);
        selection.addToSelection(order);

        model.startMove(selection.getCurrentSelection(), false);
        model.move(new Point(40, 60));
        // With offset (40,60), the bounds move from (100,100) to (140,160) and the label from
        // (100,160) to (140,220). Width and height stay the same.
        undo.addEdit(model.finishMove());

        assertEquals(new Rectangle(140, 160, 100, 50), order.getBounds());
        assertEquals(new Rectangle(140, 220, 100, 20), order.getLabelBounds());
        undo.undo();
        assertEquals(new Rectangle(100, 100, 100, 50), order.getBounds());
        assertEquals(label, order.getLabelBounds());
    }

    /**
     * In a swimlane model, a role is stored as a full-width lane whatever rectangle it is given.
     * The lanes stack in the order they were added.
     */
    @Test
    void aRoleIsPlacedAsALaneInASwimlaneModel() throws Exception {
        useDrawables(new CoreDrawableFactory(), new SwimlaneDrawableFactory());
        MTCompleteModel swimlanes = store.getCurrentWorkspace().createModel(modelType("SWIMLANE_MODEL"),
                UUID.randomUUID().toString());
        swimlanes.save();
        // Replaces the model made in setUp, so the recording listener is attached again. The
        // swimlane look and feel is listed before the core one.
        model = new DefaultModelingModel(store, swimlanes, List.of(core), null);
        model.setModelingRules(List.of(rules));
        model.setModelingLookAndFeels(List.of(new SwimlaneLookAndFeel(), laf));
        model.addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                events.add(evt);
            }
        });

        model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Order"), new Rectangle(100, 60, 100, 50), null, null);
        MTCompleteVertex order = lastAdded();
        model.addSymbol(model.createSymbol(variant("ROLE"), "Sales"), new Rectangle(300, 300, 60, 80), null, null);
        MTCompleteVertex sales = lastAdded();
        model.addSymbol(model.createSymbol(variant("ROLE"), "Finance"), new Rectangle(300, 500, 60, 80), null, null);
        MTCompleteVertex finance = lastAdded();

        // Lanes one under the other across the model, behind the symbols, titled in their header.
        assertEquals(new Rectangle(20, 20, 800, 160), sales.getBounds());
        // The second lane starts where the first ends: 20 + 160 = 180. The rectangles passed to
        // addSymbol, at (300,300) and (300,500), are ignored.
        assertEquals(new Rectangle(20, 180, 800, 160), finance.getBounds());
        for (MTCompleteVertex lane : List.of(sales, finance)) {
            assertTrue(lane.isHolder());
            assertTrue(lane.isCenterLabel());
            // Lanes get a lower z-order than ordinary symbols, which puts them behind Order.
            assertTrue(lane.getZOrder() < order.getZOrder());
            assertTrue(lane.getDrawable() instanceof SwimlaneDrawable);
        }
        assertFalse(order.isHolder());
        assertFalse(order.getDrawable() instanceof SwimlaneDrawable);
        // A click inside a lane but beside its symbols finds the lane.
        assertSame(sales, model.getVertex(new Point(500, 100), true, Collections.emptyList()));

        // Lined up: a narrowed lane is as wide as the others again.
        finance.setBounds(new Rectangle(60, 180, 300, 160));
        // align returns only the lanes it had to change. Here that is Finance, which is stretched
        // back to x 20 and width 800.
        assertEquals(List.of(finance), Swimlanes.align(swimlanes));
        assertEquals(new Rectangle(20, 180, 800, 160), finance.getBounds());

        reopen();
        MTCompleteModel reread = store.getCurrentWorkspace().findModel(swimlanes.getUUID()).load();
        // After reopening, both lanes are still recognised as lanes and drawn as swimlanes, so the
        // lane role survives storage.
        assertEquals(2, Swimlanes.lanes(reread).size());
        assertTrue(Swimlanes.lanes(reread).get(0).getDrawable() instanceof SwimlaneDrawable);
    }

    /**
     * Checks that moving a vertex to a layer the model was only just told of fires
     * LAYER_VISIBILITY_CHANGED and counts that layer as visible.
     */
    @Test
    void aSymbolMovedToANewLayerMakesTheVisibleLayersToldAnew() throws Exception {
        model.addSymbol(model.createSymbol(variant("ACTIVITY"), "Order"), new Rectangle(20, 20, 100, 50), null, null);
        MTCompleteVertex order = lastAdded();
        // Made as the Layers sidebar makes one.
        MTLayerType archive = store.getCurrentRepository().createLayerType(processModel.getType(),
                UUID.randomUUID().toString());
        archive.setTitle("Archive");
        archive.save();
        // The model must be told of the new layer type before moveToLayer uses it.
        model.addLayerType(archive);

        model.moveToLayer(List.of(order), archive);

        // The last event is the visibility change, not a plain change; this ordering is what the
        // test pins down.
        assertEquals(ModelingModelEvent.LAYER_VISIBILITY_CHANGED, events.get(events.size() - 1).getID());
        assertTrue(model.getVisibleLayers().contains(order.getLayer()));
    }

    /**
     * Checks that locking the revision through a separate copy of the model read from the store
     * makes the open editor model read-only, and that a new revision makes it editable again.
     */
    @Test
    void theOpenModelIsReadOnlyOnceItsRevisionIsLockedAndEditableInANewRevision() throws Exception {
        // As Properties > Revision does it, on the model as read again from the store.
        store.getModelStore().findModel(processModel.getID()).load().lockRevision().performOperation("Locked");
        // Waits until everything already queued on the Swing event thread has run, so any notice
        // posted there reaches the editor model before its edit state is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(model.getEditState().isEditable());

        store.getModelStore().findModel(processModel.getID()).load().createRevision().performOperation("Next");
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(model.getEditState().isEditable());
    }

    /**
     * Gives the store drawable factories, as the core-drawables module does; the vertices take
     * theirs when first drawn.
     */
    private void useDrawables(DrawableFactory... factories) {
        // The service source answers the core extension for model extensions and the given
        // factories for drawables; any other service class gets an empty list.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                if (serviceClass == ModelExtension.class) {
                    return (List<T>) List.of(core);
                }
                return serviceClass == DrawableFactory.class ? (List<T>) List.of(factories) : Collections.emptyList();
            }
        });
    }

    /**
     * @return the vertex of the last event telling of added objects, the one the controller
     *         selects
     */
    private MTCompleteVertex lastAdded() {
        // Scans backward, so it returns the most recent addition. Each ADDED event here carries
        // one vertex in its selection, and the first is taken.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getID() == ModelingModelEvent.ADDED) {
                return events.get(i).getSelection().getVertices().iterator().next();
            }
        }
        // Fails the test when no addition has been recorded, for example when addSymbol threw.
        throw new AssertionError("no symbol added");
    }

    /**
     * The old connection is closed first; the new one is made the store's data source, so later
     * lookups read the reopened repository.
     */
    private void reopen() throws Exception {
        conn.close();
        conn = factory.connectToLocalRepository(folder.resolve("Repo").toFile());
        store.setDataSourceConnection(conn);
    }

    /**
     * get() throws if the core extension has no type with this ID, so a mistyped ID fails the test
     * at once.
     */
    private ModelType modelType(String id) {
        return core.getModelTypes().stream().filter(t -> t.getID().equals(id)).findFirst().get();
    }

    /**
     * Always takes the type's first variant; the tests only need a symbol of that type.
     */
    private SymbolVariant variant(String symbolTypeID) {
        return core.getSymbolTypes().stream().filter(t -> t.getID().equals(symbolTypeID)).findFirst()
                .get().getVariants().get(0);
    }
}
