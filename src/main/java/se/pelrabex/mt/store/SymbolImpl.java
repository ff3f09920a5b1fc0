/*
 * Maps a row of MT_SYMBOL to one object that serves as the header, the stored symbol and the
 * complete symbol at once, on top of the shared fields DataObjectImpl reads and writes. The static
 * finders build objects from rows through read. create inserts a symbol, and save and remove
 * change the database; each then tells the store. Edges, models, breakdowns, documents and
 * attributes are found by queries at each call. Only the variant and the owner model are extra
 * fields, and save writes them.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol of the repository. The same object is its header, the stored symbol and the complete
 * symbol; {@link #save()} stores its changes and tells the listeners. Symbols are equal when
 * their UUIDs are.
 */
class SymbolImpl extends DataObjectImpl implements MTCompleteSymbol {

    String variantID;
    /**
     * Null when the symbol has no owner model. setOwnerModel changes only this field, so save must
     * follow to store it.
     */
    private Long ownerModelID;

    private SymbolImpl(DerbyStore s) {
        super(s);
    }

    private static SymbolImpl read(DerbyStore s, java.sql.ResultSet rs) throws java.sql.SQLException {
        SymbolImpl sym = new SymbolImpl(s);
        sym.read(rs);
        // Columns are read by name because the finders select every column.
        sym.variantID = rs.getString("VARIANT_ID");
        long owner = rs.getLong("OWNER_MODEL_ID");
        // wasNull is checked because getLong gives 0 for an SQL NULL; this way a NULL stays null
        // instead of becoming 0.
        sym.ownerModelID = rs.wasNull() ? null : owner;
        return sym;
    }

    static SymbolImpl byId(DerbyStore s, long id) {
        return s.db().first("SELECT * FROM MT_SYMBOL WHERE ID = ?", rs -> read(s, rs), id);
    }

    static SymbolImpl byUUID(DerbyStore s, String uuid) {
        return s.db().first("SELECT * FROM MT_SYMBOL WHERE UUID = ?", rs -> read(s, rs), uuid);
    }

    /**
     * @return the symbols with those ids, in the order of the ids
     */
    static List<SymbolImpl> byIds(DerbyStore s, List<Long> ids) {
        Map<Long, SymbolImpl> found = new HashMap<>();
        // The ids are asked for 500 at a time, which bounds the placeholders in one statement; for
        // 1234 ids the chunks are 0–499, 500–999 and 1000–1233.
        for (int i = 0; i < ids.size(); i += 500) {
            List<Long> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            for (SymbolImpl sym : s.db().query("SELECT * FROM MT_SYMBOL WHERE ID IN (" + Db.marks(chunk.size()) + ")",
                    rs -> read(s, rs), chunk.toArray())) {
                found.put(sym.id, sym);
            }
        }
        List<SymbolImpl> result = new ArrayList<>();
        // Walking ids rather than the map restores their order, drops ids that have no row, and
        // repeats the symbol for an id that occurs twice.
        for (Long id : ids) {
            if (found.containsKey(id)) {
                result.add(found.get(id));
            }
        }
        return result;
    }

    /**
     * Creates and stores a new symbol of a variant in the current workspace.
     */
    static SymbolImpl create(DerbyStore s, SymbolVariant variant, String uuid) {
        SymbolImpl sym = new SymbolImpl(s);
        sym.uuid = uuid;
        sym.typeID = variant.getType().getID();
        sym.variantID = variant.getID();
        sym.insertNew(", VARIANT_ID", variant.getID());
        // The store is told only after insertNew, so it hears of a symbol that is already in the
        // database.
        s.symbolAdded(sym);
        return sym;
    }

    @Override
    String table() {
        return "MT_SYMBOL";
    }

    @Override
    void fireRevision(RevisionOperationImpl.Kind kind) {
        s.symbolRevision(this, kind);
    }

    @Override
    DataObjectImpl stored(long symbolID) {
        return byId(s, symbolID);
    }

    @Override
    public SymbolType getType() {
        return s.types().symbolType(typeID);
    }

    @Override
    public SymbolVariant getVariant() {
        return s.types().variant(typeID, variantID);
    }

    @Override
    public MTSymbol expand() {
        return this;
    }

    @Override
    public MTCompleteSymbol load() {
        return this;
    }

    @Override
    public void save() {
        // saveBase writes the shared columns before this table's own, and listeners hear of the
        // change only after both.
        saveBase();
        s.db().update("UPDATE MT_SYMBOL SET VARIANT_ID = ?, OWNER_MODEL_ID = ? WHERE ID = ?", variantID, ownerModelID, id);
        s.symbolChanged(this);
    }

