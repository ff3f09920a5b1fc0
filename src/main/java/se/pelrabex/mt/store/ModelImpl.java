/*
 * Represents one repository model backed by a row of MT_MODEL, together with its diagram of
 * vertices, edges, labels and layers. The static finders build instances from rows through read.
 * The diagram is read lazily by load into the vertices and edges lists, which are then edited only
 * in memory by the add, insert, remove and detach methods. Each of those methods tells every
 * MTDataProvider service of the change. save writes the model row, deletes the rows of removed ids
 * and stores each vertex and edge, and only then notifies the store. The lists and the removed id
 * lists are guarded by this object's monitor. Workflow state and maintainers are written to the
 * database at once, while the reviewer and the diagram wait for save.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model of the repository. The same object is its header, the stored model and, once
 * {@link #load()} has read its diagram, the complete model with vertices, edges and layers;
 * {@link #save()} stores the model with its diagram. Models are equal when their UUIDs are.
 */
class ModelImpl extends DataObjectImpl implements MTCompleteModel {

    /**
     * Null when the row has no workflow state.
     */
    private WorkflowState workflowState;
    /**
     * Null when no reviewer is set; it is written to the row only by save.
     */
    private Long reviewerID;
    /**
     * Null until load runs, and that null is the test for whether the diagram has been read;
     * takeContent sets it back to null.
     */
    private List<VertexImpl> vertices;
    private List<EdgeImpl> edges;
    /**
     * Ids of stored vertex rows taken off since the last store; store deletes those rows and then
     * clears the list.
     */
    private final List<Long> removedVertices = new ArrayList<>();
    private final List<Long> removedEdges = new ArrayList<>();

    private ModelImpl(DerbyStore s) {
        super(s);
    }

    /**
     * Fills the common columns through the instance read, then the two columns specific to models.
     */
    private static ModelImpl read(DerbyStore s, java.sql.ResultSet rs) throws java.sql.SQLException {
        ModelImpl m = new ModelImpl(s);
        m.read(rs);
        String state = rs.getString("WORKFLOW_STATE");
        m.workflowState = state == null ? null : WorkflowState.valueOf(state);
        long reviewer = rs.getLong("REVIEWER_ID");
        // getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing reviewer from id
        // 0.
        m.reviewerID = rs.wasNull() ? null : reviewer;
        return m;
    }

    static ModelImpl byId(DerbyStore s, long id) {
        return s.db().first("SELECT * FROM MT_MODEL WHERE ID = ?", rs -> read(s, rs), id);
    }

    static ModelImpl byUUID(DerbyStore s, String uuid) {
        return s.db().first("SELECT * FROM MT_MODEL WHERE UUID = ?", rs -> read(s, rs), uuid);
    }

    /**
     * @return the models of the current workspace found by a condition on MT_MODEL
     */
    static List<ModelImpl> where(DerbyStore s, String condition, Object... params) {
        // The workspace id becomes the first parameter, ahead of the caller's: where(s, "TYPE_ID =
        // ?", 5) binds [workspace id, 5].
        Object[] all = new Object[params.length + 1];
        all[0] = s.ws().getID();
        System.arraycopy(params, 0, all, 1, params.length);
        return s.db().query("SELECT * FROM MT_MODEL WHERE WORKSPACE_ID = ? AND " + condition + " ORDER BY ID",
                rs -> read(s, rs), all);
    }

    /**
     * @return the models that an object (symbol or edge) is broken down into
     */
    static List<ModelImpl> breakdowns(DerbyStore s, String objectUUID) {
        return where(s, "ID IN (SELECT MODEL_ID FROM MT_BREAKDOWN WHERE OBJECT_UUID = ?)", objectUUID);
    }

