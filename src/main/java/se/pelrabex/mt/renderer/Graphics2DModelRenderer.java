/*
 * Paints a model's vertices, edges and decorator marks onto a Graphics2D, from the model, layers,
 * language, colour scheme, decorators, clip, background and attributes that the setters store.
 * render keeps the vertices of the shown layers and the edges whose two ends are both shown, then
 * paints on a child copy of the target that carries the text rendering hints. headlessRender
 * paints the lists it is given, with no layer filtering. When a clip is set, it both culls objects
 * that lie outside it and is the area the background fills. Each edge's crossing marks are worked
 * out against the visible edges before it in the list, so the order of the edges changes how they
 * look.
 */
package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.Drawable.TextHorizontalAlign;
import se.pelrabex.extensions.drawable.Drawable.TextVerticalAlign;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Paints a model on a Graphics2D: the vertices of the layers shown, in their z-order, through
 * their drawables (with the colour scheme's or their own colours and borders) and their labels;
 * then the visible edges between them along their routers' paths, with the end marks the drawable
 * factories make for their types (a plain arrow where none does) and their labels; then the marks
 * of the decorators. Selection and the view's other marks are the view's.
 * <p>
 * Rendering settings: "use.shadows" (Boolean, the drawables' shadows), "use.layer.opacity"
 * (Boolean, the layers' opacity), "use.owning.symbol.rendering" (Boolean, vertices of symbols
 * another model owns drawn faded), "text.rendering.hint" (a Map of rendering hints); each is off
 * when not set.
 */
public class Graphics2DModelRenderer implements ModelRenderer<Graphics2D> {

    /**
     * Keys into the attributes map: on() counts a setting as set only when its value is
     * Boolean.TRUE, and prepare reads the text hint map.
     */
    static final String USE_LAYER_OPACITY = "use.layer.opacity";
    static final String USE_OWNING_SYMBOL_RENDERING = "use.owning.symbol.rendering";
    static final String TEXT_RENDERING_HINT = "text.rendering.hint";
    /**
     * The opacity of a vertex whose symbol another model owns.
     */
    private static final float NOT_OWNED_ALPHA = 0.4f;
    /**
     * How far around an object its shadow, border and end marks may paint, for culling.
     */
    private static final int MARGIN = 20;
    /**
     * How far beyond its bounds a vertex paints: half a border line and its shadow.
     */
    private static final int OUTSIDE = 4;
    /**
     * The font for edge labels when an edge has none of its own; it still goes through
     * Graphics2DDrawableRenderer.font before use.
     */
    private static final Font EDGE_LABEL_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);

    private final Graphics2DDrawableRenderer drawableRenderer;
    private final Supplier<List<DrawableFactory>> drawableFactories;
    /**
     * Every drawableRenderer.render call receives this same map, so the settings reach the
     * drawable painting as well.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private MTCompleteModel model;
    /**
     * Null means that no layer filtering is done and every vertex is shown.
     */
    private Collection<? extends MTCompleteLayer> layers;
    private MTLanguage language;
    private MTColorScheme colorScheme;
    /**
     * Never null, so paint can loop over the decorators without a check.
     */
    private List<ModelDecorator> decorators = Collections.emptyList();
    /**
     * Null means that everything is painted and the background runs from the origin to
     * getDimension.
     */
    private Shape clip;
    /**
     * Null means that no background is filled.
     */
    private Color backgroundColor;

    /**
     * @param drawableRenderer paints the drawables of the vertices, edge ends and decorations
     * @param drawableFactories gives the drawable factories there are now
     */
    public Graphics2DModelRenderer(Graphics2DDrawableRenderer drawableRenderer,
            Supplier<List<DrawableFactory>> drawableFactories) {
        this.drawableRenderer = drawableRenderer;
        this.drawableFactories = drawableFactories;
    }

    @Override
    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    @Override
    public void setLayers(Collection<? extends MTCompleteLayer> layers) {
        // The list is copied, so later changes to the caller's collection don't alter which layers
        // are shown; null turns the filtering off.
        this.layers = layers == null ? null : new ArrayList<>(layers);
    }

    /**
     * The texts are painted in the first language given.
     */
    @Override
    public void setLanguages(Collection<? extends MTLanguage> languages) {
        // With no language, titles and label bounds come from the getters that take no language.
        language = languages == null || languages.isEmpty() ? null : languages.iterator().next();
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
        // Null becomes an empty list, and a given list is copied.
        this.decorators = decorators == null ? Collections.<ModelDecorator>emptyList() : new ArrayList<>(decorators);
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
        this.backgroundColor = color;
    }

    @Override
    public void setAttribute(String name, Object value) {
        // A null value is stored as given, and on() then reads it as off.
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The far corner of the vertices, their labels, the edges' paths and their labels, from the
     * origin, with room for the border lines and shadows beyond it; nothing without a model.
     */
    @Override
    public Dimension getDimension() {
        if (model == null) {
            return new Dimension(0, 0);
        }
        // Counts the shown vertices and every visible edge of the model.
        Rectangle extent = extent(shownVertices(model.getVertices()), model.getEdges());
        // Example: an extent of (10, 20, 100, 50) gives a Dimension of (114, 74); a size that
        // would be negative is clamped to zero.
        return extent == null ? new Dimension(0, 0)
                : new Dimension(Math.max(0, extent.x + extent.width + OUTSIDE),
                        Math.max(0, extent.y + extent.height + OUTSIDE));
    }

    @Override
    public void render(Graphics2D target) {
        if (model == null) {
            return;
        }
        List<MTCompleteVertex> vertices = shownVertices(model.getVertices());
        // An edge is shown where both its ends are.
        Set<String> shown = new HashSet<>();
        for (MTCompleteVertex vertex : vertices) {
            shown.add(vertex.getUUID());
        }
        List<MTCompleteEdge> edges = new ArrayList<>();
        // Edges that lack an end are never painted.
        for (MTCompleteEdge edge : model.getEdges()) {
            if (edge.getFrom() != null && edge.getTo() != null && shown.contains(edge.getFrom().getUUID())
                    && shown.contains(edge.getTo().getUUID())) {
                edges.add(edge);
            }
        }
        // Painting happens on a child copy, so the hints, colour and composite set here never
        // reach the caller's Graphics2D; the finally block disposes of it.
        Graphics2D g = prepare(target);
        try {
            if (backgroundColor != null) {
                g.setColor(backgroundColor);
                // With a clip, only the clip area is filled; without one, getDimension works the
                // extent out again and the fill runs from the origin.
                if (clip != null) {
                    g.fill(clip);
                } else {
                    Dimension size = getDimension();
                    g.fillRect(0, 0, size.width, size.height);
                }
            }
            paint(g, vertices, edges);
        } finally {
            g.dispose();
        }
    }

    /**
     * Paints the objects where they are in the model, whatever layers are shown, on the
     * background colour (where set) over their extent and the margins around it.
     */
    @Override
    public void headlessRender(Graphics2D target, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges,
            Insets insets) {
        // Null lists count as empty.
        List<MTCompleteVertex> vertexList = vertices == null ? Collections.<MTCompleteVertex>emptyList() : vertices;
        List<MTCompleteEdge> edgeList = edges == null ? Collections.<MTCompleteEdge>emptyList() : edges;
        Graphics2D g = prepare(target);
        try {
            // The extent takes the given vertices and only the visible edges among the given ones.
            Rectangle extent = extent(vertexList, edgeList);
            if (backgroundColor != null && extent != null) {
                // Example: an extent of (50, 40, 100, 60) with insets of top 5, left 10, bottom 5,
                // right 10 fills (40, 35, 120, 70).
                Insets margins = insets == null ? new Insets(0, 0, 0, 0) : insets;
                g.setColor(backgroundColor);
                g.fillRect(extent.x - margins.left, extent.y - margins.top,
                        extent.width + margins.left + margins.right, extent.height + margins.top + margins.bottom);
            }
            // Objects are still culled against the clip when one is set.
            paint(g, vertexList, edgeList);
        } finally {
            g.dispose();
        }
    }

    /**
     * Copies the target and applies each entry of the hint map whose key is a RenderingHints.Key;
     * other keys are skipped, and a value that is not a Map is ignored.
     */
    private Graphics2D prepare(Graphics2D target) {
        Graphics2D g = (Graphics2D) target.create();
        Object hints = attributes.get(TEXT_RENDERING_HINT);
        if (hints instanceof Map) {
            for (Map.Entry<?, ?> hint : ((Map<?, ?>) hints).entrySet()) {
                if (hint.getKey() instanceof RenderingHints.Key) {
                    g.setRenderingHint((RenderingHints.Key) hint.getKey(), hint.getValue());
                }
            }
        }
        return g;
    }

    private void paint(Graphics2D g, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        List<MTCompleteVertex> ordered = new ArrayList<>(vertices);
        // Vertices are painted in ascending z-order, so a higher z-order paints on top; List.sort
        // is stable, so vertices with equal z-order keep their list order.
        ordered.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder));
        for (MTCompleteVertex vertex : ordered) {
            if (visible(vertexArea(vertex))) {
                paintVertex(g, vertex);
            }
        }
        // The cache lasts for one paint call, so the factories are asked about each edge type at
        // most once per paint.
        Map<String, Drawable> endMarks = new HashMap<>();
        // Holds the visible edges in painting order, culled ones included; later edges take their
        // crossing marks from it, and the decorators loop over it.
        List<MTCompleteEdge> painted = new ArrayList<>();
        for (MTCompleteEdge edge : edges) {
            if (edge.isVisible()) {
                if (visible(edgeArea(edge))) {
                    paintEdge(g, edge, painted, endMarks);
                }
                // The edge is added only after it is painted, so it is never in its own list of
                // edges below; its crossings with itself are found separately.
                painted.add(edge);
            }
        }
        // Decorators paint after every vertex and edge, each one over the whole set, so a later
        // decorator paints over an earlier one.
        for (ModelDecorator decorator : decorators) {
            for (MTCompleteVertex vertex : ordered) {
                Drawable drawable = decorator.getDrawable(vertex);
                if (drawable != null && visible(vertexArea(vertex))) {
                    // Decorator drawables get the vertex bounds but no vertex, colour transformer,
                    // border colour or stroke.
                    drawableRenderer.render(g, null, drawable, vertex.getBounds(), language, null, null, null,
                            attributes);
                }
            }
            for (MTCompleteEdge edge : painted) {
                Drawable drawable = decorator.getDrawable(edge);
                // An edge with no control points gets no decoration, because pathBounds returns
                // null for it.
                Rectangle pathBounds = pathBounds(edge);
                if (drawable != null && pathBounds != null && visible(edgeArea(edge))) {
                    drawableRenderer.render(g, null, drawable, pathBounds, language, null, null, null, attributes);
                }
            }
        }
    }

    private void paintVertex(Graphics2D g, MTCompleteVertex vertex) {
        Drawable drawable = vertex.getDrawable();
        Rectangle bounds = vertex.getBounds();
        // A vertex without bounds is skipped completely, its label included.
        if (bounds == null) {
            return;
        }
        // The child copy keeps this vertex's fade composite away from the vertices painted after
        // it.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            float alpha = 1f;
            if (on(USE_LAYER_OPACITY) && vertex.getLayer() != null) {
                // The layer opacity is clamped to the range 0 to 1 and multiplied with the symbol
                // fade; for example, 0.5 on a vertex whose symbol it does not own gives 0.5 × 0.4
                // = 0.2.
                alpha *= Math.max(0f, Math.min(1f, vertex.getLayer().getOpacity()));
            }
            if (on(USE_OWNING_SYMBOL_RENDERING) && !ownsSymbol(vertex)) {
                alpha *= NOT_OWNED_ALPHA;
            }
            // The composite is replaced only when the vertex is actually faded.
            if (alpha < 1f) {
                g2.setComposite(Graphics2DDrawableRenderer.fade(g2.getComposite(), alpha));
            }
            SymbolVariant variant = vertex.getVariant();
            MTColorTransformer transformer = vertex.getColorTransformer();
            Color borderColor = vertex.getBorderColor();
            Stroke borderStroke = vertex.getBorderStroke();
            // The vertex's own transformer, border colour and stroke take precedence; the scheme
            // fills in only the ones that are null, and only when the vertex has a variant.
            // Otherwise the nulls are passed on.
            if (colorScheme != null && variant != null) {
                transformer = transformer != null ? transformer : colorScheme.getTransformer(variant);
                borderColor = borderColor != null ? borderColor : colorScheme.getBorderColor(variant);
                borderStroke = borderStroke != null ? borderStroke : colorScheme.getBorderStroke(variant);
            }
            drawableRenderer.render(g2, vertex, drawable, bounds, language, transformer, borderColor, borderStroke,
                    attributes);
            // A label that is not centred is written in its own bounds.
            Rectangle labelBounds = language == null ? vertex.getLabelBounds() : vertex.getLabelBounds(language);
            String title = Graphics2DDrawableRenderer.title(vertex, language);
            // The label is painted after the drawable, so it sits on top of it, and it uses the
            // same faded composite.
            if (!vertex.isCenterLabel() && vertex.isShowLabel() && title != null && labelBounds != null
                    && !labelBounds.isEmpty()) {
                TextPainter.paint(g2, title, vertex.getLabelFont(), labelColor(vertex.getLabelColor()), labelBounds,
                        Drawable.TextDirection.HORIZONTAL, TextHorizontalAlign.CENTER, TextVerticalAlign.MIDDLE);
            }
        } finally {
            g2.dispose();
        }
    }

    private void paintEdge(Graphics2D g, MTCompleteEdge edge, List<MTCompleteEdge> below,
            Map<String, Drawable> endMarks) {
        // A copy of the control points, or an empty list when the edge has no path.
        List<Point> points = points(edge);
        // With fewer than two points there is no line, no end mark and no label.
        if (points.size() < 2) {
            return;
        }
        EdgeType type = edge.getType();
        Stroke stroke = edge.getStroke();
        Color color = edge.getStrokeColor();
        // Same precedence as for vertices: the edge's own values first, then the scheme's values
        // for the type, then a one-pixel black line.
        if (colorScheme != null && type != null) {
            stroke = stroke != null ? stroke : colorScheme.getStroke(type);
            color = color != null ? color : colorScheme.getStrokeColor(type);
        }
        stroke = stroke != null ? stroke : new BasicStroke(1f);
        color = color != null ? color : Color.BLACK;

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(color);
            g2.setStroke(stroke);
            // below holds only the visible edges painted earlier, so only this edge carries the
            // marks where the two cross.
            g2.draw(edgeShape(edge, points, below));
            // Hiding the arrows leaves out only the end mark; the label is still written.
            if (!edge.isHideArrows()) {
                paintEndMark(g2, edge, points, color, stroke, endMarks);
            }
            paintEdgeLabel(g2, edge, points);
        } finally {
            g2.dispose();
        }
    }

    /**
     * @return the path the edge's router lays through its points, with marks where it crosses the
     *         edges painted before it that the same router laid; a polyline where it has no router
     */
    private static Shape edgeShape(MTCompleteEdge edge, List<Point> points, List<MTCompleteEdge> below) {
        EdgeRouter router = edge.getEdgeRouter();
        if (router != null) {
            List<IntersectionPoint> intersections = new ArrayList<>();
            for (MTCompleteEdge other : below) {
                // Only earlier edges whose path uses an equal router add crossings.
                if (other.getPath() != null && other.getPath().hasEqualRouter(router)) {
                    addIntersections(points, other.getPath().getControlPoints(), intersections);
                }
            }
            // Comparing the path with itself records its self-crossings; addIntersections flags
            // them because the two lists are equal.
            addIntersections(points, points, intersections);
            // The router receives a copy of the points.
            Shape shape = router.createShape(new ArrayList<>(points), intersections);
            // When the router yields no shape, the code falls back to the plain polyline.
            if (shape != null) {
                return shape;
            }
        }
        Path2D.Double path = new Path2D.Double();
        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        return path;
    }

    /**
     * Records where a vertical segment of one path strictly crosses a horizontal one of the other,
     * as the modeling view's edge prototype does: the index is the other path's segment and the
     * orientation 0 where that segment is vertical, 1 where it is horizontal.
     */
    private static void addIntersections(List<Point> path, List<Point> otherPath,
            List<IntersectionPoint> intersections) {
        if (otherPath == null) {
            return;
        }
        // Two lists with equal points count as the same path, so a different edge laid over
        // exactly the same points is also flagged as self.
        boolean self = path.equals(otherPath);
        for (int i = 0; i < otherPath.size() - 1; i++) {
            Point p1 = otherPath.get(i);
            Point p2 = otherPath.get(i + 1);
            // Equal x makes a segment count as vertical, and that includes a zero-length segment.
            boolean otherVertical = p1.x == p2.x;
            for (int j = 0; j < path.size() - 1; j++) {
                Point q1 = path.get(j);
                Point q2 = path.get(j + 1);
                boolean vertical = q1.x == q2.x;
                // Parallel segments can never be recorded as a crossing.
                if (vertical == otherVertical) {
                    continue;
                }
                Point v1 = otherVertical ? p1 : q1;
                Point v2 = otherVertical ? p2 : q2;
                Point h1 = otherVertical ? q1 : p1;
                Point h2 = otherVertical ? q2 : p2;
                if (h1.y != h2.y) {
                    // Only horizontal segments are crossed with a mark.
                    continue;
                }
                int x = v1.x;
                int y = h1.y;
                // The inequalities are strict, so touching ends and T-junctions are not marked.
                // Example: the vertical (5,0)-(5,10) against the horizontal (0,4)-(10,4) records
                // (5,4), but against (5,4)-(10,4) it records nothing.
                if (Math.min(v1.y, v2.y) < y && y < Math.max(v1.y, v2.y)
                        && Math.min(h1.x, h2.x) < x && x < Math.max(h1.x, h2.x)) {
                    IntersectionPoint point = new IntersectionPoint(new Point(x, y), self, i, otherVertical ? 0 : 1);
                    // Duplicates, as judged by IntersectionPoint's equals, are kept only once; the
                    // self-comparison would otherwise find each crossing twice.
                    if (!intersections.contains(point)) {
                        intersections.add(point);
                    }
                }
            }
        }
    }

    /**
     * Paints the end mark at the edge's last point, turned along its last segment: the drawable a
     * factory makes for the edge's type, laid out pointing right with its tip at the point, or a
     * plain filled arrow where no factory draws the type.
     */
    private void paintEndMark(Graphics2D g, MTCompleteEdge edge, List<Point> points, Color color, Stroke stroke,
            Map<String, Drawable> endMarks) {
        Point end = points.get(points.size() - 1);
        Point before = null;
        // Walks back past points that equal the end, so repeated end points don't give a zero
        // direction. Example: for (0,0), (10,0), (10,0) it picks (0,0), which gives an angle of 0.
        for (int i = points.size() - 2; i >= 0 && before == null; i--) {
            if (!points.get(i).equals(end)) {
                before = points.get(i);
            }
        }
        // When every point equals the end there is no direction, so no mark is drawn.
        if (before == null) {
            return;
        }
        float width = Graphics2DDrawableRenderer.solid(stroke).getLineWidth();
        // Marks grow with the line: a width of 1 gives 12 and a width of 2.5 gives 15.
        int size = Math.round(10 + 2 * width);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // Translating and then rotating sets up a frame whose +x axis runs along the last
            // segment with the end at the origin, so the mark is laid out pointing right.
            g2.translate(end.x, end.y);
            g2.rotate(Math.atan2(end.y - before.y, end.x - before.x));
            Drawable mark = endMark(edge.getType(), endMarks);
            if (mark != null) {
                // The box ends at the tip and is centred on the line; for size 12 it is (-12, -6,
                // 12, 12). For an odd size, the integer division puts it half a pixel off centre.
                drawableRenderer.render(g2, null, mark, new Rectangle(-size, -size / 2, size, size), language, null,
                        color, Graphics2DDrawableRenderer.solid(stroke), attributes);
            } else {
                // The fallback is a triangle with its tip at the end point and its base a size
                // back, filled in the edge colour.
                Path2D.Double arrow = new Path2D.Double();
                arrow.moveTo(0, 0);
                arrow.lineTo(-size, -size / 2.0);
                arrow.lineTo(-size, size / 2.0);
                arrow.closePath();
                g2.setColor(color);
                g2.fill(arrow);
            }
        } finally {
            g2.dispose();
        }
    }

    private Drawable endMark(EdgeType type, Map<String, Drawable> endMarks) {
        // Without a type no factory is asked, so the plain arrow is drawn.
        if (type == null) {
            return null;
        }
        String key = type.getID();
        // containsKey lets a cached null count as a hit too, so a type that no factory supports is
        // looked up only once.
        if (endMarks.containsKey(key)) {
            return endMarks.get(key);
        }
        Drawable mark = null;
        // The first factory in the supplier's list that supports the type wins; the supplier is
        // asked again on each cache miss.
        for (DrawableFactory factory : drawableFactories.get()) {
            if (factory.supportsEdgeType(type)) {
                mark = factory.createDrawable(type);
                break;
            }
        }
        endMarks.put(key, mark);
        return mark;
    }

    /**
     * Writes the edge's title in its label bounds (or about the middle of its path where it has
     * none), along the segment under it where the label runs along the line.
     */
    private void paintEdgeLabel(Graphics2D g, MTCompleteEdge edge, List<Point> points) {
        String title = language == null ? edge.getTitle() : edge.getTitle(language);
        // Titles that are blank after trimming are not written.
        if (title == null || title.trim().isEmpty()) {
            return;
        }
        Font font = Graphics2DDrawableRenderer.font(edge.getLabelFont() != null ? edge.getLabelFont()
                : EDGE_LABEL_FONT);
        Color color = labelColor(edge.getLabelColor());
        Rectangle bounds = language == null ? edge.getLabelBounds() : edge.getLabelBounds(language);
        // Fallback bounds are centred on the midpoint and sit just above it. Example: a midpoint
        // of (100, 50), a width of 40 and a height of 14 give (80, 36, 40, 14).
        if (bounds == null || bounds.isEmpty()) {
            Point middle = middle(points);
            FontMetrics fm = g.getFontMetrics(font);
            int width = fm.stringWidth(title);
            bounds = new Rectangle(middle.x - width / 2, middle.y - fm.getHeight(), width, fm.getHeight());
        }
        if (!edge.isLabelAlongLine()) {
            TextPainter.paint(g, title, font, color, bounds, Drawable.TextDirection.HORIZONTAL,
                    TextHorizontalAlign.CENTER, TextVerticalAlign.MIDDLE);
            return;
        }
        // The centre is truncated to whole pixels.
        Point center = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
        Point[] segment = nearestSegment(points, center);
        double angle = Math.atan2(segment[1].y - segment[0].y, segment[1].x - segment[0].x);
        // Kept readable: never upside down.
        if (angle > Math.PI / 2) {
            angle -= Math.PI;
        } else if (angle <= -Math.PI / 2) {
            angle += Math.PI;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setFont(font);
            g2.setColor(color);
            FontMetrics fm = g2.getFontMetrics();
            g2.translate(center.x, center.y);
            g2.rotate(angle);
            // The text is centred on the label's centre, with its baseline one descent plus one
            // pixel above, so it runs just above the line.
            g2.drawString(title, -fm.stringWidth(title) / 2f, -fm.getDescent() - 1f);
        } finally {
            g2.dispose();
        }
    }

    private static Color labelColor(Color color) {
        return color != null ? color : Color.BLACK;
    }

    private static Point[] nearestSegment(List<Point> points, Point p) {
        // Starts from the first segment even when it has zero length; the loop skips zero-length
        // segments, and on a tie the first one found is kept.
        Point[] best = {points.get(0), points.get(1)};
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < points.size() - 1; i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            double d = Line2D.ptSegDist(a.x, a.y, b.x, b.y, p.x, p.y);
            if (d < distance && !a.equals(b)) {
                distance = d;
                best = new Point[] {a, b};
            }
        }
        return best;
    }

    /**
     * @return the point halfway along the path
     */
    private static Point middle(List<Point> points) {
        double length = 0;
        for (int i = 0; i < points.size() - 1; i++) {
            length += points.get(i).distance(points.get(i + 1));
        }
        double left = length / 2;
        for (int i = 0; i < points.size() - 1; i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            double d = a.distance(b);
            // Example: for (0,0), (10,0), (10,10) the length is 20 and half of it is 10; the first
            // segment has d = 10, so the result is (10, 0). Zero-length segments are stepped over.
            if (d >= left && d > 0) {
                return new Point((int) Math.round(a.x + (b.x - a.x) * left / d),
                        (int) Math.round(a.y + (b.y - a.y) * left / d));
            }
            left -= d;
        }
        // Reached only when every segment has zero length, or when there is a single point.
        return points.get(0);
    }

    private static List<Point> points(MTCompleteEdge edge) {
        if (edge.getPath() == null || edge.getPath().getControlPoints() == null) {
            return Collections.emptyList();
        }
        // The copy keeps changes to the list from reaching the edge's path.
        return new ArrayList<>(edge.getPath().getControlPoints());
    }

    private static Rectangle pathBounds(MTCompleteEdge edge) {
        List<Point> points = points(edge);
        if (points.isEmpty()) {
            return null;
        }
        // Starts as an empty rectangle at the first point, and add grows it. Example: (10,10) and
        // (30,5) give (10, 5, 20, 5); a straight vertical path has zero width.
        Rectangle bounds = new Rectangle(points.get(0));
        for (Point p : points) {
            bounds.add(p);
        }
        return bounds;
    }

    private boolean on(String attribute) {
        return Boolean.TRUE.equals(attributes.get(attribute));
    }

    /**
     * @return whether the vertex's symbol is owned by no model or by the vertex's own
     */
    private static boolean ownsSymbol(MTCompleteVertex vertex) {
        // A missing symbol, owner, model or owner UUID all count as owned, so only a known,
        // different owner fades the vertex.
        MTModelHeader owner = vertex.getSymbol() == null ? null : vertex.getSymbol().getOwnerModel();
        MTCompleteModel model = vertex.getModel();
        return owner == null || model == null || owner.getUUID() == null || owner.getUUID().equals(model.getUUID());
    }

    /**
     * @return the vertices of the layers shown; all of them while no layers are set
     */
    private List<MTCompleteVertex> shownVertices(List<MTCompleteVertex> vertices) {
        // Works on a copy, so the model's own list is left untouched.
        List<MTCompleteVertex> result = new ArrayList<>(vertices);
        if (layers == null) {
            return result;
        }
        // Collects the layer type UUIDs of the shown layers.
        Set<String> shownTypes = new HashSet<>();
        for (MTCompleteLayer layer : layers) {
            if (layer != null && layer.getLayerType() != null) {
                shownTypes.add(layer.getLayerType().getUUID());
            }
        }
        // A vertex is kept when it has no layer, when its layer is one of the shown ones, or when
        // its layer's type is a shown type, so vertices of other layers that share a shown type
        // stay.
        result.removeIf(vertex -> {
            MTCompleteLayer layer = vertex.getLayer();
            if (layer == null || layers.contains(layer)) {
                return false;
            }
            return layer.getLayerType() == null || !shownTypes.contains(layer.getLayerType().getUUID());
        });
        return result;
    }

    private boolean visible(Rectangle area) {
        // Without a clip or an area, nothing is culled.
        if (clip == null || area == null) {
            return true;
        }
        Rectangle grown = new Rectangle(area);
        // The margin grows each side by 20, so an object up to 20 pixels outside the clip is still
        // painted for its shadow, border or end mark.
        grown.grow(MARGIN, MARGIN);
        return clip.intersects(grown);
    }

    private Rectangle vertexArea(MTCompleteVertex vertex) {
        Rectangle area = vertex.getBounds();
        if (area == null) {
            return null;
        }
        // A copy, so adding the label never changes the vertex's own bounds.
        area = new Rectangle(area);
        // The label is counted only on the same condition under which paintVertex writes it
        // separately.
        if (!vertex.isCenterLabel() && vertex.isShowLabel()) {
            Rectangle label = language == null ? vertex.getLabelBounds() : vertex.getLabelBounds(language);
            if (label != null && !label.isEmpty()) {
                area.add(label);
            }
        }
        return area;
    }

    private Rectangle edgeArea(MTCompleteEdge edge) {
        Rectangle area = pathBounds(edge);
        Rectangle label = language == null ? edge.getLabelBounds() : edge.getLabelBounds(language);
        if (label != null && !label.isEmpty()) {
            // An edge without path points takes the label's area alone.
            if (area == null) {
                area = new Rectangle(label);
            } else {
                area.add(label);
            }
        }
        return area;
    }

    /**
     * @return the bounds of the objects, their labels and paths, or null where there is nothing
     */
    private Rectangle extent(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        Rectangle extent = null;
        for (MTCompleteVertex vertex : vertices) {
            extent = union(extent, vertexArea(vertex));
        }
        for (MTCompleteEdge edge : edges) {
            // Invisible edges don't count; vertices are all counted.
            if (edge.isVisible()) {
                extent = union(extent, edgeArea(edge));
            }
        }
        return extent;
    }

    private static Rectangle union(Rectangle extent, Rectangle area) {
        if (area == null) {
            return extent;
        }
        // The first area is copied and union returns a new rectangle, so the objects' own bounds
        // are never changed.
        return extent == null ? new Rectangle(area) : extent.union(area);
    }
}
