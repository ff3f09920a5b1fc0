/*
 * Builds a process model with two activity symbols joined by one edge in a local store, then
 * paints it through the Graphics2D renderer service and checks the colours of chosen pixels. setUp
 * gives the store a service source that offers only the core extension and a drawable support
 * yielding unknown-vertex drawables. It then opens a repository under the temporary folder,
 * creates the model and places the symbols and the edge through the modeling model. Each test
 * takes a fresh renderer from the service, points it at the model data and reads pixels at fixed
 * coordinates. The paint and dark helpers fill the canvas and judge pixels.
 */
package se.pelrabex.mt.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.UnknownVertexDrawable;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.coremodels.CoreModelingLookAndFeel;
import se.pelrabex.mt.coremodels.CoreModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.LocalConnectionFactory;

/**
 * The renderer service paints a process model of a local repository, two activities joined by a
 * flow, as the image writer of the Excel publication asks for it; without drawable factories the
 * symbols take the drawable for unknown symbols and the flow a plain arrow.
 */
@Timeout(60)
class Graphics2DModelRendererTest {

    /**
     * Fill colour expected inside a symbol painted with the unknown-vertex drawable; pixels are
     * compared with it exactly, so it must match what that drawable paints.
     */
    private static final Color UNKNOWN_FILL = new Color(235, 235, 235);

    /**
     * JUnit supplies a new temporary directory for each test; it holds the repository, the
     * settings property's target and the written image.
     */
    @TempDir
    Path folder;

    private final CoreModelExtension core = new CoreModelExtension();
    private final ModelingRules rules = new CoreModelingRules(core);
    /**
     * One renderer service per test instance; under JUnit's default per-method lifecycle it is
     * rebuilt for every test.
     */
    private final Graphics2DRendererService service = new Graphics2DRendererService();
    private MTLocalRepositoryConnection conn;
    private DerbyStore store;
    private DefaultModelingModel model;
    /**
     * The two activity vertices, found again by position after placement; setUp's edge runs from
     * order to invoice.
     */
    private MTCompleteVertex order;
    private MTCompleteVertex invoice;