    /**
     * Creates and stores a new model of a type in the current workspace. Its diagram is read, as
     * any model's, when it is first loaded, so that the listeners told of it, which may open it
     * after it was edited elsewhere, are not handed an empty one.
     */
    static ModelImpl create(DerbyStore s, ModelType type, String uuid) {
        ModelImpl m = new ModelImpl(s);
        m.uuid = uuid;
        m.typeID = type.getID();
        // A draft is made in a server's repository for drafts; elsewhere a model starts in
        // maintenance, on the way to approval.
        ServerConnection server = s.server();
        // The model starts as DRAFT only when a server is connected and its current repository has
        // a nonzero LITE value; a local store always gets EDITABLE.
        m.workflowState = server != null && server.db().number("SELECT LITE FROM MT_REPOSITORY WHERE ID = ?",
                s.repo().getID()) != 0 ? WorkflowState.DRAFT : WorkflowState.EDITABLE;
        // Adds the workflow state column to the insert, so the new row already carries the state.
        m.insertNew(", WORKFLOW_STATE", m.workflowState.name());
        s.modelAdded(m);
        return m;
    }

    /**
     * Each entry replaces the stored bounds for one language: the old row is deleted, and a new
     * one is inserted only if the rectangle is not null. A null value therefore clears that
     * language, and languages absent from the map are left as they are.
     */
    static void storeLabelBounds(Db db, String uuid, Map<Long, Rectangle> bounds) {
        for (Map.Entry<Long, Rectangle> e : bounds.entrySet()) {
            db.update("DELETE FROM MT_LABEL_BOUNDS WHERE OBJECT_UUID = ? AND LANGUAGE_ID = ?", uuid, e.getKey());
            Rectangle r = e.getValue();
            if (r != null) {
                db.update("INSERT INTO MT_LABEL_BOUNDS (OBJECT_UUID, LANGUAGE_ID, X, Y, W, H) VALUES (?,?,?,?,?,?)",
                        uuid, e.getKey(), r.x, r.y, r.width, r.height);
            }
        }
    }

    @Override
    String table() {
        return "MT_MODEL";
    }

    /**
     * A new revision of an approved model, made anew or from an earlier one, puts it back in
     * maintenance before the listeners hear of it.
     */
    @Override
    void fireRevision(RevisionOperationImpl.Kind kind) {
        // Only creating or reverting a revision reopens an approved model; any other kind, or any
        // other state, leaves the state unchanged. setWorkflowState writes the change at once,
        // before the listeners run.
        if ((kind == RevisionOperationImpl.Kind.CREATED || kind == RevisionOperationImpl.Kind.REVERTED)
                && workflowState == WorkflowState.APPROVED) {
            setWorkflowState(WorkflowState.EDITABLE);
        }
        s.modelRevision(this, kind);
    }

    @Override
    DataObjectImpl stored(long modelID) {
        return byId(s, modelID);
    }

    /**
     * Takes the diagram along: the other model's vertices and edges, with their labels, titles
     * and breakdowns, are copied in place of this one's under new UUIDs, and read again when
     * next loaded.
     */
    @Override
    synchronized void takeContent(DataObjectImpl from) {
        super.takeContent(from);
        Db db = s.db();
        // The old diagram rows go first, so the copies are added to an empty diagram instead of
        // being merged with it.
        deleteDiagram(db);
        Map<String, String> uuids = new HashMap<>();
        Consumer<Map<String, Object>> renew = row -> {
            String fresh = java.util.UUID.randomUUID().toString();
            // Map.put returns the replaced value, so this records the old UUID against the new one
            // while it swaps them.
            uuids.put((String) row.put("UUID", fresh), fresh);
            row.put("MODEL_ID", id);
        };
        // Vertices must be copied before edges, because vertexIDs maps old vertex ids to the new
        // ones and the edge rows are rewired through it.
        Map<Long, Long> vertexIDs = db.copy("MT_VERTEX", "MODEL_ID", from.id, renew);
        db.copy("MT_EDGE", "MODEL_ID", from.id, renew.andThen(row -> {
            row.put("FROM_VERTEX_ID", vertexIDs.get((Long) row.get("FROM_VERTEX_ID")));
            row.put("TO_VERTEX_ID", vertexIDs.get((Long) row.get("TO_VERTEX_ID")));
        }));
        // Labels, texts and breakdowns are keyed by object UUID, so they are copied once for each
        // vertex or edge, under that object's new UUID.
        for (Map.Entry<String, String> e : uuids.entrySet()) {
            for (String t : new String[] {"MT_LABEL_BOUNDS", "MT_TEXT", "MT_BREAKDOWN"}) {
                db.copy(t, "OBJECT_UUID", e.getKey(), row -> row.put("OBJECT_UUID", e.getValue()));
            }
        }
        db.copy("MT_MODEL_LAYER", "MODEL_ID", from.id, row -> row.put("MODEL_ID", id));
        // Dropping the cached lists makes the next load read the copied rows. Clearing the removed
        // ids keeps store from deleting rows that deleteDiagram has already removed.
        vertices = null;
        edges = null;
        removedVertices.clear();
        removedEdges.clear();
    }

