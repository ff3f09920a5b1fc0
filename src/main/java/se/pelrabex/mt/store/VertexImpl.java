/*
 * Holds a placed symbol of a loaded model: its geometry, per-language label bounds and appearance.
 * It is read from an MT_VERTEX row or created new with a random UUID. store writes the row in
 * COLUMNS order, together with the symbol's type and variant, the model's layer link and the label
 * bounds. save and queueRemove decide whether the whole model or just this row goes to the
 * database. The drawable is built lazily from the registered factories and cached until the symbol
 * or variant changes, and edges are found by scanning the model's edges.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex of a loaded model: a symbol placed on it, with place, size, label per language and
 * appearance. It is stored with the model, or alone by {@link #save()}.
 */
class VertexImpl implements MTCompleteVertex {

    /**
     * The values array in store lists its values in this same order, so the two must change
     * together.
     */
    static final String[] COLUMNS = {"UUID", "MODEL_ID", "SYMBOL_ID", "LAYER_TYPE_ID", "X", "Y", "W", "H", "Z_ORDER",
        "CENTER_LABEL", "SHOW_LABEL", "LABEL_COLOR", "LABEL_FONT", "BORDER_COLOR", "BORDER_STROKE", "COLOR_TRANSFORMER", "IMAGE_URL",
        "LOCKED_PROPORTIONS", "SIZE_RATIO", "FROZEN", "HOLDER", "BREAKDOWN_SYMBOL"};

    private final ModelImpl model;
    /**
     * Zero while the row is not stored; save then stores the whole model, and queueRemove resets
     * it to zero.
     */
    long id;
    String uuid;
    SymbolImpl symbol;
    Long layerTypeID;
    Rectangle bounds;
    int zOrder;
    boolean centerLabel;
    boolean showLabel = true;
    Color labelColor;
    Font labelFont;
    Color borderColor;
    BasicStroke borderStroke;
    String colorTransformer;
    String imageURL;
    boolean lockedProportions;
    /**
     * Width over height; for example, a new 100 by 50 vertex gets 2.0.
     */
    float sizeRatio;
    boolean frozen;
    boolean holder;
    boolean breakdownSymbol;
    /**
     * Label rectangles by language id, in the same coordinates as bounds; a language with no entry
     * uses the vertex bounds.
     */
    Map<Long, Rectangle> labelBounds = new HashMap<>();
    /**
     * Cached by getDrawable and cleared by setSymbol and setVariant.
     */
    private Drawable drawable;

    VertexImpl(ModelImpl model, SymbolImpl symbol, Rectangle bounds) {
        this.model = model;
        this.symbol = symbol;
        this.uuid = UUID.randomUUID().toString();
        // The caller's rectangle is copied so that later changes to it do not move the vertex.
        this.bounds = new Rectangle(bounds);
        // A zero height would divide by zero, so it gives a ratio of 1 instead.
        this.sizeRatio = bounds.height == 0 ? 1 : (float) bounds.width / bounds.height;
    }

    VertexImpl(ModelImpl model, ResultSet rs, Map<Long, SymbolImpl> symbols) throws SQLException {
        this.model = model;
        id = rs.getLong("ID");
        uuid = rs.getString("UUID");
        // Null when the symbol id is not among the model's loaded symbols.
        symbol = symbols.get(rs.getLong("SYMBOL_ID"));
        long layer = rs.getLong("LAYER_TYPE_ID");
        // getLong gives 0 for SQL NULL, so wasNull tells a vertex without a layer apart from one
        // with layer id 0.
        layerTypeID = rs.wasNull() ? null : layer;
        bounds = new Rectangle(rs.getInt("X"), rs.getInt("Y"), rs.getInt("W"), rs.getInt("H"));
        zOrder = rs.getInt("Z_ORDER");
        centerLabel = rs.getInt("CENTER_LABEL") != 0;
        showLabel = rs.getInt("SHOW_LABEL") != 0;
        labelColor = color(rs, "LABEL_COLOR");
        String font = rs.getString("LABEL_FONT");
        labelFont = font == null ? null : Font.decode(font);
        borderColor = color(rs, "BORDER_COLOR");
        borderStroke = FileColorScheme.parseStroke(rs.getString("BORDER_STROKE"));
        colorTransformer = rs.getString("COLOR_TRANSFORMER");
        imageURL = rs.getString("IMAGE_URL");
        lockedProportions = rs.getInt("LOCKED_PROPORTIONS") != 0;
        sizeRatio = rs.getFloat("SIZE_RATIO");
        frozen = rs.getInt("FROZEN") != 0;
        holder = rs.getInt("HOLDER") != 0;
        breakdownSymbol = rs.getInt("BREAKDOWN_SYMBOL") != 0;
    }