    @BeforeEach
    void setUp() throws Exception {
        store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        // Points this property at the test's temporary folder before the repository is created
        // below.
        System.setProperty("2c8.appdata.settings", folder.toString());
        // The only DrawableSupport offered; each call yields a fresh UnknownVertexDrawable under a
        // random identifier.
        DrawableSupport unknown = () -> new UnknownVertexDrawable(UUID.randomUUID().toString());
        // The store asks this source for services by class: the core extension for ModelExtension,
        // the unknown support for DrawableSupport and an empty list for anything else, so no
        // drawable factory is offered.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                if (serviceClass == ModelExtension.class) {
                    return (List<T>) List.of(core);
                }
                return serviceClass == DrawableSupport.class ? (List<T>) List.of(unknown) : Collections.emptyList();
            }
        });
        LocalConnectionFactory factory = new LocalConnectionFactory(store);
        // Creates the repository in a Repo subfolder with the standard configuration; the
        // connection is kept so tearDown can close it.
        conn = factory.createLocalRepository(folder.resolve("Repo").toFile(),
                RepositoryConfigurationFactory.getStandardConfiguration());
        store.setDataSourceConnection(conn);
        // Picks the core model type whose ID is PROCESS_MODEL; get() throws and fails setup if
        // there is none.
        MTCompleteModel processModel = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
        processModel.setTitle("Order to cash");
        processModel.save();

        // Wraps the stored model in the editing model with only the core extension; rules and look
        // and feel are set before any symbol is added.
        model = new DefaultModelingModel(store, processModel, List.of(core), null);
        model.setModelingRules(List.of(rules));
        model.setModelingLookAndFeels(List.of(new CoreModelingLookAndFeel(core)));
        // First variant of the ACTIVITY symbol type, used for both symbols.
        SymbolVariant activity = core.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY"))
                .findFirst().get().getVariants().get(0);
        // Order spans x 20 to 120 and Invoice x 300 to 400, both y 20 to 70, so both centres sit
        // on y 45.
        model.addSymbol(model.createSymbol(activity, "Order"), new Rectangle(20, 20, 100, 50), null, null);
        model.addSymbol(model.createSymbol(activity, "Invoice"), new Rectangle(300, 20, 100, 50), null, null);
        // Looks the vertices up by their centres: (70,45) lies in Order and (350,45) in Invoice.
        order = vertexAt(new Point(70, 45));
        invoice = vertexAt(new Point(350, 45));
        // The first edge type that the rules accept in a process model and that the model allows
        // from order to invoice; get() throws if none fits.
        EdgeType then = core.getEdgeTypes().stream()
                .filter(t -> rules.acceptRelation(processModel.getType(), t).isOk()
                        && model.canCreateEdge(t, order, invoice, null).isOk())
                .findFirst().get();
        // The edge points run from Order's right side at (120,45) to Invoice's left side at
        // (300,45), the horizontal line the first test samples.
        model.createEdge(then, null, order, invoice, Arrays.asList(new Point(120, 45), new Point(300, 45)), "",
                null, null);
    }

    @AfterEach
    void tearDown() {
        // Closes the repository connection that setUp opened.
        conn.close();
    }

    @Test
    void theModelIsWrittenToAnImageWithItsSymbolsAndTheEdgeJoiningThem() throws Exception {
        ModelRenderer<Graphics2D> renderer = service.createModelRenderer(service.getDefaultFlavor());
        // The util is given no repository, only the store's current language.
        ImageRendererUtil util = new ImageRendererUtil(renderer, null, store.getCurrentLanguage());
        File file = folder.resolve("model.png").toFile();

        // The returned size is the image size the util chose for the painted area.
        Dimension size = util.renderToFile(model.getModelData(), file);

        BufferedImage image = ImageIO.read(file);
        // The symbols end at (400,70); their border lines and shadows may paint a little beyond.
        assertEquals(new Dimension(404, 74), size);
        assertEquals(404, image.getWidth());
        // Because the image starts at the origin, (25,60) lies inside Order and (305,60) inside
        // Invoice, and both must show the unknown fill.
        assertEquals(UNKNOWN_FILL, new Color(image.getRGB(25, 60)));
        assertEquals(UNKNOWN_FILL, new Color(image.getRGB(305, 60)));
        // The flow runs from the first symbol's right side to the second's left one, where its
        // arrow ends.
        for (int x = 122; x < 290; x += 8) {
            // Samples every 8 pixels from x 122 to 282 along y 45, the edge's line between the two
            // symbols.
            assertTrue(dark(image.getRGB(x, 45)), "edge at " + x);
        }
        // At x 291, three pixels above and three below the line are dark only where the arrowhead
        // spreads out before Invoice's side.
        assertTrue(dark(image.getRGB(291, 42)) && dark(image.getRGB(291, 48)), "arrow");
        // Below the edge between the symbols nothing is painted: the top byte of the ARGB value is
        // the alpha, so 0 means transparent.
        assertEquals(0, image.getRGB(200, 60) >>> 24);
    }

    @Test
    void onlyWhatTheClipHoldsIsPainted() {
        // Takes the Graphics2D flavor by class; the model and language are set directly here
        // rather than through the image util.
        ModelRenderer<Graphics2D> renderer = service.createModelRenderer(Graphics2D.class);
        renderer.setModel(model.getModelData());
        renderer.setLanguages(Collections.singleton(store.getCurrentLanguage()));
        // The clip covers x 0 to 150, which takes in Order but not Invoice at x 300.
        renderer.setClip(new Rectangle(0, 0, 150, 100));
        // A new TYPE_INT_RGB image starts all zero, so any pixel the renderer leaves alone reads
        // as Color.BLACK.
        BufferedImage image = new BufferedImage(450, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        renderer.setBackgroundColor(Color.WHITE);
        renderer.render(g);
        g.dispose();

        assertEquals(UNKNOWN_FILL, new Color(image.getRGB(25, 60)));
        // Invoice's inside stays black, so outside the clip not even the white background is
        // painted.
        assertEquals(Color.BLACK, new Color(image.getRGB(305, 60)));
    }

    @Test
    void symbolsOfLayersNotShownAreLeftOutWithTheirEdges() {
        ModelRenderer<Graphics2D> renderer = service.createModelRenderer(Graphics2D.class);
        renderer.setModel(model.getModelData());
        renderer.setBackgroundColor(Color.WHITE);

        // An empty layer list shows no layer, so the symbols and the edge between them must be
        // left out.
        renderer.setLayers(Collections.emptyList());
        BufferedImage hidden = paint(renderer);
        // Restoring the model's own layers on the same renderer shows everything again, so only
        // the layer setting changes the output.
        renderer.setLayers(model.getModelData().getLayers());
        BufferedImage shown = paint(renderer);

        assertEquals(Color.WHITE, new Color(hidden.getRGB(25, 60)));
        // (200,45) lies on the edge midway between the symbols; white there means the edge was
        // dropped along with its symbols.
        assertEquals(Color.WHITE, new Color(hidden.getRGB(200, 45)));
        assertEquals(UNKNOWN_FILL, new Color(shown.getRGB(25, 60)));
        assertTrue(dark(shown.getRGB(200, 45)));
    }

    /**
     * Paints into a 450 by 100 image filled white first, so unpainted pixels read as white rather
     * than the black a new RGB image starts with.
     */
    private static BufferedImage paint(ModelRenderer<Graphics2D> renderer) {
        BufferedImage image = new BufferedImage(450, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 450, 100);
        renderer.render(g);
        g.dispose();
        return image;
    }

    @Test
    void theColourSchemesBorderReplacesTheDrawablesOwn() {
        // A drawable renderer used on its own, without a model, to paint one unknown drawable into
        // the rectangle from (5,5) sized 50 by 30.
        DrawableRenderer renderer = service.createDrawableRenderer(Graphics2D.class);
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        renderer.render(g, null, new UnknownVertexDrawable("x"), new Rectangle(5, 5, 50, 30), null, null, Color.RED,
                new BasicStroke(3f), null);
        g.dispose();

        // (30,5) lies on the rectangle's top edge, so it takes the red passed as border colour
        // with the 3-pixel stroke; (10,20) inside keeps the unknown fill.
        assertEquals(Color.RED, new Color(image.getRGB(30, 5)));
        assertEquals(UNKNOWN_FILL, new Color(image.getRGB(10, 20)));
    }

    /**
     * Looks up the vertex at a point of the model, passing false and an empty list as the other
     * arguments.
     */
    private MTCompleteVertex vertexAt(Point p) {
        return model.getVertex(p, false, Collections.emptyList());
    }

    /**
     * A pixel counts as dark when red, green and blue sum below 300, an average under 100 per
     * channel; Color(int) ignores the alpha byte.
     */
    private static boolean dark(int rgb) {
        Color c = new Color(rgb);
        return c.getRed() + c.getGreen() + c.getBlue() < 3 * 100;
    }
}