    @Override
    public ModelType getType() {
        return s.types().modelType(typeID);
    }

    @Override
    public void setType(ModelType type) {
        typeID = type.getID();
    }

    @Override
    public MTModel expand() {
        return this;
    }

    /**
     * Reads the diagram (vertices with their symbols, edges, labels and edge titles) unless it
     * was read already.
     */
    @Override
    public synchronized MTCompleteModel load() {
        if (vertices != null) {
            return this;
        }
        Db db = s.db();
        // Each symbol used is fetched once and shared by all the vertices that show it.
        List<Long> symbolIDs = db.ids("SELECT DISTINCT SYMBOL_ID FROM MT_VERTEX WHERE MODEL_ID = ?", id);
        Map<Long, SymbolImpl> symbols = new HashMap<>();
        for (SymbolImpl sym : SymbolImpl.byIds(s, symbolIDs)) {
            symbols.put(sym.id, sym);
        }
        Map<Long, VertexImpl> byId = new HashMap<>();
        // Vertices come back in paint order (Z_ORDER, then ID), and byId lets each edge resolve
        // its end vertices to these same instances.
        List<VertexImpl> vs = db.query("SELECT * FROM MT_VERTEX WHERE MODEL_ID = ? ORDER BY Z_ORDER, ID",
                rs -> new VertexImpl(this, rs, symbols), id);
        for (VertexImpl v : vs) {
            byId.put(v.id, v);
        }
        List<EdgeImpl> es = db.query("SELECT * FROM MT_EDGE WHERE MODEL_ID = ? ORDER BY ID",
                rs -> new EdgeImpl(s, this, rs, byId), id);
        Map<String, Map<Long, Rectangle>> labels = new HashMap<>();
        // One query fetches the label bounds of every vertex and edge of the model, grouped by
        // object UUID and then by language id.
        db.query("SELECT L.OBJECT_UUID, L.LANGUAGE_ID, L.X, L.Y, L.W, L.H FROM MT_LABEL_BOUNDS L WHERE"
                + " L.OBJECT_UUID IN (SELECT UUID FROM MT_VERTEX WHERE MODEL_ID = ?)"
                + " OR L.OBJECT_UUID IN (SELECT UUID FROM MT_EDGE WHERE MODEL_ID = ?)",
                rs -> labels.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(rs.getLong(2),
                        new Rectangle(rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6))), id, id);
        Map<String, Map<Long, String>> edgeTitles = new HashMap<>();
        // Only the TITLE field is read, and only for edges.
        db.query("SELECT T.OBJECT_UUID, T.LANGUAGE_ID, T.CONTENT FROM MT_TEXT T WHERE T.FIELD = ? AND"
                + " T.OBJECT_UUID IN (SELECT UUID FROM MT_EDGE WHERE MODEL_ID = ?)",
                rs -> edgeTitles.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(rs.getLong(2),
                        rs.getString(3)), Texts.TITLE, id);
        for (VertexImpl v : vs) {
            // An object without label rows gets a new empty map of its own, never a shared one, so
            // later edits stay with that object.
            v.labelBounds = labels.getOrDefault(v.uuid, new HashMap<>());
        }
        for (EdgeImpl e : es) {
            e.labelBounds = labels.getOrDefault(e.uuid, new HashMap<>());
            e.titles = edgeTitles.getOrDefault(e.uuid, new HashMap<>());
        }
        edges = es;
        // Vertices are assigned last because their being non-null is what marks the diagram as
        // loaded.
        vertices = vs;
        return this;
    }

    /**
     * Stores the model with its diagram, then tells the model store's listeners that the model
     * changed.
     */
    @Override
    public void save() {
        store();
        s.modelChanged(this);
    }

    /**
     * The add and remove paths of vertices and edges wait on this model's monitor meanwhile, so
     * the lists stored are whole; the listeners are told after it is let go.
     */
    private synchronized void store() {
        Db db = s.db();
        saveBase();
        // The state and the reviewer are written here as well, so a reviewer set through
        // setReviewer reaches the row only on save.
        db.update("UPDATE MT_MODEL SET WORKFLOW_STATE = ?, REVIEWER_ID = ? WHERE ID = ?", workflowState, reviewerID, id);
        // A diagram that was never loaded has nothing in memory to write, so its stored rows are
        // left as they are.
        if (vertices != null) {
            // Edges are deleted before vertices because edge rows refer to vertex ids.
            for (Long e : removedEdges) {
                deleteRows(db, "MT_EDGE", e);
            }
            for (Long v : removedVertices) {
                deleteRows(db, "MT_VERTEX", v);
            }
            removedEdges.clear();
            removedVertices.clear();
            for (VertexImpl v : vertices) {
                v.store(db);
            }
            for (EdgeImpl e : edges) {
                e.store(db);
            }
        }
        // Runs on every save, whether or not the diagram was loaded.
        s.localConnection().touch();
    }

    static void deleteRows(Db db, String table, long rowID) {
        // If no row has that id, the lookup gives null and nothing is deleted. Otherwise the rows
        // keyed by the object's UUID are deleted before the object's own row.
        String uuid = db.string("SELECT UUID FROM " + table + " WHERE ID = ?", rowID);
        if (uuid != null) {
            db.update("DELETE FROM MT_LABEL_BOUNDS WHERE OBJECT_UUID = ?", uuid);
            db.update("DELETE FROM MT_TEXT WHERE OBJECT_UUID = ?", uuid);
            db.update("DELETE FROM MT_BREAKDOWN WHERE OBJECT_UUID = ?", uuid);
            db.update("DELETE FROM " + table + " WHERE ID = ?", rowID);
        }
    }

    /**
     * Deletes the rows of the vertices, edges and layers of this model.
     */
    private void deleteDiagram(Db db) {
        // Edges are deleted before vertices for the same reason as in store, since edge rows refer
        // to vertex rows.
        for (Long e : db.ids("SELECT ID FROM MT_EDGE WHERE MODEL_ID = ?", id)) {
            deleteRows(db, "MT_EDGE", e);
        }
        for (Long v : db.ids("SELECT ID FROM MT_VERTEX WHERE MODEL_ID = ?", id)) {
            deleteRows(db, "MT_VERTEX", v);
        }
        db.update("DELETE FROM MT_MODEL_LAYER WHERE MODEL_ID = ?", id);
    }

    @Override
    void removeRows() {
        Db db = s.db();
        deleteDiagram(db);
        db.update("DELETE FROM MT_MODEL_MAINTAINER WHERE MODEL_ID = ?", id);
        // This removes the breakdown links that point to this model, while deleteDiagram removes
        // those that belong to its objects.
        db.update("DELETE FROM MT_BREAKDOWN WHERE MODEL_ID = ?", id);
        removeBase();
    }

    @Override
    public void remove() {
        removeRows();
        // The uuid and the type are still held in memory after the rows are gone, so the listeners
        // can still be told which model it was.
        s.modelRemoved(uuid, getType());
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    /**
     * Stores the state at once, as the maintainers are: an approval sets it after locking the
     * revision, when the model is no longer saved.
     */
    @Override
    public void setWorkflowState(WorkflowState state) {
        this.workflowState = state;
        s.db().update("UPDATE MT_MODEL SET WORKFLOW_STATE = ? WHERE ID = ?", state, id);
    }

    @Override
    public Set<MTUserHeader> getMaintainers() {
        // The set keeps the order of the query rows and merges any repeated user.
        Set<MTUserHeader> set = new LinkedHashSet<>();
        for (Long u : s.db().ids("SELECT USER_ID FROM MT_MODEL_MAINTAINER WHERE MODEL_ID = ?", id)) {
            set.add(UserImpl.byId(s, u));
        }
        return set;
    }

    @Override
    public void setMaintainers(Set<MTUserHeader> maintainers) {
        // Replaces the whole list at once; an empty set leaves the model with no maintainers.
        s.db().update("DELETE FROM MT_MODEL_MAINTAINER WHERE MODEL_ID = ?", id);
        for (MTUserHeader u : maintainers) {
            s.db().update("INSERT INTO MT_MODEL_MAINTAINER (MODEL_ID, USER_ID) VALUES (?,?)", id, UserImpl.of(s, u).getID());
        }
    }

    @Override
    public MTUserHeader getReviewer() {
        return reviewerID == null ? null : UserImpl.byId(s, reviewerID);
    }

    @Override
    public void setReviewer(MTUserHeader reviewer) {
        reviewerID = reviewer == null ? null : UserImpl.of(s, reviewer).getID();
    }

    @Override
    public synchronized Rectangle getBounds() {
        Rectangle r = null;
        // The result is the union of all vertex bounds and of the path bounds of edges that have
        // control points; a model with neither gives an empty Rectangle.
        for (VertexImpl v : vertices()) {
            r = r == null ? v.getBounds() : r.union(v.getBounds());
        }
        for (EdgeImpl e : edges()) {
            if (!e.path.getControlPoints().isEmpty()) {
                r = r == null ? e.path.getPathBounds() : r.union(e.path.getPathBounds());
            }
        }
        return r == null ? new Rectangle() : r;
    }

    private List<VertexImpl> vertices() {
        // Both helpers load on demand and return the live lists, while getVertices and getEdges
        // hand out copies that callers can keep while the model changes.
        load();
        return vertices;
    }

    private List<EdgeImpl> edges() {
        load();
        return edges;
    }

    @Override
    public synchronized List<MTCompleteVertex> getVertices() {
        return new ArrayList<>(vertices());
    }

    @Override
    public synchronized List<MTCompleteEdge> getEdges() {
        return new ArrayList<>(edges());
    }

    /**
     * @return the layer of a layer type, or the model's default layer for null
     */
    MTCompleteLayer layer(Long layerTypeID) {
        // A null id matches the first layer type, so the default layer is the first one. When
        // there are no layer types the result is null.
        for (LayerTypeImpl t : LayerTypeImpl.all(s)) {
            if (layerTypeID == null || t.id == layerTypeID) {
                return t.layer(this);
            }
        }
        return null;
    }

    /**
     * @return the default layer and the layers the model shows
     */
    @Override
    public synchronized List<MTCompleteLayer> getLayers() {
        // A layer counts as used if MT_MODEL_LAYER lists it or if any vertex is placed on it.
        Set<Long> used = new HashSet<>(s.db().ids("SELECT LAYER_TYPE_ID FROM MT_MODEL_LAYER WHERE MODEL_ID = ?", id));
        for (VertexImpl v : vertices()) {
            if (v.layerTypeID != null) {
                used.add(v.layerTypeID);
            }
        }
        List<MTCompleteLayer> layers = new ArrayList<>();
        List<LayerTypeImpl> all = LayerTypeImpl.all(s);
        for (int i = 0; i < all.size(); i++) {
            LayerTypeImpl t = all.get(i);
            // Index 0 is always added, because the default layer is shown even when it is unused.
            if (i == 0 || used.contains(t.id)) {
                layers.add(t.layer(this));
            }
        }
        return layers;
    }

    @Override
    public synchronized List<MTCompleteSymbol> getSymbols() {
        Set<MTCompleteSymbol> set = new LinkedHashSet<>();
        for (VertexImpl v : vertices()) {
            set.add(v.symbol);
        }
        return new ArrayList<>(set);
    }

    @Override
    public synchronized MTCompleteVertex addSymbol(MTSymbol symbol, Point location) {
        SymbolImpl sym = null;
        // Reuses the SymbolImpl instance already held by a vertex, so all vertices of one symbol
        // share it.
        for (VertexImpl v : vertices()) {
            if (v.symbol.id == symbol.getID()) {
                sym = v.symbol;
            }
        }
        if (sym == null) {
            sym = symbol instanceof SymbolImpl ? (SymbolImpl) symbol : SymbolImpl.byId(s, symbol.getID());
        }
        VertexImpl v = new VertexImpl(this, sym, new Rectangle(location, sym.getVariant().getDefaultSize()));
        for (MTLanguage l : s.getCurrentLanguages()) {
            v.setDefaultLabelBounds(l);
        }
        // A z order equal to the vertex count puts the new vertex on top: with three vertices it
        // gets 3.
        v.zOrder = vertices().size();
        vertices().add(v);
        for (MTDataProvider p : s.services(MTDataProvider.class)) {
            p.vertexAdded(v);
        }
        return v;
    }

    @Override
    public synchronized void insertVertex(MTCompleteVertex vertex) {
        VertexImpl v = (VertexImpl) vertex;
        // The cast to Long makes this call remove(Object) and not remove(int). If the vertex was
        // removed earlier, for instance before an undo, taking its id off the list stops store
        // from deleting its row.
        removedVertices.remove((Long) v.id);
        // The contains check avoids adding a duplicate, but the listeners are told even when the
        // vertex was already there.
        if (!vertices().contains(v)) {
            vertices().add(v);
        }
        for (MTDataProvider p : s.services(MTDataProvider.class)) {
            p.vertexAdded(v);
        }
    }

    @Override
    public synchronized void insertEdge(MTCompleteEdge edge) {
        EdgeImpl e = (EdgeImpl) edge;
        removedEdges.remove((Long) e.id);
        if (!edges().contains(e)) {
            edges().add(e);
        }
        for (MTDataProvider p : s.services(MTDataProvider.class)) {
            p.edgeAdded(e);
        }
    }

    /**
     * Takes a vertex and the edges at it off this model, leaving their rows to the caller.
     *
     * @return the edges taken off with it
     */
    synchronized List<EdgeImpl> detach(VertexImpl vertex) {
        // Unlike removeVertex, this records no ids, so a later save keeps the rows of the vertex
        // and its edges.
        List<EdgeImpl> taken = new ArrayList<>();
        // Iterates over a copy because detach(EdgeImpl) removes edges from the live list.
        for (EdgeImpl e : new ArrayList<>(edges())) {
            if (e.from == vertex || e.to == vertex) {
                detach(e);
                taken.add(e);
            }
        }
        if (vertices().remove(vertex)) {
            for (MTDataProvider p : s.services(MTDataProvider.class)) {
                p.vertexRemoved(vertex);
            }
        }
        return taken;
    }

    /**
     * Takes an edge off this model, leaving its row to the caller.
     */
    synchronized void detach(EdgeImpl edge) {
        if (edges().remove(edge)) {
            for (MTDataProvider p : s.services(MTDataProvider.class)) {
                p.edgeRemoved(edge);
            }
        }
    }

    @Override
    public synchronized MTCompleteEdge addEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            List<Point> controlPoints) {
        EdgeImpl e = new EdgeImpl(this, type, router, (VertexImpl) from, (VertexImpl) to);
        e.path.setControlPoints(controlPoints);
        for (MTLanguage l : s.getCurrentLanguages()) {
            // Writes back what getLabelBounds returns for each current language, so the new edge
            // stores bounds for all of them.
            e.setLabelBounds(l, e.getLabelBounds(l));
        }
        edges().add(e);
        for (MTDataProvider p : s.services(MTDataProvider.class)) {
            p.edgeAdded(e);
        }
        return e;
    }

    @Override
    public synchronized void removeVertex(MTCompleteVertex vertex) {
        // Goes through removeEdge, so that the ids of stored edges at the vertex are recorded for
        // deletion as well.
        for (MTCompleteEdge e : new ArrayList<>(edges())) {
            if (e.getFrom() == vertex || e.getTo() == vertex) {
                removeEdge(e);
            }
        }
        if (vertices().remove((VertexImpl) vertex)) {
            // Id 0 marks a vertex never stored, which has no row to delete.
            if (vertex.getID() != 0) {
                removedVertices.add(vertex.getID());
            }
            for (MTDataProvider p : s.services(MTDataProvider.class)) {
                p.vertexRemoved(vertex);
            }
        }
    }

    @Override
    public synchronized void removeEdge(MTCompleteEdge edge) {
        if (edges().remove((EdgeImpl) edge)) {
            if (edge.getID() != 0) {
                removedEdges.add(edge.getID());
            }
            for (MTDataProvider p : s.services(MTDataProvider.class)) {
                p.edgeRemoved(edge);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Any MTModelHeader with the same UUID is equal, whatever its class, and hashCode uses the
        // same UUID so the two stay consistent.
        return o instanceof MTModelHeader && uuid.equals(((MTModelHeader) o).getUUID());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
