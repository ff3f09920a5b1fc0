/*
 * Starts the shared test framework, builds a DerbyStore with its own repository under a temporary
 * folder, and registers that store and a Graphics2DRendererService as services before
 * ExtensionFramework registers the image exporters. The one test creates a process model with two
 * activity symbols and has every registered ImageExporter write it to a file named after the last
 * part of its MIME type. It then checks the set of formats and each file's content: pixel colours
 * in the PNG, fill attributes in the SVG, colour operators in the EPS, and header fields and brush
 * colours in the EMF. The registrations and the repository connection are released in finally, so
 * they are freed even when an assertion fails.
 */
package se.pelrabex.extender.imageexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.drawables.CoreDrawableFactory;
import se.pelrabex.mt.renderer.Graphics2DRendererService;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.mt.store.StoreForTests;

/**
 * File > Export > Export to image, which the demo licence keeps disabled, through the image
 * exporters the program registers: a process model with two activities is written by each of
 * them, and each file is of its format and holds the two symbols.
 */
@Timeout(60)
class ImageExportersTest {

    /** The fill of an activity, as the core drawables paint it. */
    private static final Color ACTIVITY = new Color(200, 228, 255);

    private static Framework framework;

    @TempDir
    Path folder;

    @BeforeAll
    static void startFramework() throws Exception {
        framework = ExtensionFrameworkForTests.start();
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }

    @Test
    void eachRegisteredExporterWritesTheModelInItsFormat() throws Exception {
        CoreModelExtension core = new CoreModelExtension();
        CoreDrawableFactory drawables = new CoreDrawableFactory();
        System.setProperty("2c8.appdata.settings", folder.toString());
        DerbyStore store = new DerbyStore();
        store.setLocalUserName(() -> "tester");
        // The store's service source answers only the core extension for ModelExtension and the
        // drawable factory for DrawableFactory, and an empty list for any other class.
        store.setServiceSource(new DerbyStore.ServiceSource() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getServices(Class<T> serviceClass) {
                if (serviceClass == ModelExtension.class) {
                    return (List<T>) List.of(core);
                }
                return serviceClass == DrawableFactory.class ? (List<T>) List.of(drawables) : Collections.emptyList();
            }
        });
        MTLocalRepositoryConnection conn = StoreForTests.openRepository(store, folder);
        Graphics2DRendererService renderer = new Graphics2DRendererService();
        // The renderer is given the same factory instance that the store sees, so both draw from
        // the same drawables.
        renderer.setDrawableFactories(new DrawableFactory[] {drawables});
        // The store and the renderer are registered before registerImageExporters, so both are
        // framework services by the time the exporters exist.
        ServiceRegistration<?> storeRegistration = framework.getBundleContext().registerService(MTStore.class.getName(), store, null);
        ServiceRegistration<?> rendererRegistration = framework.getBundleContext().registerService(RendererService.class, renderer, null);
        ExtensionFramework.registerImageExporters(framework.getBundleContext());
        try {
            // Model and symbol types are picked by id from the core extension's lists; get()
            // throws if an id is missing, which fails the test.
            MTCompleteModel model = store.getCurrentWorkspace().createModel(core.getModelTypes().stream()
                    .filter(t -> t.getID().equals("PROCESS_MODEL")).findFirst().get(), UUID.randomUUID().toString());
            model.setTitle("Order to cash");
            SymbolVariant activity = core.getSymbolTypes().stream().filter(t -> t.getID().equals("ACTIVITY"))
                    .findFirst().get().getVariants().get(0);
            for (String title : new String[] {"Order", "Invoice"}) {
                MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(activity, UUID.randomUUID().toString());
                symbol.setTitle(store.getCurrentLanguage(), title);
                symbol.save();
                // Order is placed at x 0 and Invoice at x 200; with activities 100 wide, this
                // leaves a 100-pixel gap between them, which the white-pixel check below samples.
                model.addSymbol(symbol, new Point(title.equals("Order") ? 0 : 200, 0));
            }
            model.save();

            // A TreeMap keeps the MIME types sorted, so the list compared below has a fixed order
            // whatever order the exporters come in.
            Map<String, byte[]> written = new TreeMap<>();
            for (ImageExporter exporter : ExtensionFramework.getServices(ImageExporter.class)) {
                // The greedy regex drops everything up to the last slash, plus or minus sign:
                // image/svg+xml gives model.xml, image/x-emf gives model.emf,
                // application/postscript gives model.postscript and image/png gives model.png.
                Path file = folder.resolve("model." + exporter.getMimeType().replaceAll(".*[/+-]", ""));
                try (OutputStream out = Files.newOutputStream(file)) {
                    // Each exporter gets a fresh, empty Properties, so only its defaults are
                    // exercised.
                    exporter.write(model, store.getCurrentLanguage(), out, new Properties());
                }
                // The bytes are read back after the stream is closed, so they include whatever the
                // exporter wrote up to the close.
                written.put(exporter.getMimeType(), Files.readAllBytes(file));
            }
            assertEquals(List.of("application/postscript", "image/png", "image/svg+xml", "image/x-emf"),
                    List.copyOf(written.keySet()));

            // PNG: the two activities, 100 wide, 200 apart, inside a margin of 10.
            assertEquals("\u0089PNG", new String(written.get("image/png"), 0, 4, StandardCharsets.ISO_8859_1));
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(written.get("image/png")));
            // With the margin added, the first activity spans x 10 to 110, so x 60 is inside it;
            // the second starts at 210, so x 260 is inside it; x 160 lies in the gap between them.
            // The row y 35 is 25 below the top margin.
            assertEquals(ACTIVITY, new Color(png.getRGB(10 + 50, 10 + 25)));
            assertEquals(ACTIVITY, new Color(png.getRGB(210 + 50, 10 + 25)));
            assertEquals(Color.WHITE, new Color(png.getRGB(10 + 150, 10 + 25)));

