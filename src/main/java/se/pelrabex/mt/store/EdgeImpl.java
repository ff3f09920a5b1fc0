/*
 * Holds one MT_EDGE row as an editable edge. It is built either as part of a loaded model, given
 * that model and its vertices, or as a header read by id with no model. A header's ends are filled
 * in only when getModel loads its model. The path, the titles and label bounds per language, and
 * the style fields stay in memory until store writes them, which expects the model and both
 * vertices to have ids already. Saving and removing go through the store's queue: queueSave saves
 * the whole model when anything the edge refers to is new, and queueRemove detaches the edge at
 * once and deletes its row later.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge of a model between two of its vertices, with its type, route, titles and label per
 * language and appearance. Read alone (as a header) it knows its model by id only.
 */
class EdgeImpl implements MTCompleteEdge {

    /**
     * Column order must match the value array built in store, one value per column.
     */
    static final String[] COLUMNS = {"UUID", "MODEL_ID", "TYPE_ID", "FROM_VERTEX_ID", "TO_VERTEX_ID", "FROM_SYMBOL_ID",
        "TO_SYMBOL_ID", "ROUTER_ID", "CONTROL_POINTS", "LABEL_ALONG_LINE", "HIDE_ARROWS", "VISIBLE", "STROKE",
        "STROKE_COLOR", "LABEL_FONT", "LABEL_COLOR"};

    private final DerbyStore s;
    private ModelImpl model;
    /**
     * Set only when read from a row; it is what getModel loads by when there is no model object.
     */
    private long modelID;
    long id;
    String uuid;
    String typeID;
    VertexImpl from;
    VertexImpl to;
    /**
     * Symbol ids as read from the row; the getters prefer the ends' own symbols and use these only
     * while an end is null, as for a header.
     */
    private long fromSymbolID;
    private long toSymbolID;
    String routerID;
    final EdgePathImpl path = new EdgePathImpl(this);
    boolean labelAlongLine;
    boolean hideArrows;
    /**
     * A new edge starts visible; an edge read from a row takes the row's flag.
     */
    boolean visible = true;
    BasicStroke stroke;
    Color strokeColor;
    Font labelFont;
    Color labelColor;
    /**
     * Keyed by language id; a missing or null entry makes getLabelBounds fall back to the path's
     * middle.
     */
    Map<Long, Rectangle> labelBounds = new HashMap<>();
    /**
     * Keyed by language id; a null value marks that language as untranslated (see setTranslated).
     */
    Map<Long, String> titles = new HashMap<>();

    EdgeImpl(ModelImpl model, EdgeType type, EdgeRouter router, VertexImpl from, VertexImpl to) {
        this.s = model.s;
        this.model = model;
        // A new edge gets its uuid at once because its titles and label bounds are stored by uuid,
        // while id stays 0 until store.
        this.uuid = UUID.randomUUID().toString();
        this.typeID = type.getID();
        // No router is kept as a null id, which findRouter then never matches.
        this.routerID = router == null ? null : router.getID();
        this.from = from;
        this.to = to;
    }

    EdgeImpl(DerbyStore s, ModelImpl model, ResultSet rs, Map<Long, VertexImpl> vertices) throws SQLException {
        this.s = s;
        this.model = model;
        id = rs.getLong("ID");
        uuid = rs.getString("UUID");
        modelID = rs.getLong("MODEL_ID");
        typeID = rs.getString("TYPE_ID");
        // Ends come from the map the caller built; an id not in it, as with the empty map that
        // headers pass, leaves the end null.
        from = vertices.get(rs.getLong("FROM_VERTEX_ID"));
        to = vertices.get(rs.getLong("TO_VERTEX_ID"));
        fromSymbolID = rs.getLong("FROM_SYMBOL_ID");
        toSymbolID = rs.getLong("TO_SYMBOL_ID");
        routerID = rs.getString("ROUTER_ID");
        // Control points come from their "x,y;..." text; null or empty text gives an empty path.
        path.decode(rs.getString("CONTROL_POINTS"));
        // Flags are stored as ints, and any non-zero value reads as true.
        labelAlongLine = rs.getInt("LABEL_ALONG_LINE") != 0;
        hideArrows = rs.getInt("HIDE_ARROWS") != 0;
        visible = rs.getInt("VISIBLE") != 0;
        stroke = FileColorScheme.parseStroke(rs.getString("STROKE"));
        strokeColor = VertexImpl.color(rs, "STROKE_COLOR");
        String font = rs.getString("LABEL_FONT");
        // With no stored font, labelFont stays null and getLabelFont gives its 12-point dialog
        // default.
        labelFont = font == null ? null : Font.decode(font);
        labelColor = VertexImpl.color(rs, "LABEL_COLOR");
    }

