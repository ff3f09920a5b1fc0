/*
 * Fallback ModelRenderer for Graphics2D that draws only the geometry of a model. It draws dashed
 * grey lines between the centres of each edge's end vertices, dashed grey rectangles for the
 * vertex bounds and a bold dark red notice text. The setters store the model, layers, clip,
 * background and attributes for later calls, and languages, colour scheme and decorators are
 * ignored. render paints the whole stored model at its own coordinates, while headlessRender
 * paints a given list of objects shifted into the insets. Both share paint, paintNotice and the
 * extent helper.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The model renderer the shell uses while no renderer service is registered: it outlines each
 * vertex's bounds, joins the ends of each edge with a line and writes a notice that the renderer
 * is missing, so a page can still be opened and its objects found.
 */
public class MissingRendererModelRenderer implements ModelRenderer<Graphics2D> {

    /**
     * Colour of every edge line and vertex outline, whatever colour scheme is set.
     */
    private static final Color OUTLINE = Color.GRAY;
    private static final int NOTICE_MARGIN = 10;

    /**
     * The text is looked up once in the constructor; a bundle without the key makes the
     * constructor throw MissingResourceException.
     */
    private final String notice;
    private MTCompleteModel model;
    private Shape clip;
    private Color background;
    /**
     * Null means no layer filter, and paint then outlines the vertices of every layer.
     */
    private List<MTCompleteLayer> layers;
    /**
     * Attributes are only stored and returned; no drawing code here reads them.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    public MissingRendererModelRenderer(ResourceBundle langBundle) {
        this.notice = langBundle.getString("MissingRendererModelRenderer.notice");
    }

    @Override
    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    @Override
    public void setLayers(Collection<? extends MTCompleteLayer> layers) {
        // The collection is copied, so later changes to the caller's collection do not change
        // which layers are shown.
        this.layers = layers == null ? null : new ArrayList<MTCompleteLayer>(layers);
    }

    @Override
    public void setLanguages(Collection<? extends MTLanguage> languages) {
        // No texts of the model are painted.
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
        // The outlines are always grey.
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
        // Decorations need a real renderer.
    }

    @Override
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    @Override
    public Shape getClip() {
        return clip;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The extent of the vertices, from the origin; nothing without a model.
     */
    @Override
    public Dimension getDimension() {
        if (model == null) {
            return new Dimension(0, 0);
        }
        Rectangle extent = extent(model.getVertices());
        // Width and height run from the origin to the far edge of the extent. For example,
        // vertices spanning x 10 to 60 and y 20 to 70 give a dimension of 60 by 70, not 50 by 50.
        return extent == null ? new Dimension(0, 0) : new Dimension(extent.x + extent.width, extent.y + extent.height);
    }

    @Override
    public void render(Graphics2D target) {
        if (model == null) {
            return;
        }
        Rectangle extent = extent(model.getVertices());
        // The background is filled only when a colour is set. The clip is filled if there is one;
        // otherwise the area from the origin to the vertex extent is filled, and nothing is filled
        // when no vertex has bounds.
        if (background != null) {
            target.setColor(background);
            if (clip != null) {
                target.fill(clip);
            } else if (extent != null) {
                target.fillRect(0, 0, extent.x + extent.width, extent.y + extent.height);
            }
        }
        paint(target, model.getVertices(), model.getEdges());
        paintNotice(target, NOTICE_MARGIN, NOTICE_MARGIN);
    }

    @Override
    public void headlessRender(Graphics2D target, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges,
            Insets insets) {
        Rectangle extent = extent(vertices);
        Graphics2D g = (Graphics2D) target.create();
        try {
            // The objects are moved so their extent starts inside the margins, as a real
            // renderer does.
            if (extent != null) {
                // For example, an extent starting at x 100 with a left inset of 5 translates by
                // -95, so the leftmost vertex lands at x 5.
                g.translate(insets.left - extent.x, insets.top - extent.y);
            }
            paint(g, vertices, edges == null ? Collections.<MTCompleteEdge>emptyList() : edges);
        } finally {
            g.dispose();
        }
        paintNotice(target, insets.left, insets.top);
    }

    private void paint(Graphics2D target, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        Graphics2D g = (Graphics2D) target.create();
        try {
            g.setColor(OUTLINE);
            // The stroke is one pixel wide and dashed: four pixels drawn, then four skipped.
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                    new float[]{4f, 4f}, 0f));
            // Edges are drawn first, so the vertex outlines lie over the line ends. Edges skip the
            // layer and clip tests and are drawn only when both end vertices are present.
            for (MTCompleteEdge edge : edges) {
                if (edge.getFrom() != null && edge.getTo() != null) {
                    Rectangle from = edge.getFrom().getBounds();
                    Rectangle to = edge.getTo().getBounds();
                    g.drawLine((int) from.getCenterX(), (int) from.getCenterY(),
                            (int) to.getCenterX(), (int) to.getCenterY());
                }
            }
            for (MTCompleteVertex vertex : vertices) {
                Rectangle bounds = vertex.getBounds();
                // Only the vertices of the layers shown are outlined; without layers set, all are.
                boolean shown = layers == null || vertex.getLayer() == null || layers.contains(vertex.getLayer());
                // The clip test uses the whole bounds, so a vertex only partly inside the clip is
                // still outlined.
                if (shown && (clip == null || clip.intersects(bounds))) {
                    g.draw(bounds);
                }
            }
        } finally {
            g.dispose();
        }
    }

    private void paintNotice(Graphics2D target, int x, int y) {
        Graphics2D g = (Graphics2D) target.create();
        try {
            g.setColor(Color.RED.darker());
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            // drawString takes the baseline, so the ascent is added to put the top of the text at
            // y.
            g.drawString(notice, x, y + g.getFontMetrics().getAscent());
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the union of all non-null vertex bounds, or null when the list is empty or no vertex
     * has bounds. Callers treat null as nothing to size, fill or shift. The loop runs over a copy
     * of the list taken on entry.
     */
    private static Rectangle extent(List<MTCompleteVertex> vertices) {
        Rectangle extent = null;
        for (MTCompleteVertex vertex : new ArrayList<>(vertices)) {
            Rectangle bounds = vertex.getBounds();
            if (bounds != null) {
                extent = extent == null ? new Rectangle(bounds) : extent.union(bounds);
            }
        }
        return extent;
    }
}