    /**
     * Removes the symbol, its vertices on every model and their edges.
     */
    @Override
    public void remove() {
        Db db = s.db();
        // The edges touching each vertex go first, together with their label bounds, texts and
        // breakdowns keyed by the edge's UUID; then come the vertex's own label bounds and the
        // vertex row; removeBase and the notice come last.
        for (Long v : db.ids("SELECT ID FROM MT_VERTEX WHERE SYMBOL_ID = ?", id)) {
            for (String uuidOfEdge : db.query("SELECT UUID FROM MT_EDGE WHERE FROM_VERTEX_ID = ? OR TO_VERTEX_ID = ?",
                    rs -> rs.getString(1), v, v)) {
                for (String t : new String[] {"MT_LABEL_BOUNDS", "MT_TEXT", "MT_BREAKDOWN"}) {
                    db.update("DELETE FROM " + t + " WHERE OBJECT_UUID = ?", uuidOfEdge);
                }
                db.update("DELETE FROM MT_EDGE WHERE UUID = ?", uuidOfEdge);
            }
            // The subquery reads the vertex's UUID, so this must run before the vertex row is
            // deleted.
            db.update("DELETE FROM MT_LABEL_BOUNDS WHERE OBJECT_UUID = (SELECT UUID FROM MT_VERTEX WHERE ID = ?)", v);
            db.update("DELETE FROM MT_VERTEX WHERE ID = ?", v);
        }
        removeBase();
        s.symbolRemoved(this);
    }

    @Override
    public List<Long> findEdgeIDs() {
        // Only edges on models of the current workspace count, although remove clears the symbol's
        // vertices on every model.
        return s.db().ids("SELECT ID FROM MT_EDGE WHERE (FROM_SYMBOL_ID = ? OR TO_SYMBOL_ID = ?) AND MODEL_ID IN"
                + " (SELECT ID FROM MT_MODEL WHERE WORKSPACE_ID = ?) ORDER BY ID", id, id, s.ws().getID());
    }

    @Override
    public List<MTAttribute> getAttributes() {
        List<MTAttribute> list = new ArrayList<>();
        for (AttributeTypeImpl type : AttributeTypeImpl.forSymbolType(s, getType())) {
            list.add(new AttributeImpl(s, uuid, type));
        }
        return list;
    }

    @Override
    public List<MTModelHeader> findParticipatesInModels() {
        // Unlike findEdgeIDs, this is not limited to the current workspace.
        return new ArrayList<>(ModelImpl.where(s, "ID IN (SELECT MODEL_ID FROM MT_VERTEX WHERE SYMBOL_ID = ?)", id));
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(ModelImpl.breakdowns(s, uuid));
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        List<String> uuids = new ArrayList<>();
        for (ModelImpl m : ModelImpl.breakdowns(s, uuid)) {
            uuids.add(m.getUUID());
        }
        return uuids;
    }

    @Override
    public List<MTDocumentHeader> getDocuments() {
        // Lists only documents attached directly, those with no PROVIDER_ID; extension providers'
        // documents come from getExtensionDocuments.
        return new ArrayList<>(DocumentImpl.load(s, s.db().ids(
                "SELECT DOCUMENT_ID FROM MT_OBJECT_DOCUMENT WHERE OBJECT_UUID = ? AND PROVIDER_ID IS NULL", uuid)));
    }

    @Override
    public void addDocument(MTDocumentHeader document) {
        // Removing first means that adding the same document twice leaves one row, not two.
        removeDocument(document);
        s.db().update("INSERT INTO MT_OBJECT_DOCUMENT (OBJECT_UUID, DOCUMENT_ID) VALUES (?,?)", uuid, document.getID());
    }

    @Override
    public void removeDocument(MTDocumentHeader document) {
        s.db().update("DELETE FROM MT_OBJECT_DOCUMENT WHERE OBJECT_UUID = ? AND DOCUMENT_ID = ? AND PROVIDER_ID IS NULL",
                uuid, document.getID());
    }

    @Override
    public Collection<String> getExtensionDocumentProviders() {
        return s.db().query("SELECT DISTINCT PROVIDER_ID FROM MT_OBJECT_DOCUMENT WHERE OBJECT_UUID = ?"
                + " AND PROVIDER_ID IS NOT NULL", rs -> rs.getString(1), uuid);
    }

    @Override
    public List<MTDocumentHeader> getExtensionDocuments(String providerID) {
        return new ArrayList<>(DocumentImpl.load(s, s.db().ids(
                "SELECT DOCUMENT_ID FROM MT_OBJECT_DOCUMENT WHERE OBJECT_UUID = ? AND PROVIDER_ID = ?", uuid, providerID)));
    }

    @Override
    public MTModelHeader getOwnerModel() {
        return ownerModelID == null ? null : ModelImpl.byId(s, ownerModelID);
    }

    @Override
    public void setOwnerModel(MTModelHeader model) {
        ownerModelID = model == null ? null : model.getID();
    }

    @Override
    public boolean equals(Object o) {
        // Any symbol header with the same UUID is equal, whatever its class, and hashCode also
        // uses the UUID, so the two agree; a null uuid throws here.
        return o instanceof MTSymbolHeader && uuid.equals(((MTSymbolHeader) o).getUUID());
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