    /**
     * @return the edges with those ids, each knowing its model by id only
     */
    static List<EdgeImpl> headers(DerbyStore s, List<Long> ids) {
        // An empty list returns without a query, since an IN list needs at least one entry.
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        return s.db().query("SELECT * FROM MT_EDGE WHERE ID IN (" + Db.marks(ids.size()) + ")",
                rs -> new EdgeImpl(s, null, rs, new HashMap<>()), ids.toArray());
    }

    /**
     * Stores this edge's row, titles and label bounds; its model and vertices must be stored.
     */
    void store(Db db) {
        // The ends' symbol ids come from the vertices now, not from the fields read earlier;
        // db.save gets the current id (0 for a never-stored edge), and the id it returns is kept.
        id = db.save("MT_EDGE", COLUMNS, new Object[] {uuid, model.id, typeID, from.id, to.id, from.symbol.id,
            to.symbol.id, routerID, path.encode(), labelAlongLine, hideArrows, visible, FileColorScheme.encode(stroke),
            VertexImpl.rgb(strokeColor), VertexImpl.font(labelFont), VertexImpl.rgb(labelColor)}, id);
        // Titles and label bounds are written by uuid, so they need no id and stay attached across
        // a new row.
        Texts.write(db, uuid, Texts.TITLE, titles);
        ModelImpl.storeLabelBounds(db, uuid, labelBounds);
    }

