/*
 * Tests a local repository store through its public API, each test on a fresh repository folder
 * under a JUnit temporary directory. setUp builds a DerbyStore that knows only the TestTypes
 * extension and creates a repository with the standard configuration. Most tests bind the store to
 * the connection first, create and save objects, and then call reopen to close and reconnect,
 * proving the data reached the repository rather than staying in memory. The fields store, factory
 * and conn are shared by each test's helpers and rebuilt for every test; tearDown closes whatever
 * connection conn holds when the test ends.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javax.swing.JLabel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import galvovan.gui.objectinfo.ObjectInfoModel;
import galvovan.gui.objectinfo.PropertiesTab;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The store of local repositories through the store API: a repository keeps its models,
 * symbols and edges across close and reopen; titles are kept per language; removals reach the
 * listeners; types are found by id, with a stand-in for an id no extension defines; objects
 * answer the repository's one group; a background save and additions to the diagram do not
 * race; variables are kept; state listeners are told with no store lock held; a repository gets
 * the attribute types, categories, statuses and document types of its configuration; documents
 * are kept, linked to symbols and removed with their links.
 */
class LocalStoreTest {

    /**
     * JUnit gives each test its own temporary directory, so the "Repo" folder and the "color
     * profiles" folder never carry files from one test into another.
     */
    @TempDir
    Path folder;

    /**
     * Built per test with the test types as its only model extension. setUp only creates the
     * connection, so each test binds the store itself through setDataSourceConnection.
     */
    private DerbyStore store;
    private LocalConnectionFactory factory;
    /**
     * Replaced by reopen, so tearDown closes the connection that is current at the end, not
     * necessarily the one setUp made.
     */
    private MTLocalRepositoryConnection conn;

    /**
     * The same instance is handed to the store and used in the assertions, so the expected types
     * are the objects the store was given to resolve ids against.
     */
    private final TestTypes types = new TestTypes();

