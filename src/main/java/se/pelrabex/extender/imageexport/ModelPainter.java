/*
 * Turns a model into drawing calls on any `Graphics2D`. The constructor does all the setup: it
 * gets a renderer from the registered renderer service and configures it with the model, its
 * layers, one language, the colour scheme and the decorators. It then fixes the image size once.
 * After that, `paint` can be called for every target that draws the same model. `unclosable` lets
 * stream-owning writers finish without closing the caller's stream.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * Paints a whole model, with all its layers, in one language, with the current repository's
 * colour scheme and the registered decorators, inside a margin: what every image exporter
 * draws, and the PDF printer on each page.
 */
public final class ModelPainter {

    /**
     * The margin around the model, in pixels.
     */
    static final int MARGIN = 10;
    /**
     * Configured once in the constructor and reused by every `paint` call.
     */
    private final ModelRenderer<Graphics2D> renderer;
    private final Dimension size;

    /**
     * @throws IOException if no renderer is installed
     */
    public ModelPainter(MTCompleteModel model, MTLanguage language) throws IOException {
        RendererService service = ExtensionFramework.getService(RendererService.class);
        if (service == null) {
            throw new IOException("No renderer installed");
        }
        renderer = service.createModelRenderer(Graphics2D.class);
        renderer.setModel(model);
        renderer.setLayers(model.getLayers());
        renderer.setLanguages(Collections.singleton(language));
        MTStore store = ExtensionFramework.getService(MTStore.class);
        // Without a store or an open repository the colour scheme is never set, so the renderer
        // keeps its own default.
        MTRepository repository = store == null ? null : store.getCurrentRepository();
        if (repository != null) {
            renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        // Every decorator registered now is used; decorators registered later are not picked up by
        // this painter.
        renderer.setDecorators(ExtensionFramework.getServices(ModelDecorator.class));
        Dimension dimension = renderer.getDimension();
        // An empty dimension still gives an image that is at least one pixel plus the margins. For
        // example, a model of 0 x 300 gives max(1,0)+20 = 21 by 300+20 = 320.
        size = new Dimension(Math.max(1, dimension.width) + 2 * MARGIN, Math.max(1, dimension.height) + 2 * MARGIN);
    }

    /**
     * @return the size of the image: the model and the margin around it
     */
    public Dimension getSize() {
        return size;
    }

    /**
     * Paints the model; the graphics' origin is the image's top left corner.
     */
    public void paint(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Shifts the origin so the model is drawn inside the margin.
        g.translate(MARGIN, MARGIN);
        renderer.render(g);
        // Undoes only the shift, so a caller drawing more on the same graphics, such as a printed
        // page, is back at its own origin. The rendering hints stay set.
        g.translate(-MARGIN, -MARGIN);
    }

    /**
     * Wraps the caller's stream so that a writer that closes its stream when done leaves the
     * caller's stream open; it is flushed instead.
     */
    static OutputStream unclosable(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // `FilterOutputStream` would otherwise pass an array on one byte at a time; this
                // writes the whole block to the wrapped stream at once.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // `FilterOutputStream.flush` flushes the wrapped stream, so data reaches it while
                // it stays open.
                flush();
            }
        };
    }
}
