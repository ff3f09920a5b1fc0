/*
 * Builds a process model in a Derby-backed repository under a temporary folder, then checks the
 * core drawables through the modeling model that the editor drives. setUp wires one store whose
 * service source hands out the core extension, the factory under test, a drawable support and a
 * straight router, so every lookup by class resolves to these instances. The first test places two
 * activities, joins them with a flow, drags one down and realigns the edge, then checks its ends
 * against the drawables' outlines through onOutline. The second test walks the first variant of
 * every core symbol type and checks the figure and the text shape of its drawable.
 */
package se.pelrabex.mt.drawables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;
import se.pelrabex.mt.router.StraightEdgeRouter;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;

/**
 * The drawables of the core symbols as the model editor uses them: a symbol joined by a relation
 * is moved, and the relation's end follows onto the moved symbol's outline; each core variant has
 * a drawable of its own figure, with its title inside.
 */
@Timeout(60)
class CoreDrawableFactoryTest {

    /**
     * A fresh directory for each test; it holds both the repository and the settings folder, so no
     * test sees another test's data.
     */
    @TempDir
    Path folder;

    /**
     * Shared instances: the service source in setUp returns these exact objects, so the store, the
     * modeling model and the tests all use one factory and one router.
     */
    private final CoreModelExtension core = new CoreModelExtension();
    private final CoreDrawableFactory factory = new CoreDrawableFactory();
    private final EdgeRouter router = new StraightEdgeRouter();
    private DerbyStore store;
    private MTLocalRepositoryConnection conn;
    /**
     * The saved model held by the store; model wraps it with the editor's rules, look and feel and
     * drawable factories.
     */
    private MTCompleteModel processModel;
    private DefaultModelingModel model;