    EdgeRouter findRouter() {
        // A linear search by id over the registered routers, giving null when none has the stored
        // id.
        for (EdgeRouter r : s.services(EdgeRouter.class)) {
            if (r.getID().equals(routerID)) {
                return r;
            }
        }
        return null;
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
    public String getTypeID() {
        return typeID;
    }

    @Override
    public EdgeType getType() {
        return s.types().edgeType(typeID);
    }

    @Override
    public String getTitle() {
        return getTitle(s.lang());
    }

    @Override
    public String getTitle(MTLanguage language) {
        return Texts.pick(s, titles, Texts.id(language));
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.put(language.getID(), title);
    }

    @Override
    public boolean isTranslated() {
        return isTranslated(s.lang());
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        // Translated means the edge has a non-null title of its own in that language; a null
        // language is never translated.
        return language != null && titles.get(language.getID()) != null;
    }

    @Override
    public MTCompleteModel getModel() {
        // A header loads its model on first call and takes its ends from the model's own copy of
        // this edge, matched by id. This object stays separate from that copy, and only the vertex
        // instances are shared.
        if (model == null) {
            model = ModelImpl.byId(s, modelID);
            model.load();
            for (MTCompleteEdge e : model.getEdges()) {
                if (e.getID() == id) {
                    EdgeImpl loaded = (EdgeImpl) e;
                    from = loaded.from;
                    to = loaded.to;
                }
            }
        }
        return model;
    }

    @Override
    public MTCompleteVertex getFrom() {
        // Called first so a header's ends are filled in before they are returned.
        getModel();
        return from;
    }

    @Override
    public MTCompleteVertex getTo() {
        getModel();
        return to;
    }

    @Override
    public long getFromSymbolID() {
        // While the ends are null, as for a header before getModel, the row's symbol id is used.
        return from != null ? from.getSymbolID() : fromSymbolID;
    }

    @Override
    public long getToSymbolID() {
        return to != null ? to.getSymbolID() : toSymbolID;
    }

    @Override
    public MTEdgePath getPath() {
        return path;
    }

    @Override
    public EdgeRouter getEdgeRouter() {
        return findRouter();
    }

    @Override
    public void setEdgeRouter(EdgeRouter router) {
        routerID = router == null ? null : router.getID();
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(s.lang());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        Rectangle r = language == null ? null : labelBounds.get(language.getID());
        // Returns a copy. With no bounds for the language it is a zero-size rectangle at the
        // path's middle, e.g. points (0,0),(10,0),(10,20) start the label at (10,0).
        return r == null ? new Rectangle(path.middle()) : new Rectangle(r);
    }

    @Override
    public void setLabelBounds(Rectangle bounds) {
        setLabelBounds(s.lang(), bounds);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        // Stores a copy so the caller's rectangle can change freely; null clears that language's
        // own bounds.
        labelBounds.put(language.getID(), bounds == null ? null : new Rectangle(bounds));
    }

    @Override
    public boolean isLabelAlongLine() {
        return labelAlongLine;
    }

    @Override
    public boolean isHideArrows() {
        return hideArrows;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public BasicStroke getStroke() {
        return stroke;
    }

    @Override
    public Color getStrokeColor() {
        return strokeColor;
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        // Breakdown rows point at the edge by its uuid, not its id.
        return s.db().query("SELECT M.UUID FROM MT_MODEL M JOIN MT_BREAKDOWN B ON B.MODEL_ID = M.ID"
                + " WHERE B.OBJECT_UUID = ?", rs -> rs.getString(1), uuid);
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(ModelImpl.breakdowns(s, uuid));
    }

    @Override
    public MTEdge expand() {
        return this;
    }

    @Override
    public void setTranslated(MTLanguage language, boolean translated) {
        // Untranslated is kept as an explicit null title. Translating a language with no title
        // copies in whatever getTitle returns for it, and a language that already has a title
        // keeps it.
        if (!translated) {
            titles.put(language.getID(), null);
        } else if (titles.get(language.getID()) == null) {
            titles.put(language.getID(), getTitle(language));
        }
    }

    @Override
    public void setType(EdgeType type) {
        typeID = type.getID();
    }

    @Override
    public void setEnds(MTCompleteVertex newFrom, MTCompleteVertex newTo) {
        // The casts require both ends to be vertices of this store.
        from = (VertexImpl) newFrom;
        to = (VertexImpl) newTo;
    }

    @Override
    public void setHideArrows(boolean hideArrows) {
        this.hideArrows = hideArrows;
    }

    @Override
    public void setLabelAlongLine(boolean labelAlongLine) {
        this.labelAlongLine = labelAlongLine;
    }

    @Override
    public void setStroke(BasicStroke stroke, Color color) {
        this.stroke = stroke;
        this.strokeColor = color;
    }

    @Override
    public Font getLabelFont() {
        // An unset font reads as plain 12-point dialog and an unset label colour as black; the
        // fields stay null, so the default never becomes the edge's own value.
        return labelFont == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        this.labelFont = font;
    }

    @Override
    public Color getLabelColor() {
        return labelColor == null ? Color.BLACK : labelColor;
    }

    @Override
    public void setLabelColor(Color color) {
        this.labelColor = color;
    }

    /**
     * Stores this edge in the background, with its model and ends if they are new.
     */
    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        // Loads the model first, because the queued task reads the model and both ends.
        getModel();
        s.queue(() -> {
            // If the model or either end has never been stored, the edge's row could not refer to
            // it, so the model's save runs instead of storing this edge alone.
            if (model.id == 0 || from.id == 0 || to.id == 0) {
                model.save();
            } else {
                store(s.db());
            }
        }, handler);
    }

    /**
     * Takes this edge off its model at once and deletes its row in the background;
     * {@link MTCompleteModel#insertEdge} and {@link #queueSave} store it again.
     */
    @Override
    public void queueRemove(MTRemoteChangeHandler handler) {
        getModel();
        // The detach happens now, on the caller's thread, so the model stops listing the edge
        // before the delete runs.
        model.detach(this);
        s.queue(() -> {
            ModelImpl.deleteRows(s.db(), "MT_EDGE", id);
            // Resetting the id marks the edge as never stored, so a later store passes 0 just as
            // for a new edge.
            id = 0;
        }, handler);
    }

    @Override
    public boolean equals(Object o) {
        // The same object is always equal; otherwise both ids must match and be non-zero, so two
        // distinct unsaved edges are never equal.
        return o instanceof EdgeImpl && (o == this || id != 0 && ((EdgeImpl) o).id == id);
    }

    @Override
    public int hashCode() {
        // Hashes the uuid instead of the id, because the id changes on first store and on removal;
        // copies read from one row share their uuid.
        return uuid.hashCode();
    }
}