    static Color color(ResultSet rs, String column) throws SQLException {
        int c = rs.getInt(column);
        // The stored int is ARGB, and the true flag keeps its alpha. SQL NULL gives null rather
        // than a colour built from 0.
        return rs.wasNull() ? null : new Color(c, true);
    }

    static Integer rgb(Color c) {
        return c == null ? null : c.getRGB();
    }

    static String font(Font f) {
        if (f == null) {
            return null;
        }
        String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD") : (f.isItalic() ? "ITALIC" : "PLAIN");
        // Writes the name-STYLE-size form that Font.decode reads back; for example, Dialog bold 12
        // becomes "Dialog-BOLD-12".
        return f.getName() + "-" + style + "-" + f.getSize();
    }

    /**
     * Stores this vertex's row, its symbol's variant, its label bounds and its layer on the
     * model; the model must be stored.
     */
    void store(Db db) {
        // The symbol's type and variant are written first, because setVariant changes them only in
        // memory.
        db.update("UPDATE MT_SYMBOL SET TYPE_ID = ?, VARIANT_ID = ? WHERE ID = ?", symbol.typeID, symbol.variantID,
                symbol.id);
        // Links the layer to the model only once: the row is inserted only when the count of
        // existing links is zero.
        if (layerTypeID != null && db.number("SELECT COUNT(*) FROM MT_MODEL_LAYER WHERE MODEL_ID = ? AND LAYER_TYPE_ID = ?",
                model.id, layerTypeID) == 0) {
            db.update("INSERT INTO MT_MODEL_LAYER (MODEL_ID, LAYER_TYPE_ID) VALUES (?,?)", model.id, layerTypeID);
        }
        // The returned id is kept, so a vertex stored for the first time learns its row id here.
        id = db.save("MT_VERTEX", COLUMNS, new Object[] {uuid, model.id, symbol.id, layerTypeID, bounds.x, bounds.y,
            bounds.width, bounds.height, zOrder, centerLabel, showLabel, rgb(labelColor), font(labelFont),
            rgb(borderColor), FileColorScheme.encode(borderStroke), colorTransformer, imageURL, lockedProportions, sizeRatio, frozen, holder, breakdownSymbol}, id);
        // Label bounds are stored under the vertex UUID, not its row id.
        ModelImpl.storeLabelBounds(db, uuid, labelBounds);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public long getSymbolID() {
        return symbol.id;
    }

    @Override
    public MTCompleteSymbol getSymbol() {
        return symbol;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteLayer getLayer() {
        return model.layer(layerTypeID);
    }

    @Override
    public SymbolType getType() {
        return symbol.getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return symbol.getVariant();
    }

    /**
     * The drawable of the vertex's variant, as the factories that transform the vertices of the
     * model's type then make it (a swimlane model's lanes, for one), in their order.
     */
    @Override
    public Drawable getDrawable() {
        // Built once and cached. A factory that supports the variant makes the drawable; otherwise
        // the first DrawableSupport gives a null drawable.
        if (drawable == null) {
            SymbolVariant variant = getVariant();
            List<DrawableFactory> factories = model.s.services(DrawableFactory.class);
            for (DrawableFactory f : factories) {
                if (f.supportsSymbolVariant(variant)) {
                    drawable = f.createDrawable(variant);
                    break;
                }
            }
            if (drawable == null) {
                // Only the first DrawableSupport service is used; if there is none, drawable is
                // still null when the transforms run.
                for (DrawableSupport support : model.s.services(DrawableSupport.class)) {
                    drawable = support.createNullDrawable();
                    break;
                }
            }
            List<DrawableFactory> transforms = new ArrayList<>();
            for (DrawableFactory f : factories) {
                // Factories that made the drawable are left out, so one factory never both creates
                // and transforms it.
                if (!f.supportsSymbolVariant(variant) && f.supportsVertexTransform(model.getType())) {
                    transforms.add(f);
                }
            }
            // A factory that gives no priority sorts as DEFAULT. List.sort is stable, so equal
            // priorities keep their service order.
            transforms.sort(Comparator.comparing(f -> Optional.ofNullable(f.getTransformPriority(model, variant))
                    .orElse(DrawableFactory.TransformPriority.DEFAULT)));
            for (DrawableFactory f : transforms) {
                // Each transform takes the previous result, so the order decides the final
                // drawable.
                drawable = f.transformPrototypeDrawable(drawable, variant, model, null, null);
            }
        }
        return drawable;
    }

    @Override
    public Rectangle getBounds() {
        // Returns a copy, so callers cannot move the vertex except through setBounds.
        return new Rectangle(bounds);
    }

    /**
     * Moves or resizes the vertex with its labels, as the model editor's edits expect.
     */
    @Override
    public void setBounds(Rectangle bounds) {
        setBounds(bounds, true);
    }

    /**
     * With moveLabel, each label follows: a moved vertex takes it along by the same offset; on
     * a resize, a label covering the vertex on an axis keeps covering it, one inside it keeps its
     * relative place, and one beside it keeps its distance from the nearer edge.
     */
    @Override
    public void setBounds(Rectangle newBounds, boolean moveLabel) {
        if (moveLabel) {
            // Labels are moved relative to the old bounds, so this must run before bounds is
            // replaced.
            for (Rectangle r : labelBounds.values()) {
                int[] x = follow(r.x, r.width, bounds.x, bounds.width, newBounds.x, newBounds.width);
                int[] y = follow(r.y, r.height, bounds.y, bounds.height, newBounds.y, newBounds.height);
                r.setBounds(x[0], y[0], x[1], y[1]);
            }
        }
        bounds = new Rectangle(newBounds);
    }

    /**
     * @return the position and size on one axis of a label at pos, size on a vertex going from
     *         from, fromSize to to, toSize
     */
    private static int[] follow(int pos, int size, int from, int fromSize, int to, int toSize) {
        // A label that covers the vertex exactly on this axis takes the new position and size.
        if (pos == from && size == fromSize) {
            return new int[] {to, toSize};
        }
        // Example: a label at 10 with size 20 on a vertex at 0 with size 100, resized to 50 with
        // size 200, has centre 20, inside the vertex. It becomes 50 + 20*200/100 = 90, so the
        // label starts at 80. A label at 110 has centre 120, beyond the edge, so it becomes 50 +
        // 200 + 20 = 270 and starts at 260.
        double centre = pos + size / 2.0;
        double moved;
        if (centre <= from) {
            moved = to + (centre - from);
        } else if (centre >= from + fromSize || fromSize <= 0) {
            moved = to + toSize + (centre - from - fromSize);
        } else {
            moved = to + (centre - from) * toSize / fromSize;
        }
        // Only the position changes; the label keeps its size.
        return new int[] {(int) Math.round(moved - size / 2.0), size};
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.s.lang());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        // With no language, or no stored label bounds for it, the result is a copy of the vertex
        // bounds.
        Rectangle r = language == null ? null : labelBounds.get(language.getID());
        return r == null ? new Rectangle(bounds) : new Rectangle(r);
    }

    @Override
    public void setLabelBounds(Rectangle bounds) {
        setLabelBounds(model.s.lang(), bounds);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        // Stores a copy; language must not be null, since its id is read.
        labelBounds.put(language.getID(), new Rectangle(bounds));
    }

    /**
     * A new vertex has its label over its whole bounds.
     */
    @Override
    public void setDefaultLabelBounds(MTLanguage language) {
        labelBounds.put(language.getID(), new Rectangle(bounds));
    }

    @Override
    public boolean isCenterLabel() {
        return centerLabel;
    }

    @Override
    public void setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
    }