            // SVG: an XML document whose root is svg, filling two shapes with the activity colour.
            String svg = new String(written.get("image/svg+xml"), StandardCharsets.UTF_8);
            assertTrue(svg.contains("<svg"), svg);
            // In hex, c8 e4 ff are 200, 228 and 255, the components of ACTIVITY; exactly two
            // matches means one fill per activity.
            assertEquals(2, count(svg, "fill=\"#c8e4ff\""), svg);

            // EPS: a PostScript document conforming to EPSF, setting the activity colour twice.
            String eps = new String(written.get("application/postscript"), StandardCharsets.ISO_8859_1);
            assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"), eps.substring(0, 40));
            assertTrue(eps.contains("%%BoundingBox:"));
            // Each number is a component of ACTIVITY divided by 255: 200/255 = .784314, 228/255 =
            // .894118, 255/255 = 1.
            assertEquals(2, count(eps, ".784314 .894118 1.00000 RG"), eps);

            // EMF: an enhanced metafile header record, " EMF" signature at 40, and two brushes of
            // the activity colour (a LOGBRUSH's colour is 0x00bbggrr).
            ByteBuffer emf = ByteBuffer.wrap(written.get("image/x-emf")).order(ByteOrder.LITTLE_ENDIAN);
            // In the EMF header record, offset 0 holds the record type and offset 48 holds the
            // file's total size in bytes, which must equal the whole buffer's capacity.
            assertEquals(1, emf.getInt(0));
            assertEquals(0x464D4520, emf.getInt(40));
            assertEquals(emf.capacity(), emf.getInt(48));
            // Every offset is scanned, overlapping matches included, and at least two occurrences
            // are required rather than exactly two.
            assertTrue(count(written.get("image/x-emf"), new byte[] {(byte) 200, (byte) 228, (byte) 255, 0}) >= 2);
        } finally {
            // Unregistered in the reverse order of registration, with the repository connection
            // closed last.
            rendererRegistration.unregister();
            storeRegistration.unregister();
            conn.close();
        }
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Tries part at every starting offset where it fits wholly, and the inner loop stops at the
     * first differing byte; it returns 0 when part is longer than bytes.
     */
    private static int count(byte[] bytes, byte[] part) {
        int n = 0;
        for (int i = 0; i + part.length <= bytes.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) {
                match = bytes[i + j] == part[j];
            }
            if (match) {
                n++;
            }
        }
        return n;
    }
}
