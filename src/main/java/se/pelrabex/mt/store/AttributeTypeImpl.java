/*
 * Wraps a row of MT_ATTRIBUTE_TYPE together with its links in MT_ATTRIBUTE_SYMBOL_TYPE and
 * MT_ATTRIBUTE_VISIBILITY. The static finders build instances from query rows through the private
 * constructor, which reads the columns by position. Model and symbol type connections are written
 * to the database at once and reported through the store's attributeTypeChanged. Visibility
 * changes are written without any notice, and save writes the cached fields back.
 */
package se.pelrabex.mt.store;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * An attribute type of the repository: its title, data type and refinement, where models and
 * symbol types show it (kept at once, and told to the store's attribute type listeners) and on
 * which objects of which model types it is visible.
 */
class AttributeTypeImpl implements MTAttributeType {

    /**
     * The constructor reads these columns by position, so the explicit column list in
     * forSymbolType must keep the same order.
     */
    private static final String COLUMNS = "ID, UUID, TITLE, DATA_TYPE, REFINEMENT, ICON_URL, MODEL_POS";

    private final DerbyStore s;
    /**
     * Database key, and the only thing equals and hashCode look at.
     */
    final long id;
    private final String uuid;
    private String title;
    private String dataType;
    private String refinement;
    private String iconURL;
    /**
     * Null when the type is not shown on models; otherwise its position among the model
     * attributes.
     */
    private Integer modelPosition;

    private AttributeTypeImpl(DerbyStore s, ResultSet rs) throws SQLException {
        this.s = s;
        id = rs.getLong(1);
        uuid = rs.getString(2);
        title = rs.getString(3);
        dataType = rs.getString(4);
        refinement = rs.getString(5);
        iconURL = rs.getString(6);
        // getInt returns 0 for SQL NULL, so wasNull is needed to tell an unconnected type from one
        // at position 0.
        int pos = rs.getInt(7);
        modelPosition = rs.wasNull() ? null : pos;
    }

    static List<AttributeTypeImpl> all(DerbyStore s) {
        return s.db().query("SELECT " + COLUMNS + " FROM MT_ATTRIBUTE_TYPE ORDER BY TITLE", rs -> new AttributeTypeImpl(s, rs));
    }

    static List<AttributeTypeImpl> forSymbolType(DerbyStore s, SymbolType type) {
        // The columns carry the A alias because the joined table is queried too. Rows come back in
        // the order of their position within the symbol type.
        return s.db().query("SELECT A.ID, A.UUID, A.TITLE, A.DATA_TYPE, A.REFINEMENT, A.ICON_URL, A.MODEL_POS"
                + " FROM MT_ATTRIBUTE_TYPE A JOIN MT_ATTRIBUTE_SYMBOL_TYPE T ON T.ATTRIBUTE_TYPE_ID = A.ID"
                + " WHERE T.SYMBOL_TYPE_ID = ? ORDER BY T.POS", rs -> new AttributeTypeImpl(s, rs), type.getID());
    }

    static AttributeTypeImpl byUUID(DerbyStore s, String uuid) {
        return s.db().first("SELECT " + COLUMNS + " FROM MT_ATTRIBUTE_TYPE WHERE UUID = ?", rs -> new AttributeTypeImpl(s, rs), uuid);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public URL getIconURL() {
        try {
            // Stored text that is not a valid URL gives null, the same as having no icon.
            return iconURL == null ? null : new URL(iconURL);
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public String getRefinement() {
        return refinement;
    }

    @Override
    public boolean isConnectedToModels() {
        return modelPosition != null;
    }

    @Override
    public int getConnectedToModelPosition() {
        return modelPosition == null ? -1 : modelPosition;
    }

    @Override
    public void connectToModels() {
        // The number of types already connected becomes the new position, placing this one last:
        // with types at 0, 1 and 2, it gets 3.
        connectToModels((int) s.db().number("SELECT COUNT(*) FROM MT_ATTRIBUTE_TYPE WHERE MODEL_POS IS NOT NULL"));
    }

    @Override
    public void connectToModels(int position) {
        // The field, the row and the listeners are updated in that order, so listeners already see
        // the new position.
        modelPosition = position;
        s.db().update("UPDATE MT_ATTRIBUTE_TYPE SET MODEL_POS = ? WHERE ID = ?", position, id);
        s.attributeTypeChanged(this);
    }

    @Override
    public void removeFromModels() {
        modelPosition = null;
        s.db().update("UPDATE MT_ATTRIBUTE_TYPE SET MODEL_POS = NULL WHERE ID = ?", id);
        s.attributeTypeChanged(this);
    }

    @Override
    public void connectToSymbolType(SymbolType type) {
        // The default position is the number of attribute types already linked to that symbol
        // type, counted before any existing link of this type is removed.
        connectToSymbolType(type, (int) s.db().number(
                "SELECT COUNT(*) FROM MT_ATTRIBUTE_SYMBOL_TYPE WHERE SYMBOL_TYPE_ID = ?", type.getID()));
    }

    @Override
    public void connectToSymbolType(SymbolType type, int position) {
        // Removing first keeps at most one link per attribute type and symbol type. The removal
        // also notifies the listeners, and they hear of the change again after the insert.
        removeFromSymbolType(type);
        s.db().update("INSERT INTO MT_ATTRIBUTE_SYMBOL_TYPE (ATTRIBUTE_TYPE_ID, SYMBOL_TYPE_ID, POS) VALUES (?,?,?)",
                id, type.getID(), position);
        s.attributeTypeChanged(this);
    }

    @Override
    public void removeFromSymbolType(SymbolType type) {
        s.db().update("DELETE FROM MT_ATTRIBUTE_SYMBOL_TYPE WHERE ATTRIBUTE_TYPE_ID = ? AND SYMBOL_TYPE_ID = ?",
                id, type.getID());
        s.attributeTypeChanged(this);
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        // LinkedHashMap keeps the position order of the query, and symbol types are found from
        // their stored ID text through the store's type lookup.
        Map<SymbolType, Integer> map = new LinkedHashMap<>();
        TypeLookup types = s.types();
        s.db().query("SELECT SYMBOL_TYPE_ID, POS FROM MT_ATTRIBUTE_SYMBOL_TYPE WHERE ATTRIBUTE_TYPE_ID = ? ORDER BY POS",
                rs -> map.put(types.symbolType(rs.getString(1)), rs.getInt(2)), id);
        return map;
    }

    /**
     * @return the visibility set for objects of a type in models of a type; visible when none
     *         was set
     */
    @Override
    public boolean isVisible(ModelType modelType, Type objectType) {
        Long v = s.db().first("SELECT VISIBLE FROM MT_ATTRIBUTE_VISIBILITY WHERE ATTRIBUTE_TYPE_ID = ?"
                + " AND MODEL_TYPE_ID = ? AND OBJECT_TYPE_ID = ?", rs -> rs.getLong(1), id, modelType.getID(),
                objectType.getID());
        // Any nonzero VISIBLE value counts as visible.
        return v == null || v != 0;
    }

    @Override
    public void setVisibility(ModelType modelType, Type objectType, boolean visible) {
        // Delete followed by insert leaves exactly one row for the attribute type, model type and
        // object type; no listener is told.
        s.db().update("DELETE FROM MT_ATTRIBUTE_VISIBILITY WHERE ATTRIBUTE_TYPE_ID = ? AND MODEL_TYPE_ID = ?"
                + " AND OBJECT_TYPE_ID = ?", id, modelType.getID(), objectType.getID());
        s.db().update("INSERT INTO MT_ATTRIBUTE_VISIBILITY (ATTRIBUTE_TYPE_ID, MODEL_TYPE_ID, OBJECT_TYPE_ID, VISIBLE)"
                + " VALUES (?,?,?,?)", id, modelType.getID(), objectType.getID(), visible);
    }

    @Override
    public void save() {
        // Writes every cached field, including the model position, over the row with this id.
        s.db().update("UPDATE MT_ATTRIBUTE_TYPE SET TITLE = ?, DATA_TYPE = ?, REFINEMENT = ?, ICON_URL = ?,"
                + " MODEL_POS = ? WHERE ID = ?", title, dataType, refinement, iconURL, modelPosition, id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeTypeImpl && ((AttributeTypeImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