    @Override
    public boolean isShowLabel() {
        return showLabel;
    }

    @Override
    public Color getLabelColor() {
        // A stored null means the default: the getters show black and a 12-point plain Dialog
        // font, while store still writes null.
        return labelColor == null ? Color.BLACK : labelColor;
    }

    @Override
    public void setLabelColor(Color color) {
        this.labelColor = color;
    }

    @Override
    public Font getLabelFont() {
        return labelFont == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        this.labelFont = font;
    }

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public BasicStroke getBorderStroke() {
        return borderStroke;
    }

    @Override
    public MTColorTransformer getColorTransformer() {
        // The transformer is kept as its encoded string and parsed again on every call.
        return FileColorScheme.parseTransformer(colorTransformer);
    }

    @Override
    public void setColorTransformer(MTColorTransformer transformer) {
        colorTransformer = FileColorScheme.encode(transformer);
    }

    @Override
    public void setBorder(BasicStroke stroke, Color color) {
        borderStroke = stroke;
        borderColor = color;
    }

    @Override
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public void setHolder(boolean holder) {
        this.holder = holder;
    }

    @Override
    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    @Override
    public void setLayer(MTLayerType layerType) {
        // Only a LayerTypeImpl can be given, because it is cast to read its id.
        layerTypeID = layerType == null ? null : ((LayerTypeImpl) layerType).id;
    }