    @BeforeEach
    void setUp() throws Exception {
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        // Set before any repository is created, so the settings property points at this test's
        // temporary folder.
        System.setProperty("2c8.appdata.settings", folder.toString());
        // Answers lookups by exact class identity; any other service class gets an empty list, so
        // no other extensions take part.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                if (serviceClass == ModelExtension.class) {
                    return (List<T>) List.of(core);
                }
                if (serviceClass == DrawableFactory.class) {
                    return (List<T>) List.of(factory);
                }
                if (serviceClass == DrawableSupport.class) {
                    // A new DefaultDrawableSupport on every lookup, unlike the other services,
                    // which are the shared fields.
                    return (List<T>) List.of(new DefaultDrawableSupport());
                }
                if (serviceClass == EdgeRouter.class) {
                    return (List<T>) List.of(router);
                }
                return Collections.emptyList();
            }
        });
        LocalConnectionFactory connections = new LocalConnectionFactory(store);
        // Created under the temp folder with the standard configuration, then made the store's
        // data source before the workspace is asked for.
        conn = connections.createLocalRepository(folder.resolve("Repo").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        // The PROCESS_MODEL type is found by ID; get() throws if the core extension lacks it,
        // which fails the setup.
        processModel = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
        processModel.save();
        // The editor-side model over the stored one; its rules, look and feel and drawable
        // factories are all set before any test creates symbols.
        model = new DefaultModelingModel(store, processModel, List.of(core), null);
        model.setModelingRules(List.of(new CoreModelingRules(core)));
        model.setModelingLookAndFeels(List.of(new CoreModelingLookAndFeel(core)));
        model.setDrawableFactories(List.of(factory));
    }

    @AfterEach
    void tearDown() {
        // Releases the repository connection opened in setUp.
        conn.close();
    }

    @Test
    void aConnectedSymbolMovesAndItsRelationIsLaidAnewOntoTheOutlines() throws Exception {
        // Order spans x 20..120 and y 20..70; Invoice spans x 300..400 on the same rows, so both
        // centres lie at y 45.
        MTCompleteVertex order = place("Order", new Rectangle(20, 20, 100, 50));
        MTCompleteVertex invoice = place("Invoice", new Rectangle(300, 20, 100, 50));
        EdgeType flow = core.getEdgeTypes().stream().filter(t -> t.getID().equals("FLOW")).findFirst().get();
        // Without points of its own, the relation takes the router's from the two outlines.
        model.createEdge(flow, router, order, invoice, null, "then", null, null);
        // The only visible edge, since only one was created.
        MTCompleteEdge edge = model.getVisibleEdges().iterator().next();
        // The straight router's ends: the order's right side at x 20+100=120 and the invoice's
        // left side at x 300, both at mid-height 20+50/2=45.
        assertEquals(List.of(new Point(120, 45), new Point(300, 45)), edge.getPath().getControlPoints());

        // Moved as the controller drags it, the relation's ends are laid from the outlines.
        DefaultSelectionModel selection = new DefaultSelectionModel(model);
        selection.addToSelection(invoice);
        model.startMove(selection.getCurrentSelection(), false);
        // The offset (0, 200) takes the invoice from y 20 to y 220, as the next assertion checks.
        model.move(new Point(0, 200));
        model.finishMove();
        assertEquals(new Rectangle(300, 220, 100, 50), invoice.getBounds());
        // The move alone does not lay the edge again: the order's end stays at (120, 45).
        assertEquals(new Point(120, 45), edge.getPath().getFirstControlPoint());

        // Realigned, the relation runs from outline to outline again.
        model.adjustEdges(List.of(edge), false);
        // Ends are checked against the drawn outlines rather than exact coordinates, so the router
        // is free to choose where on each outline it lands.
        List<Point> points = edge.getPath().getControlPoints();
        assertEquals(2, points.size());
        assertTrue(onOutline(outline(order), points.get(0)), points.get(0) + " lies on the order's outline");
        assertTrue(onOutline(outline(invoice), points.get(1)), points.get(1) + " lies on the invoice's outline");
        // The moved invoice spans y 220..270, so an end below y 200 can lie only on its new place
        // and not on the old one at 20..70.
        assertTrue(points.get(1).y > 200, points.get(1) + " lies on the moved invoice");
    }

    @Test
    void eachCoreVariantHasItsOwnFigureWithItsTitleInside() {
        // Figures seen so far; a repeat would mean two variants share one figure.
        List<CoreSymbolDrawable.Figure> figures = new ArrayList<>();
        for (SymbolType type : core.getSymbolTypes()) {
            // Only the first variant of each type is checked.
            SymbolVariant variant = type.getVariants().get(0);
            assertTrue(factory.supportsSymbolVariant(variant), variant.getID());
            Drawable drawable = factory.createDrawable(variant);
            // The cast assumes the factory makes a CoreSymbolDrawable for every core variant; any
            // other drawable fails the test with a ClassCastException.
            CoreSymbolDrawable.Figure figure = ((CoreSymbolDrawable) drawable).getFigure();
            assertFalse(figures.contains(figure), figure + " is taken by one variant only");
            figures.add(figure);

            // The variant's default size, placed at (10, 10).
            Rectangle bounds = new Rectangle(new Point(10, 10), variant.getDefaultSize());
            // The text shape is taken to be the last shape: with three shapes, index 2 is checked.
            int label = drawable.getShapeCount(bounds) - 1;
            assertTrue(drawable.hasText(label));
            // The label's box must lie wholly inside the symbol's bounds.
            assertTrue(bounds.contains(drawable.getShape(label, bounds).getBounds()));
            // The text shape shows the vertex's title, which the renderer writes.
            assertNull(drawable.getText(label, null));
        }
    }

    /**
     * Creates an activity symbol with the given title and adds it at the bounds, then finds the
     * vertex that shows it by matching the symbol's UUID.
     */
    private MTCompleteVertex place(String title, Rectangle bounds) throws Exception {
        SymbolVariant activity = core.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY"))
                .findFirst().get().getVariants().get(0);
        MTCompleteSymbol symbol = model.createSymbol(activity, title);
        model.addSymbol(symbol, bounds, null, null);
        return model.getVertices().stream().filter(v -> v.getSymbol().getUUID().equals(symbol.getUUID()))
                .findFirst().get();
    }

    /**
     * The outline for the vertex's current bounds, so after a move it follows the new position.
     */
    private static Shape outline(MTCompleteVertex vertex) {
        return vertex.getDrawable().getOutline(vertex.getBounds());
    }

    /**
     * Flattens the shape into straight segments with tolerance 0.5 and reports whether the point
     * lies within 1.5 of any segment, which leaves room for the integer coordinates of the point.
     */
    private static boolean onOutline(Shape shape, Point p) {
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            // A move starts a new subpath: its start is remembered for the closing segment, and no
            // segment is tested.
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            }
            // A close runs back to the subpath's start, while a line ends at c[0], c[1]; a
            // flattening iterator yields only moves, lines and closes.
            double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
            double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
            if (Line2D.ptSegDist(lastX, lastY, x, y, p.x, p.y) <= 1.5) {
                return true;
            }
            lastX = x;
            lastY = y;
        }
        // No segment came near the point, which is also the result for an empty shape.
        return false;
    }
}
