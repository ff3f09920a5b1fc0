package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.emf.EMFGraphics2D;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

/**
 * This class contains methods for outputting images from the {@link ModelRenderer}. It needs references to the renderer, repository and language.
 */
public class ImageRendererUtil {

    private ModelRenderer<Graphics2D> renderer;
    private MTRepository repository;
    private MTLanguage language;
    private Insets insets;

    /**
     * Create the util with a renderer, a repository and a language.
     *
     * @param renderer the renderer to use
     * @param repository the repository providing the color scheme, may be null
     * @param language the lang to use
     */
    public ImageRendererUtil(ModelRenderer<Graphics2D> renderer, MTRepository repository, MTLanguage language) {
        this.renderer = renderer;
        this.repository = repository;
        this.language = language;
        this.insets = new Insets(10, 10, 10, 10);
    }

    public void setLanguage(MTLanguage lang) {
        language = lang;
    }

    /**
     * Sets the renderer for this renderer util.
     *
     * @param renderer the renderer to set.
     */
    public void setRenderer(ModelRenderer<Graphics2D> renderer) {
        this.renderer = renderer;
    }

    /**
     * Renders the given model to a PNG file.
     *
     * @param model the model to render
     * @param output the file to store the image in
     * @return the size of the model
     * @throws IOException if the image could not be written
     */
    public Dimension renderToFile(MTCompleteModel model, File output) throws IOException {
        // Unlike the other render methods, this one sets the model and layers on the renderer, and
        // they stay set after the call. The image size comes from the renderer's dimension.
        renderer.setModel(model);
        renderer.setLayers(model.getLayers());
        renderer.setLanguages(Collections.singleton(language));
        // Without a repository, the renderer keeps whatever color scheme it already had.
        if (repository != null) {
            renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        Dimension modelSize = renderer.getDimension();

        BufferedImage image = new BufferedImage(modelSize.width, modelSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        renderAll(g2);
        g2.dispose();
        ImageIO.write(image, "png", output);
        return modelSize;
    }

    /**
     * Renders the given vertices and edges to EMF format.
     *
     * @param vertices list of vertices to render
     * @param edges list of edges to render
     * @return the EMF data
     */
    public byte[] renderVerticesAndEdgesToEMF(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges, boolean useTransparency) {
        Rectangle bounds = getBoundingBox(vertices, edges);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        EMFGraphics2D vec = new EMFGraphics2D(output, new Dimension(bounds.width, bounds.height));
        // Gradients and alpha are replaced by the wrapper before they reach the EMF writer. Export
        // is started on the underlying writer.
        Graphics2D g2 = new StripGradientGraphics2D(vec);
        vec.startExport();

        // Moves the bounding box's top-left corner to the image origin.
        g2.translate(-bounds.x, -bounds.y);

        if (repository != null) {
            renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        renderer.setLanguages(Collections.singleton(language));
        headlessRenderAll(g2, vertices, edges);
        vec.endExport();
        try {
            output.close();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        // The bytes are taken only after endExport, once the EMF data has been written out in
        // full.
        return output.toByteArray();
    }

    /**
     * Renders a set of vertices and edges to an image.
     *
     * @param vertices vertices to render
     * @param edges edges to render
     * @param useTransparency TRUE if transparency in rendering should be allowed
     * @return image rendering of the selected vertices and edges.
     */
    public BufferedImage renderVerticesAndEdges(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges, boolean useTransparency) {
        Rectangle bounds = getBoundingBox(vertices, edges);
        BufferedImage result = new BufferedImage(bounds.width, bounds.height, useTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = result.createGraphics();
        g2.translate(-bounds.x, -bounds.y);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Opaque images have no alpha, so a white background is set on the renderer. It stays set
        // for later calls.
        if (!useTransparency) {
            renderer.setBackgroundColor(Color.WHITE);
        }

        if (repository != null) {
            renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        renderer.setLanguages(Collections.singleton(language));
        headlessRenderAll(g2, vertices, edges);
        g2.dispose();
        return result;
    }

    private void renderAll(Graphics2D g2) {
        // The clip is cleared so the whole model is drawn, then put back for other rendering.
        // headlessRenderAll does the same.
        Shape clip = renderer.getClip();
        renderer.setClip(null);
        renderer.render(g2);
        renderer.setClip(clip);
    }

    private void headlessRenderAll(Graphics2D g2, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        Shape clip = renderer.getClip();
        renderer.setClip(null);
        renderer.headlessRender(g2, vertices, edges, insets);
        renderer.setClip(clip);
    }

    /**
     * Returns the bounding box of the set of selected vertices and edges. Includes labels and adds the insets as margin.
     *
     * @param vertices vertices in selection
     * @param edges edges in selection
     * @return the bounding box of the edges and vertices.
     */
    private Rectangle getBoundingBox(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        // With nothing to render, the box is the minimum 20 by 20 area from getSize, placed at the
        // origin.
        if (vertices.isEmpty() && edges.isEmpty()) {
            return new Rectangle(new Point(0, 0), getSize(vertices, edges));
        }
        // Example: a vertex at (100,50) of size 40x30 whose label is at (95,85) with size 50x15
        // gives an offset of (95,50). After the 10 px insets the offset is (85,40), getSize
        // returns (145,100), and the box is (85,40,70,70).
        int offsetX = Integer.MAX_VALUE;
        int offsetY = Integer.MAX_VALUE;
        for (MTCompleteVertex v : vertices) {
            int x = v.getBounds().x;
            int y = v.getBounds().y;
            // Vertex labels are measured for the current language.
            int lx = v.getLabelBounds(language).x;
            int ly = v.getLabelBounds(language).y;

            if (x < offsetX) {
                offsetX = x;
            }
            if (y < offsetY) {
                offsetY = y;
            }
            if (lx < offsetX) {
                offsetX = lx;
            }
            if (ly < offsetY) {
                offsetY = ly;
            }
        }
        for (MTCompleteEdge e : edges) {
            // An edge without control points adds nothing to the offset, not even its label.
            // getSize still counts that label.
            if (e.getPath().getControlPoints().isEmpty()) {
                continue;
            }
            Point start = e.getPath().getControlPoints().get(0);
            if (start.getX() < offsetX) {
                offsetX = (int) start.getX();
            }
            if (start.getY() < offsetY) {
                offsetY = (int) start.getY();
            }
            Point end = e.getPath().getControlPoints().get(e.getPath().getControlPoints().size() - 1);
            if (end.getX() < offsetX) {
                offsetX = (int) end.getX();
            }
            if (end.getY() < offsetY) {
                offsetY = (int) end.getY();
            }

            for (Point p : e.getPath().getControlPoints()) {
                if ((int) p.getX() < offsetX) {
                    offsetX = (int) p.getX();
                }
                if ((int) p.getY() < offsetY) {
                    offsetY = (int) p.getY();
                }
            }

            if (e.getLabelBounds().x < offsetX) {
                offsetX = e.getLabelBounds().x;
            }
            if (e.getLabelBounds().y < offsetY) {
                offsetY = e.getLabelBounds().y;
            }
        }
        // The margin is subtracted before clamping. Content closer to the origin than the inset
        // therefore gets a smaller left or top margin instead of a negative origin.
        offsetX -= insets.left;
        offsetY -= insets.top;
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        Dimension dim = getSize(vertices, edges);
        // The width and height run from the clamped offset to the far corner plus the right and
        // bottom insets.
        int width = dim.width + insets.right - offsetX;
        int height = dim.height + insets.bottom - offsetY;
        return new Rectangle(offsetX, offsetY, width, height);
    }

    /**
     * Returns the size of the selection. Includes labels.
     *
     * @return the total size of the outputted image with current settings.
     */
    private Dimension getSize(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        // Returns the far corner measured from the origin, not a width. Starting at 20 makes the
        // result never smaller than 20 by 20.
        int maxX = 20;
        int maxY = 20;
        for (MTCompleteVertex vertex : vertices) {
            int x = vertex.getBounds().x;
            int y = vertex.getBounds().y;
            int width = vertex.getBounds().width;
            int height = vertex.getBounds().height;

            if (x + width > maxX) {
                maxX = x + width;
            }
            if (y + height > maxY) {
                maxY = y + height;
            }
            {
                int lx = vertex.getLabelBounds(language).x;
                int ly = vertex.getLabelBounds(language).y;
                int lw = vertex.getLabelBounds(language).width;
                int lh = vertex.getLabelBounds(language).height;
                if (lx + lw > maxX) {
                    maxX = lx + lw;
                }
                if (ly + lh > maxY) {
                    maxY = ly + lh;
                }
            }
        }
        for (MTCompleteEdge edge : edges) {
            if (!edge.getPath().getControlPoints().isEmpty()) {
                Point p = edge.getPath().getControlPoints().get(0);
                if (p.getX() > maxX) {
                    maxX = (int) p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = (int) p.getY();
                }
                p = edge.getPath().getControlPoints().get(edge.getPath().getControlPoints().size() - 1);
                if (p.getX() > maxX) {
                    maxX = (int) p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = (int) p.getY();
                }
                for (Point point : edge.getPath().getControlPoints()) {
                    if ((int) point.getX() > maxX) {
                        maxX = (int) point.getX();
                    }
                    if ((int) point.getY() > maxY) {
                        maxY = (int) point.getY();
                    }
                }
            }
            {
                int lx = edge.getLabelBounds().x;
                int ly = edge.getLabelBounds().y;
                int lw = edge.getLabelBounds().width;
                int lh = edge.getLabelBounds().height;
                if (lx + lw > maxX) {
                    maxX = lx + lw;
                }
                if (ly + lh > maxY) {
                    maxY = ly + lh;
                }
            }
        }
        return new Dimension(maxX, maxY);
    }

    /**
     * Replaces gradient paints with a solid fill of the average color of the gradient, drops alpha from non-transparent colors
     * and ignores composites.
     */
    private static class StripGradientGraphics2D extends UIGraphics2DProxy {

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // Every gradient becomes one solid color, averaged with integer division. For example,
            // stops (255,0,0) and (0,0,255) give (127,0,127). Gradient alpha is dropped.
            if (paint instanceof MultipleGradientPaint) {
                MultipleGradientPaint gradient = (MultipleGradientPaint) paint;

                Color[] colors = gradient.getColors();
                int r = 0;
                int g = 0;
                int b = 0;
                for (Color color : colors) {
                    r += color.getRed();
                    g += color.getGreen();
                    b += color.getBlue();
                }
                setColor(new Color(r / colors.length, g / colors.length, b / colors.length));
            } else {
                super.setPaint(paint);
            }
        }

        @Override
        public void setColor(Color aColor) {
            // Any color with some alpha becomes fully opaque. Alpha 0 passes through unchanged, so
            // fully transparent drawing stays invisible.
            if (aColor != null && aColor.getAlpha() != 0) {
                aColor = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
            }
            super.setColor(aColor);
        }

        /**
         * With composites ignored, transparency set through a composite has no effect on the EMF
         * output.
         */
        @Override
        public void setComposite(Composite comp) {
            // composites are ignored
        }

        /**
         * Derived graphics are wrapped again, so painting through them is stripped in the same
         * way.
         */
        @Override
        public Graphics create() {
            return new StripGradientGraphics2D((Graphics2D) this.instance.create());
        }

        @Override
        public Graphics create(int x, int y, int width, int height) {
            return new StripGradientGraphics2D((Graphics2D) this.instance.create(x, y, width, height));
        }
    }
}