    @Override
    public void setSymbol(MTSymbol newSymbol) {
        // A symbol of another class is loaded by its id, so the vertex always holds a SymbolImpl.
        symbol = newSymbol instanceof SymbolImpl ? (SymbolImpl) newSymbol : SymbolImpl.byId(model.s, newSymbol.getID());
        drawable = null;
    }

    /**
     * Draws this vertex as another variant; the symbol's type and variant are stored with the
     * vertex.
     */
    @Override
    public void setVariant(SymbolVariant variant) {
        // The change goes into the symbol object and reaches the database only when store runs.
        symbol.typeID = variant.getType().getID();
        symbol.variantID = variant.getID();
        drawable = null;
    }

    @Override
    public URL getImageURL() {
        try {
            // A stored string that is not a valid URL reads as null instead of throwing.
            return imageURL == null ? null : new URL(imageURL);
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public void setImageURL(URL imageURL) {
        this.imageURL = imageURL == null ? null : imageURL.toString();
    }

    @Override
    public boolean isLockedProportions() {
        return lockedProportions;
    }

    @Override
    public void setLockedProportions(boolean lockedProportions) {
        this.lockedProportions = lockedProportions;
    }

    @Override
    public float getSizeRatio() {
        return sizeRatio;
    }

    @Override
    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public boolean isHolder() {
        return holder;
    }

    @Override
    public boolean isBreakdownSymbol() {
        return breakdownSymbol;
    }

    @Override
    public List<MTCompleteEdge> getInEdges() {
        List<MTCompleteEdge> in = new ArrayList<>();
        for (MTCompleteEdge e : model.getEdges()) {
            // This compares by identity, so only edges that hold this very object count.
            if (e.getTo() == this) {
                in.add(e);
            }
        }
        return in;
    }

    @Override
    public List<MTCompleteEdge> getOutEdges() {
        List<MTCompleteEdge> out = new ArrayList<>();
        for (MTCompleteEdge e : model.getEdges()) {
            if (e.getFrom() == this) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public void copyAttributes(MTCompleteVertex vertex) {
        // Reads the other vertex's symbol values from the database, so only its stored values are
        // copied, for every attribute type and every current language.
        for (AttributeTypeImpl type : AttributeTypeImpl.all(model.s)) {
            MTAttribute to = symbol.getAttribute(type);
            for (MTLanguage l : model.s.getCurrentLanguages()) {
                to.setData(l, model.s.db().string("SELECT CONTENT FROM MT_ATTRIBUTE_VALUE WHERE OBJECT_UUID = ?"
                        + " AND ATTRIBUTE_TYPE_ID = ? AND LANGUAGE_ID = ?", vertex.getSymbol().getUUID(), type.id,
                        l.getID()));
            }
        }
    }

    /**
     * Stores this vertex; a vertex not stored yet is stored with its whole model.
     */
    @Override
    public void save() throws MTRemoteChangeException {
        // A vertex or model without a row is stored through the model, so that model.id exists
        // before this row refers to it.
        if (id == 0 || model.id == 0) {
            model.save();
        } else {
            store(model.s.db());
        }
    }

    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        // save runs later through the store's queue, with the given handler.
        model.s.queue(this::save, handler);
    }

    /**
     * Takes this vertex and its edges off the model at once and deletes their rows in the
     * background; {@link MTCompleteModel#insertVertex} and {@link #queueSave} store it again.
     */
    @Override
    public void queueRemove(MTRemoteChangeHandler handler) {
        // Detaching happens now, so the model stops showing the vertex and its edges before their
        // rows are deleted.
        List<EdgeImpl> edges = model.detach(this);
        model.s.queue(() -> {
            for (EdgeImpl e : edges) {
                ModelImpl.deleteRows(model.s.db(), "MT_EDGE", e.id);
                // Resetting the ids makes a later save treat the edge and vertex as new.
                e.id = 0;
            }
            ModelImpl.deleteRows(model.s.db(), "MT_VERTEX", id);
            id = 0;
        }, handler);
    }
}