    @BeforeEach
    void setUp() throws Exception {
        // Creates a fresh store for every test, so listeners and service sources added by one test
        // cannot reach the next.
        store = StoreForTests.store(types);
        // Must be set before any colour scheme is saved; the colour scheme test looks for the
        // saved file in exactly this folder.
        store.setColorProfilesDirectory(folder.resolve("color profiles").toFile());
        factory = new LocalConnectionFactory(store);
        // The standard configuration is what supplies the attribute types, categories, statuses
        // and document type "Manual" asserted in later tests.
        conn = factory.createLocalRepository(folder.resolve("Repo").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
    }

    @AfterEach
    void tearDown() {
        // Only the connection is closed here; the store is dropped with the test instance.
        conn.close();
    }

    /**
     * Closes the connection and reconnects to the same folder, so anything read back afterwards
     * must have been stored, not kept in memory. Tests fetch their workspace and repository from
     * the store again after calling it.
     */
    private void reopen() throws Exception {
        conn.close();
        conn = factory.connectToLocalRepository(folder.resolve("Repo").toFile());
        // The new connection has to be bound again, or the store would not be reading from it.
        store.setDataSourceConnection(conn);
    }

    @Test
    void modelWithTwoConnectedSymbolsIsKeptAcrossCloseAndReopen() throws Exception {
        // No reopen happens before the objects are created, so everything below goes through the
        // first connection.
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        model.setTitle("Order to cash");
        MTCompleteSymbol a = ws.createSymbol(types.variant, UUID.randomUUID().toString());
        a.setTitle(store.getCurrentLanguage(), "Order");
        a.save();
        MTCompleteSymbol b = ws.createSymbol(types.variant, UUID.randomUUID().toString());
        b.setTitle(store.getCurrentLanguage(), "Invoice");
        b.save();
        // The two vertices are placed 190 apart on the same row. With the variant's 100 by 50
        // default size, the first one spans x 10 to 110 and has its mid-height at y 45. That is
        // where the edge's first control point (110, 45) is laid.
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        MTCompleteVertex vb = model.addSymbol(b, new Point(200, 20));
        model.addEdge(types.edge, null, va, vb, Arrays.asList(new Point(110, 45), new Point(200, 45)));
        model.save();
        // The count is read from the connection after save, so it reflects what the store
        // recorded.
        assertEquals(1, conn.getModelCount());

        reopen();

        // findModel gives a header whose title and type can be read without loading; load() then
        // builds the full model with its vertices and edges.
        MTModel reread = store.getCurrentWorkspace().findModel(model.getUUID());
        assertEquals("Order to cash", reread.getTitle());
        assertEquals(types.model, reread.getType());
        MTCompleteModel complete = reread.load();
        assertEquals(2, complete.getVertices().size());
        assertEquals(1, complete.getEdges().size());
        MTCompleteEdge edge = complete.getEdges().get(0);
        // The edge's ends resolve back to their symbols, and their titles are in the current
        // language, which is English here.
        assertEquals("Order", edge.getFrom().getSymbol().getTitle());
        assertEquals("Invoice", edge.getTo().getSymbol().getTitle());
        assertEquals(types.edge, edge.getType());
        assertEquals(types.variant, edge.getFrom().getVariant());
        assertEquals(new Point(10, 20), edge.getFrom().getBounds().getLocation());
        // The control points come back in the order they were given, not just as a set.
        assertEquals(Arrays.asList(new Point(110, 45), new Point(200, 45)), edge.getPath().getControlPoints());
        // The binder finds a page by its content: a model header equals the complete model.
        assertEquals(complete, store.getModelStore().findModel(model.getID()));
    }

    @Test
    void aNewEdgeHasAnEmptyLabelAtTheMiddleOfItsPathKeptWhenSaved() throws Exception {
        store.setDataSourceConnection(conn);
        MTCompleteModel model = store.getCurrentWorkspace().createModel(types.model, UUID.randomUUID().toString());
        MTCompleteSymbol a = store.getCurrentWorkspace().createSymbol(types.variant, UUID.randomUUID().toString());
        a.save();
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        // Both vertices show the same symbol; a model may hold a symbol more than once.
        MTCompleteVertex vb = model.addSymbol(a, new Point(200, 20));
        MTCompleteEdge edge = model.addEdge(types.edge, null, va, vb, Arrays.asList(new Point(110, 45), new Point(200, 45)));
        // The path runs from (110, 45) to (200, 45), so its middle is ((110 + 200) / 2, 45) =
        // (155, 45). The label has no text, so its width and height are 0.
        assertEquals(new Rectangle(155, 45, 0, 0), edge.getLabelBounds());
        model.save();

        reopen();

        MTCompleteModel reread = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals(new Rectangle(155, 45, 0, 0), reread.getEdges().get(0).getLabelBounds());
    }

    @Test
    void movingAConnectedSymbolPutsTheEdgesEndOnItsNewOutline() throws Exception {
        // Symbols are drawn as their bounds; the move passes the outline from before it, as MoveEdit does.
        Drawable box = (Drawable) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Drawable.class},
                (proxy, m, args) -> m.getName().equals("getOutline") ? new Rectangle((Rectangle) args[0]) : null);
        // A dynamic proxy answers createDrawable with the box, supportsSymbolVariant with true and
        // every other method with null. Any other method with a primitive return type would throw
        // a NullPointerException on unboxing.
        DrawableFactory boxes = (DrawableFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DrawableFactory.class}, (proxy, m, args) -> m.getName().equals("createDrawable") ? box
                        : m.getName().equals("supportsSymbolVariant") ? Boolean.TRUE : null);
        // Swaps the store's services so that it finds both the test types and the box factory.
        // This is done before binding, so vertices created afterwards get the box as their
        // drawable.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> c) {
                return c == ModelExtension.class ? (List<T>) List.of(types)
                        : c == DrawableFactory.class ? (List<T>) List.of(boxes) : Collections.emptyList();
            }
        });
        store.setDataSourceConnection(conn);
        MTCompleteModel model = store.getCurrentWorkspace().createModel(types.model, UUID.randomUUID().toString());
        MTCompleteSymbol a = store.getCurrentWorkspace().createSymbol(types.variant, UUID.randomUUID().toString());
        a.save();
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        MTCompleteVertex vb = model.addSymbol(a, new Point(300, 20));
        // The bounds are taken before the move because updateEndpoints needs the outline the path
        // was attached to.
        Rectangle before = va.getBounds();
        MTCompleteEdge edge = model.addEdge(types.edge, null, va, vb,
                Arrays.asList(new Point(before.x + before.width, 45), new Point(300, 45)));
        // Copied out before the move so updateEndpoints can compare the old points with the new
        // outline.
        List<Point> oldPoints = edge.getPath().getControlPoints();

        // Moves the vertex 100 right and 150 down, keeping its size. From (10, 20) it goes to
        // (110, 170), size 100 by 50.
        va.setBounds(new Rectangle(before.x + 100, before.y + 150, before.width, before.height), true);
        // The box proxy returns the rectangle it is given, so the outline passed here is exactly
        // the bounds from before the move.
        edge.getPath().updateEndpoints(oldPoints, va.getDrawable().getOutline(before), null);

        Rectangle now = va.getBounds();
        Point start = edge.getPath().getFirstControlPoint();
        Rectangle outer = new Rectangle(now);
        outer.grow(1, 1);
        Rectangle inner = new Rectangle(now);
        inner.grow(-1, -1);
        // The start must lie on the new outline. Growing and shrinking the bounds by one pixel
        // gives a one-pixel band around the border, so a point on the border passes and a point
        // inside fails.
        assertTrue(outer.contains(start) && !inner.contains(start), start + " on " + now);
    }

    @Test
    void aMovedOrResizedSymbolTakesItsLabelAlong() throws Exception {
        // Runs without a reopen. The final check reloads the model through the store after save.
        store.setDataSourceConnection(conn);
        MTLanguage language = store.getCurrentLanguage();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(types.model, UUID.randomUUID().toString());
        MTCompleteSymbol a = store.getCurrentWorkspace().createSymbol(types.variant, UUID.randomUUID().toString());
        a.save();
        MTCompleteVertex inside = model.addSymbol(a, new Point(0, 0));
        // A single-argument setBounds also moves the label. The vertex was just created, so its
        // label still covers it and takes the same rectangle.
        inside.setBounds(new Rectangle(100, 100, 100, 50));
        // A new vertex's label covers it; this one's label lies under it.
        assertEquals(new Rectangle(100, 100, 100, 50), inside.getLabelBounds(language));
        MTCompleteVertex under = model.addSymbol(a, new Point(0, 0));
        // With false, only the vertex moves. Its label is then placed by hand at y 360, 10 below
        // the vertex's bottom edge at 300 + 50 = 350.
        under.setBounds(new Rectangle(100, 300, 100, 50), false);
        under.setLabelBounds(language, new Rectangle(100, 360, 100, 20));

        // Moved, as MoveEdit moves them: the labels go the same way.
        inside.setBounds(new Rectangle(150, 130, 100, 50));
        // Both vertices move by (50, 30).
        under.setBounds(new Rectangle(150, 330, 100, 50));
        assertEquals(new Rectangle(150, 130, 100, 50), inside.getLabelBounds(language));
        // The label moves with the vertex: 360 + 30 = 390, and x goes from 100 to 150.
        assertEquals(new Rectangle(150, 390, 100, 20), under.getLabelBounds(language));

        // Resized at the bottom right: the covering label still covers the symbol, and the one
        // under it keeps as wide as the symbol and its distance from the symbol's bottom.
        inside.setBounds(new Rectangle(150, 130, 200, 80));
        // The size grows from 100 by 50 to 200 by 80 while the position stays the same.
        under.setBounds(new Rectangle(150, 330, 200, 80));
        assertEquals(new Rectangle(150, 130, 200, 80), inside.getLabelBounds(language));
        // The label under the vertex takes the new width, 200. Its y keeps the 10 gap below the
        // new bottom: 330 + 80 + 10 = 420.
        assertEquals(new Rectangle(150, 420, 200, 20), under.getLabelBounds(language));

        // Without the label, as the edits do when they put back both.
        under.setBounds(new Rectangle(0, 0, 200, 80), false);
        // With false the label stays at (150, 420) even though the vertex jumped to (0, 0).
        assertEquals(new Rectangle(150, 420, 200, 20), under.getLabelBounds(language));
        model.save();

        MTCompleteModel reread = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        // anyMatch is used because the order of the reloaded vertices is not asserted; only the
        // covering label's new bounds are checked to be stored.
        assertTrue(reread.getVertices().stream()
                .anyMatch(v -> v.getLabelBounds(language).equals(new Rectangle(150, 130, 200, 80))));
    }

    @Test
    void aNewModelHandedToTheListenersLoadsWhatAnotherCopyStoredAndSavesAreTold() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        List<MTModel> added = new ArrayList<>();
        List<String> changed = new ArrayList<>();
        // Records which model objects the modelAdded events hand out and which title and time each
        // modelChanged reports.
        store.getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
            @Override
            public void modelAdded(MTModel m, MTWorkspace w, MTRepository r) {
                added.add(m);
            }

            @Override
            public void modelChanged(MTModel m, MTWorkspace w, MTRepository r) {
                // The last-modified time is part of the record, so two saves with the same title
                // would still show as two separate events.
                changed.add(m.getTitle() + " " + m.getLastModified().getTime());
            }
        });
        MTCompleteModel created = ws.createModel(types.model, UUID.randomUUID().toString());
        created.setTitle("Draft");
        // This first save produces one modelAdded and the "Draft" modelChanged recorded below.
        created.save();
        long first = created.getLastModified().getTime();

        // Edited and renamed through another copy, as the model editor opened otherwise does.
        MTCompleteModel other = ws.findModel(created.getUUID()).load();
        MTCompleteSymbol s = ws.createSymbol(types.variant, UUID.randomUUID().toString());
        s.save();
        other.addSymbol(s, new Point(10, 20));
        // The wait lets the second save's last-modified time end up later than the first, which
        // the final assertion checks.
        Thread.sleep(5);
        other.setTitle("Order to cash");
        other.save();

        // The Models sidebar keeps the model it was told of and opens that.
        assertEquals(1, added.size());
        // Loading the model that modelAdded gave out shows the vertex added through the other
        // copy, so that model reads what was stored.
        assertEquals(1, added.get(0).load().getVertices().size());
        // Exactly two change events, one per save, each carrying the title and time of the save
        // that caused it.
        assertEquals(List.of("Draft " + first, "Order to cash " + other.getLastModified().getTime()), changed);
        assertTrue(other.getLastModified().getTime() > first);
    }

    @Test
    void aTintIsKeptInAColourProfileWhichEqualsTheRepositorysOwn() throws Exception {
        store.setDataSourceConnection(conn);
        // Colour schemes are created on the server, not on the repository; the repository only
        // refers to one.
        MTColorScheme scheme = store.getServer().createColorScheme();
        scheme.setTitle("Warm");
        se.pelrabex.mt.colors.ColorTransformerEditor.Tint tint =
                new se.pelrabex.mt.colors.ColorTransformerEditor.Tint(Color.RED, 0.5f);
        scheme.setTransformer(types.variant, tint);
        scheme.save();
        // The repository is given the header found by title, so the scheme has to be saved before
        // it can be found.
        store.getCurrentRepository().setColorScheme(store.getServer().findColorScheme("Warm"));
        store.getCurrentRepository().save();

        reopen();

        MTColorSchemeHeader current = store.getCurrentRepository().findColorScheme();
        // The tint read back after the reopen equals the one stored, so the transformer is kept
        // with its colour and strength.
        assertEquals(tint, current.expand().getTransformer(types.variant));
        assertEquals(new Color(255, 0, 0), current.expand().getTransformer(types.variant).transform(Color.RED));
        // The profiles dialog shows the repository's profile by finding it among those listed.
        assertTrue(store.getServer().findColorSchemes().contains(current));
    }

    @Test
    void aTitleIsKeptPerLanguage() throws Exception {
        store.setDataSourceConnection(conn);
        MTRepository repo = store.getCurrentRepository();
        MTLanguage english = store.getCurrentLanguage();
        // A new language starts unsaved; it counts among the current languages only after save.
        MTLanguage swedish = repo.createLanguage();
        swedish.setTitle("Svenska");
        swedish.save();
        // Two languages means the default English one plus Swedish.
        assertEquals(2, store.getCurrentLanguages().size());
        MTCompleteSymbol s = store.getCurrentWorkspace().createSymbol(types.variant, UUID.randomUUID().toString());
        s.setTitle(english, "Order");
        s.setTitle(swedish, "Order (sv)");
        s.save();

        reopen();

        MTCompleteSymbol reread = store.getCurrentWorkspace().findSymbol(s.getUUID()).load();
        // The title without a language uses the current language, which is still English here.
        assertEquals("Order", reread.getTitle());
        assertEquals("Order (sv)", reread.getTitle(swedish));
        assertTrue(reread.isTranslated(swedish));
        store.setCurrentLanguage(swedish);
        // After the current language changes, the same call returns the Swedish title.
        assertEquals("Order (sv)", reread.getTitle());
        // The name bubble's query finds the symbol by a part of its title in a language.
        List<Long> found = store.getCurrentWorkspace().createQuery().symbols().selectAll()
                .withTypes(types.symbol).withPattern("(SV", swedish)
                .sort(MTQuery.SortColumn.TITLE, true, swedish, Locale.ENGLISH).execute().getIDs(MTSymbolHeader.class);
        assertEquals(List.of(s.getID()), found);
    }

    @Test
    void removingTellsTheListenersAndTakesTheVerticesAlong() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        List<String> removed = new ArrayList<>();
        // Listens only for model removals, recording the UUID because the model object may no
        // longer be loadable when the event arrives.
        store.getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
            @Override
            public void modelRemoved(String uuid, ModelType type, MTWorkspace w, MTRepository r) {
                removed.add("model " + uuid);
            }
        });
        // SymbolListener leaves every other callback empty, so only the removal is recorded.
        store.getSymbolStore().addMTSymbolStoreListener(new SymbolListener() {
            @Override
            public void symbolRemoved(MTSymbol symbol, MTWorkspace w, MTRepository r) {
                removed.add("symbol " + symbol.getUUID());
            }
        });
        List<String> counts = new ArrayList<>();
        // The connection reports its model count as a String property. The test expects "1" after
        // the model is saved and "0" after it is removed.
        conn.addPropertyChangeListener("modelCount", (PropertyChangeEvent e) -> counts.add((String) e.getNewValue()));
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        MTCompleteSymbol s = ws.createSymbol(types.variant, UUID.randomUUID().toString());
        model.addSymbol(s, new Point(0, 0));
        model.save();

        // Removing the symbol also takes its vertex out of the stored model, as the fresh load
        // below shows.
        s.remove();
        assertTrue(store.getModelStore().findModel(model.getID()).load().getVertices().isEmpty());
        model.remove();

        // The events arrive in the order the removals were made: the symbol first, then the model.
        assertEquals(List.of("symbol " + s.getUUID(), "model " + model.getUUID()), removed);
        assertNull(ws.findModel(model.getUUID()));
        assertEquals(List.of("1", "0"), counts);
    }

    @Test
    void aVertexRemovedInTheBackgroundAndPutBackIsStoredAgain() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        MTCompleteVertex v = model.addSymbol(ws.createSymbol(types.variant, UUID.randomUUID().toString()),
                new Point(5, 5));
        // Stored once before the queued removal, so the removal has something to take away.
        v.save();
        // The vertex leaves the in-memory model at once, although the removal itself is only
        // queued.
        v.queueRemove(null);
        assertTrue(model.getVertices().isEmpty());
        // Undoing a removal puts the vertex back and stores it again.
        model.insertVertex(v);
        v.queueSave(null);

        reopen();

        MTCompleteModel reread = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals(1, reread.getVertices().size());
        // The vertex returns at its first position, (5, 5).
        assertEquals(new Point(5, 5), reread.getVertices().get(0).getBounds().getLocation());
    }

    @Test
    void aColourSchemeIsAClrFileOfTheColourProfilesFolder() throws Exception {
        store.setDataSourceConnection(conn);
        MTColorScheme scheme = store.getServer().createColorScheme();
        scheme.setTitle("Blue");
        scheme.setBorderColor(types.variant, Color.BLUE);
        scheme.save();
        // The file name is the scheme's title plus ".clr", inside the folder set in setUp.
        assertTrue(folder.resolve("color profiles").resolve("Blue.clr").toFile().isFile());

        MTColorSchemeHeader found = store.getServer().findColorScheme("Blue");
        assertEquals(Color.BLUE, found.expand().getBorderColor(types.variant));
        store.getCurrentRepository().setColorScheme(found);
        store.getCurrentRepository().save();
        reopen();
        // After the reopen, the repository's current scheme still resolves to "Blue" and keeps its
        // border colour.
        assertEquals(Color.BLUE, store.getCurrentRepository().getCurrentColorScheme().getBorderColor(types.variant));
    }

    @Test
    void anUninstalledTypeGetsAStandIn() throws Exception {
        store.setDataSourceConnection(conn);
        MTCompleteModel model = store.getCurrentWorkspace().createModel(types.model, UUID.randomUUID().toString());
        // From here on the store sees no extensions, so the type id stored with the model matches
        // no known type.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            public <T> List<T> getServices(Class<T> serviceClass) {
                return Collections.emptyList();
            }
        });
        MTModelHeader reread = store.getCurrentWorkspace().findModel(model.getUUID());
        assertEquals("Unknown model type", reread.getType().getName());
        assertEquals(types.model.getID(), reread.getType().getID());
    }

    @Test
    void unsafeSqlAnswersInTheThreeShapes() throws Exception {
        store.setDataSourceConnection(conn);
        // A query returns its column names as the first row and then one row per result. Two rows
        // means the header plus the one default language.
        List<Object> rows = store.runUnsafeSQL("SELECT TITLE, IS_DEFAULT FROM MT_LANGUAGE");
        assertEquals(2, rows.size());
        assertEquals(List.of("TITLE", "IS_DEFAULT"), rows.get(0));
        // An update returns a single-element list with the number of rows changed; the repository
        // has one workspace.
        assertEquals(List.of(1), store.runUnsafeSQL("UPDATE MT_WORKSPACE SET TITLE = 'W'"));
        // A statement that fails returns one String instead of rows, and nothing is thrown.
        List<Object> error = store.runUnsafeSQL("SELECT NOTHING FROM NOWHERE");
        assertEquals(1, error.size());
        assertTrue(error.get(0) instanceof String);
    }

    @Test
    void aRepositoryOfAnotherSchemaVersionIsNotCurrent() throws Exception {
        assertTrue(conn.isCurrentVersion());
        // Writes a version one past the schema's into the repository's properties, so a new
        // connection reads it as another version.
        conn.setIntegerProperty("databaseVersion", DerbyDataSourceFactory.SCHEMA_VERSION + 1);
        // Connects a second time without closing conn; only the version flag of this new
        // connection is checked.
        MTLocalRepositoryConnection again = factory.connectToLocalRepository(folder.resolve("Repo").toFile());
        assertFalse(again.isCurrentVersion());
        // A folder that holds no repository cannot be connected to and throws an IOException.
        assertThrows(IOException.class, () -> factory.connectToLocalRepository(folder.resolve("none").toFile()));
    }

    @Test
    void aClosedRepositoryIsRenamedAndDeletedWithItsFolder() throws Exception {
        store.setDataSourceConnection(conn);
        // Deleting while the store is bound to the repository is refused and returns false.
        assertFalse(conn.delete());
        store.setDataSourceConnection(null);
        // Renaming happens while the store is unbound.
        conn.renameTo("Renamed");
        assertEquals("Renamed", conn.getName());
        File dir = conn.getDataSource().getDirectory();
        // The renamed repository still has its properties file in its folder.
        assertTrue(new File(dir, "repository.properties").isFile());
        store.setDataSourceConnection(conn);
        // The configuration can still be read through the renamed repository.
        assertNotNull(store.getCurrentRepository().getConfiguration());
        store.setDataSourceConnection(null);
        // Unbound again, so the delete succeeds and removes the whole folder.
        assertTrue(conn.delete());
        assertFalse(dir.exists());
    }

    @Test
    void aSnapshotKeepsTheContentOfItsTimeAndOpensLockedUnderItsNewName() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        model.setTitle("Before");
        model.save();
        MTRepository repository = store.getCurrentRepository();
        // Both snapshots capture the model with the title "Before".
        MTWorkspaceHeader kept = repository.createSnapshot("Snapshot 1");
        MTWorkspaceHeader removed = repository.createSnapshot("Snapshot 2");
        repository.renameWorkspace(kept, "Release 1");
        // Only snapshots can be removed this way. Removing the live workspace throws
        // MTAccessException, as the next line checks.
        repository.removeSnapshot(removed);
        assertThrows(MTAccessException.class, () -> repository.removeSnapshot(ws));
        model.setTitle("After");
        model.save();
        // The live workspace comes first, then the kept snapshot; the removed snapshot is gone.
        assertEquals(List.of(ws.getID(), kept.getID()),
                repository.findWorkspaceHeaders().stream().map(MTWorkspaceHeader::getID).collect(Collectors.toList()));

        conn.close();
        // The workspace to open is set on the connection while it is closed and takes effect when
        // the store binds it again.
        conn.setWorkspaceID(kept.getID());
        store.setDataSourceConnection(conn);
        MTWorkspace snapshot = store.getCurrentWorkspace();
        assertEquals("Release 1", snapshot.getTitle());
        // A snapshot opens locked, and its models are not editable.
        assertTrue(snapshot.isLocked());
        MTCompleteModel old = snapshot.findModel(model.getUUID()).load();
        // The snapshot keeps the title from when it was taken, not the later "After".
        assertEquals("Before", old.getTitle());
        assertFalse(old.getEditState().isEditable());
        // Row 1 is the first data row, because row 0 holds the column names. It holds the count 1
        // for the snapshot's model.
        assertEquals(List.of(1), store.runUnsafeSQL("SELECT COUNT(*) FROM MT_MODEL WHERE WORKSPACE_ID = " + kept.getID()).get(1));

        conn.close();
        // Switching the workspace id back to 0 opens the workspace that holds the "After" title.
        conn.setWorkspaceID(0);
        store.setDataSourceConnection(conn);
        assertEquals("After", store.getCurrentWorkspace().findModel(model.getUUID()).getTitle());
    }

    @Test
    void aLockedRevisionIsViewedAsAnObjectOfItsOwnAndRevertBringsItsContentBack() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        model.setTitle("First");
        MTCompleteSymbol a = ws.createSymbol(types.variant, UUID.randomUUID().toString());
        MTCompleteVertex va = model.addSymbol(a, new Point(10, 20));
        MTCompleteVertex vb = model.addSymbol(ws.createSymbol(types.variant, UUID.randomUUID().toString()), new Point(200, 20));
        model.addEdge(types.edge, null, va, vb, Arrays.asList(new Point(110, 45), new Point(200, 45)));
        model.save();
        // Locks the current content as revision 1.
        model.lockRevision().performOperation("");
        // Creates revision 2 as the editable one. The model object goes on as that revision, and
        // the edits below change only it.
        model.createRevision().performOperation("Second");
        model.setTitle("Second");
        // Removing vb also takes away the edge that ends at it, so revision 2 has one vertex and
        // no edge.
        model.removeVertex(vb);
        model.save();

        // As the revision viewer loads each revision.
        List<MTRevisionInfo> revisions = model.findRevisions();
        assertEquals(List.of(1, 2), revisions.stream().map(MTRevisionInfo::getRevision).collect(Collectors.toList()));
        // The current revision keeps the model's id, and the locked revision 1 gets an id of its
        // own.
        assertEquals(model.getID(), revisions.get(1).getID());
        // Revision 1 is loaded through the model store by its own id, as a separate read-only
        // model.
        MTCompleteModel first = store.getModelStore().findModel(revisions.get(0).getID()).load();
        assertEquals("First", first.getTitle());
        assertEquals(2, first.getVertices().size());
        assertEquals(1, first.getEdges().size());
        assertFalse(first.getEditState().isEditable());
        // Kept out of the workspace's models and the symbols' relations.
        assertEquals(List.of(model.getID()), ws.findModelIDs());
        // Symbol a has no edges: the edge in revision 1 is not counted, and revision 2 has none.
        assertTrue(a.findEdgeIDs().isEmpty());

        // Reverting creates a new revision, 3, with the content of revision 1 rather than
        // overwriting revision 2.
        model.revertToRevision(revisions.get(0)).performOperation("Back");
        reopen();

        MTCompleteModel reverted = store.getCurrentWorkspace().findModel(model.getUUID()).load();
        assertEquals("First", reverted.getTitle());
        assertEquals(2, reverted.getVertices().size());
        assertEquals(Arrays.asList(new Point(110, 45), new Point(200, 45)),
                reverted.getEdges().get(0).getPath().getControlPoints());
        assertEquals(3, reverted.getRevision());
        // The third entry is revision 3, and its parent is the revision it was reverted to, 1.
        assertEquals(1, reverted.findRevisions().get(2).getParentRevision());
    }

    @Test
    void theAttributeTypesCategoriesAndStatusesOfTheConfigurationComeWithTheRepository() throws Exception {
        store.setDataSourceConnection(conn);
        MTRepository repository = store.getCurrentRepository();
        List<String> attributeTypes = new ArrayList<>();
        for (MTAttributeTypeHeader type : repository.findAttributeTypeHeaders()) {
            // Each attribute type is recorded as its title followed by its data type id.
            attributeTypes.add(type.getTitle() + " " + type.getDataType());
        }
        // This is the order the repository returns; the three types come from the standard
        // configuration.
        assertEquals(List.of("Cost se.pelrabex.number", "Description se.pelrabex.rich.text",
                "Responsible se.pelrabex.text"), attributeTypes);
        assertEquals("[Core, Support]", repository.findCategoryHeaders().toString());
        assertEquals("[Approved, Draft]", repository.findStatusHeaders().toString());

        File unreadable = folder.resolve("Unreadable").toFile();
        // Creating a repository from a configuration that cannot be read throws an IOException and
        // leaves no folder behind.
        assertThrows(IOException.class, () -> factory.createLocalRepository(unreadable, "<repository-profile>"));
        assertFalse(unreadable.exists());
    }

    @Test
    void theOwnerTabShowsAFreshModelAndSymbolWithTheRepositorysGroup() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        // The null second argument is passed to the ObjectInfoModel constructor unchanged.
        ObjectInfoModel info = new ObjectInfoModel(store, null);
        PropertiesTab tab = new PropertiesTab(info);
        for (MTDataObject object : List.of(ws.createModel(types.model, UUID.randomUUID().toString()),
                ws.createSymbol(types.variant, UUID.randomUUID().toString()))) {
            // Each new object is loaded in turn into the same info model, and the tab must update
            // for each of them.
            info.loadDataObject(object, Collections.emptyList(), true);
            assertTrue(tab.updateInfo(null, 0));
        }
        String group = UserImpl.LOCAL_GROUP.getTitle();
        // The cast assumes every component of the tab is a JLabel. The label showing the local
        // group's title must be among them.
        assertTrue(Arrays.stream(tab.getComponents()).anyMatch(c -> group.equals(((JLabel) c).getText())));
        // The permission settings offer the user's groups and keep the default one chosen.
        MTUser user = store.getCurrentUser();
        MTGroupHeader dflt = user.getDefaultGroup(store.getCurrentRepository().getID());
        // In this repository the user belongs only to the default group.
        assertEquals(List.of(dflt), user.getGroups(store.getCurrentRepository().getID()));
        user.setDefaultGroup(dflt, store.getCurrentRepository().getID());
        // The lambda stands for a group header that is not one of the user's groups, so it cannot
        // become the default.
        assertThrows(IllegalArgumentException.class,
                () -> user.setDefaultGroup(() -> "Other", store.getCurrentRepository().getID()));
    }

    @Test
    void aSaveInTheBackgroundWhileSymbolsAreAddedStoresThemAll() throws Exception {
        store.setDataSourceConnection(conn);
        MTWorkspace ws = store.getCurrentWorkspace();
        MTCompleteModel model = ws.createModel(types.model, UUID.randomUUID().toString());
        // Ten vertices exist before the background saving starts.
        for (int i = 0; i < 10; i++) {
            model.addSymbol(ws.createSymbol(types.variant, UUID.randomUUID().toString()), new Point(10 * i, 0));
        }
        // The store's queue saves the model over and over as the modeling thread adds to it.
        AtomicBoolean adding = new AtomicBoolean(true);
        CompletableFuture<Void> saving = CompletableFuture.runAsync(() -> {
            while (adding.get()) {
                ((ModelImpl) model).save();
            }
        });
        // Twenty more vertices are added while saves are running.
        for (int i = 10; i < 30; i++) {
            model.addSymbol(ws.createSymbol(types.variant, UUID.randomUUID().toString()), new Point(10 * i, 0));
        }
        adding.set(false);
        // Waits at most 60 seconds. An exception thrown by a background save surfaces here as an
        // ExecutionException and fails the test.
        saving.get(60, TimeUnit.SECONDS);
        // The last background save may have run before the last addition, so a final save on this
        // thread stores the complete model.
        model.save();

        reopen();

        // 10 before the loop plus 20 during it gives 30.
        assertEquals(30, store.getCurrentWorkspace().findModel(model.getUUID()).load().getVertices().size());
    }

    @Test
    void aVariableIsCreatedChangedAndRemoved() throws Exception {
        store.setDataSourceConnection(conn);
        // The first argument is the kind that findVariables searches by, and the second is the
        // name used in "${docs}".
        MTVariable root = store.getCurrentRepository().createVariable("mtDocumentRoot", "docs");
        root.setTitle("Documents");
        root.setValue("/srv/docs");
        root.save();
        // A second variable of another kind, used at the end to show a search with null is not
        // limited to one kind.
        store.getCurrentRepository().createVariable("other", "x").save();

        reopen();

        MTRepository repo = store.getCurrentRepository();
        List<MTVariable> found = repo.findVariables("mtDocumentRoot");
        assertEquals(1, found.size());
        assertEquals("Documents", found.get(0).getTitle());
        // Substitution replaces "${docs}" with the stored value and leaves the rest of the string
        // as it is.
        assertEquals("/srv/docs/a.pdf", repo.createVariableSubstitution().substituteVariables("${docs}/a.pdf"));
        found.get(0).setValue("/mnt/docs");
        found.get(0).save();
        assertEquals("/mnt/docs", repo.findVariables("mtDocumentRoot").get(0).getValue());
        found.get(0).remove();
        assertTrue(repo.findVariables("mtDocumentRoot").isEmpty());
        // With a null kind every variable is found, and only "other" is left.
        assertEquals(1, repo.findVariables(null).size());
    }

    @Test
    void aDocumentOfAConfiguredTypeIsLinkedFoundInTitleOrderAndRemovedWithItsLinks() throws Exception {
        store.setDataSourceConnection(conn);
        MTRepository repo = store.getCurrentRepository();
        MTLanguage language = store.getCurrentLanguage();
        // The first document type the configuration supplies is "Manual".
        MTDocumentTypeHeader manual = repo.findDocumentTypeHeaders().next();
        assertEquals("Manual", manual.getTitle());
        MTDocument spec = repo.createDocument(UUID.randomUUID().toString(), "LINK");
        spec.setTitle(language, "Spec");
        spec.setContent(language, "file:///srv/spec.pdf");
        spec.save();
        MTDocument guide = repo.createDocument(UUID.randomUUID().toString(), "LINK");
        guide.setTitle(language, "Guide");
        // Only the guide is given a type; the spec is left without one.
        guide.setTypes(List.of(manual));
        guide.save();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(types.variant, UUID.randomUUID().toString());
        symbol.save();
        symbol.addDocument(spec);

        reopen();

        // The repository is fetched again after the reopen.
        repo = store.getCurrentRepository();
        List<MTDocumentHeader> all = store.getDocumentStore().findDocumentHeaders(repo.findDocumentIDs());
        // Headers come back in title order, so "Guide" comes before "Spec".
        assertEquals(List.of(guide.getID(), spec.getID()), all.stream().map(MTDocumentHeader::getID).collect(Collectors.toList()));
        assertEquals(List.of("Manual"), all.get(0).getTypeTitles());
        assertEquals("file:///srv/spec.pdf", all.get(1).expand().getContent(store.getCurrentLanguage()));
        // The search matches part of a title in the given language, here "Spec".
        assertEquals(List.of(spec.getID()), repo.findDocuments("SPE", store.getCurrentLanguage()));
        MTCompleteSymbol reread = store.getSymbolStore().findSymbol(symbol.getID()).load();
        // The symbol's link survived the reopen, and its document equals the header from the
        // document store.
        assertEquals(List.of(all.get(1)), reread.getDocuments());
        repo.removeDocument(all.get(1));
        // Removing the document also removes its link, seen through the already loaded symbol.
        assertTrue(reread.getDocuments().isEmpty());
        // Only the guide's id is left in the repository.
        assertEquals(List.of(guide.getID()), repo.findDocumentIDs());
    }

    @Test
    void theStateListenersAreToldWithNoStoreLockHeld() throws Exception {
        List<String> told = new ArrayList<>();
        store.addRepositoryStateListener(new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Called from inside the callback, so it sees the locks held while the store
                // notifies listeners.
                told.add("opened " + heldLocks());
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                told.add("closing " + heldLocks());
            }
        });
        // Binding fires repositoryOpened, and unbinding with null fires repositoryClosing.
        store.setDataSourceConnection(conn);
        store.setDataSourceConnection(null);
        assertEquals(List.of("opened false", "closing false"), told);
    }

    /**
     * @return whether the thread holds the store's monitor, or another thread cannot read a
     *         property of the connection (as the repository table does while it paints)
     */
    private boolean heldLocks() {
        try {
            // Reads a connection property on another thread. If the callback's thread held a lock
            // that read needs, it would block until the 5 second timeout.
            CompletableFuture.supplyAsync(() -> conn.getStringProperty("created")).get(5, TimeUnit.SECONDS);
            // Also checks the monitors of the store and the connection themselves, which the read
            // above might not need.
            return Thread.holdsLock(store) || Thread.holdsLock(conn);
        } catch (Exception ex) {
            // A timeout or any other failure counts as a held lock.
            return true;
        }
    }

    /** A symbol store listener that heeds only removals. */
    private abstract static class SymbolListener implements MTSymbolStoreListener {
        /**
         * The other callbacks are left empty, while symbolRemoved is not implemented here, so each
         * subclass must supply it.
         */
        @Override
        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }

        @Override
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
        }

        @Override
        public void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace,
                MTRepository repo) {
        }

        @Override
        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }

        @Override
        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }
    }

    /** One model type, one symbol type with one variant, and one edge type between them. */
    private static final class TestTypes implements ModelExtension {
        /**
         * The id "test.model" is what a model keeps when no extension defines its type, as the
         * unknown-type test checks.
         */
        final ModelType model = new ModelType() {
            @Override
            public String getID() {
                return "test.model";
            }

            @Override
            public String getName() {
                return "Process";
            }

            @Override
            public ModelExtension definedBy() {
                return TestTypes.this;
            }
        };
        /**
         * The only symbol type. It has exactly one variant and no group parent.
         */
        final SymbolType symbol = new SymbolType() {
            @Override
            public String getID() {
                return "test.symbol";
            }

            @Override
            public String getName() {
                return "Activity";
            }

            @Override
            public ModelExtension definedBy() {
                return TestTypes.this;
            }

            @Override
            public List<SymbolVariant> getVariants() {
                // The variant field is read when getVariants is called, not when this field is
                // initialised, so its later declaration does not leave it null.
                return List.of(variant);
            }

            @Override
            public SymbolType getGroupParent() {
                return null;
            }
        };
        final SymbolVariant variant = new SymbolVariant() {
            @Override
            public String getID() {
                return "test.activity";
            }

            @Override
            public String getName() {
                return "Activity";
            }

            @Override
            public SymbolType getType() {
                // Points back to the enclosing symbol type, so the type and the variant refer to
                // each other.
                return symbol;
            }

            @Override
            public Dimension getDefaultSize() {
                // The edges' control points are laid out for this size: a vertex at (10, 20) ends
                // at x 110 and has its mid-height at y 45.
                return new Dimension(100, 50);
            }

            @Override
            public boolean isDefaultSizeEditable() {
                return true;
            }
        };
        final EdgeType edge = new EdgeType() {
            @Override
            public String getID() {
                return "test.flow";
            }

            @Override
            public String getName() {
                return "Flow";
            }

            @Override
            public ModelExtension definedBy() {
                return TestTypes.this;
            }

            @Override
            public String getForwardName() {
                return "leads to";
            }

            @Override
            public String getReverseName() {
                return "follows";
            }
        };

        @Override
        public UUID getUUID() {
            // A constant, so the extension has the same UUID on every call and every run.
            return UUID.fromString("00000000-0000-0000-0000-000000000001");
        }

        @Override
        public List<ModelType> getModelTypes() {
            return List.of(model);
        }

        @Override
        public List<SymbolType> getSymbolTypes() {
            return List.of(symbol);
        }

        @Override
        public List<EdgeType> getEdgeTypes() {
            return List.of(edge);
        }

        @Override
        public List<EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
            // Offers the one edge type between any two symbol types.
            return List.of(edge);
        }

        @Override
        public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
            // The recommendation is never forced, so other edge types are not ruled out.
            return false;
        }
    }
}
