/*
 * Holds one MT_LAYER_TYPE row and its per-model view. all() loads every type in id order, and
 * layer() pairs a type with a model as a Layer whose opacity lives in MT_MODEL_LAYER, one row per
 * model and type. A Layer reads and writes that row through the store's Db on each call and keeps
 * no copy. Removing a type clears it from vertices and deletes its model rows before the type row.
 */
package se.pelrabex.mt.store;

import java.util.List;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * A kind of layer of the repository; the first (lowest id) is the default layer every model
 * has. Layer types are equal when their ids are.
 */
class LayerTypeImpl implements MTLayerType {

    private final DerbyStore s;
    /**
     * Package-visible because Layer uses it as the key into MT_MODEL_LAYER; 0 until a new type is
     * saved.
     */
    long id;
    private final String uuid;
    private String title;
    private final String modelTypeID;
    private Integer zOrder;

    LayerTypeImpl(DerbyStore s, long id, String uuid, String title, String modelTypeID, Integer zOrder) {
        this.s = s;
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.modelTypeID = modelTypeID;
        this.zOrder = zOrder;
    }

    static List<LayerTypeImpl> all(DerbyStore s) {
        // Z_ORDER is read with getObject, so a null column stays null instead of becoming 0.
        return s.db().query("SELECT ID, UUID, TITLE, MODEL_TYPE_ID, Z_ORDER FROM MT_LAYER_TYPE ORDER BY ID",
                rs -> new LayerTypeImpl(s, rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        (Integer) rs.getObject(5)));
    }

    /**
     * @return the layer of this type on a model
     */
    MTCompleteLayer layer(ModelImpl model) {
        return new Layer(this, model);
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
    public void setZOrder(Integer zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the layer type; a new one (id 0) is inserted.
     */
    @Override
    public void save() {
        // Db.save returns the row's id, which replaces 0 for a new type.
        id = s.db().save("MT_LAYER_TYPE", new String[] {"UUID", "TITLE", "MODEL_TYPE_ID", "Z_ORDER"},
                new Object[] {uuid, title, modelTypeID, zOrder}, id);
    }

    /**
     * Removes the layer type; the vertices on it go back to the default layer.
     */
    @Override
    public void remove() {
        // Vertices get a null LAYER_TYPE_ID instead of being deleted; the MT_MODEL_LAYER rows go
        // next because they point at this type.
        s.db().update("UPDATE MT_VERTEX SET LAYER_TYPE_ID = NULL WHERE LAYER_TYPE_ID = ?", id);
        s.db().update("DELETE FROM MT_MODEL_LAYER WHERE LAYER_TYPE_ID = ?", id);
        s.db().update("DELETE FROM MT_LAYER_TYPE WHERE ID = ?", id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by id alone, so two unsaved types (id 0) are equal.
        return o instanceof LayerTypeImpl && ((LayerTypeImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * A layer of a model, showing one layer type with an opacity kept for that model; layers are
     * equal when their types and models are.
     */
    private static final class Layer implements MTCompleteLayer {
        private final LayerTypeImpl type;
        private final ModelImpl model;

        Layer(LayerTypeImpl type, ModelImpl model) {
            this.type = type;
            this.model = model;
        }

        @Override
        public MTLayerType getLayerType() {
            return type;
        }

        @Override
        public float getOpacity() {
            // Opacity is read from the database on every call; with no row for this model and type
            // it is 1.
            Float opacity = type.s.db().first("SELECT OPACITY FROM MT_MODEL_LAYER WHERE MODEL_ID = ? AND LAYER_TYPE_ID = ?",
                    rs -> rs.getFloat(1), model.id, type.id);
            return opacity == null ? 1 : opacity;
        }

        @Override
        public void setOpacity(float opacity) {
            Db db = type.s.db();
            // Updates first and inserts only when no row changed, so each model and type pair gets
            // one row; the first setOpacity(0.5f) on a pair inserts, and a later one updates.
            if (db.update("UPDATE MT_MODEL_LAYER SET OPACITY = ? WHERE MODEL_ID = ? AND LAYER_TYPE_ID = ?", opacity,
                    model.id, type.id) == 0) {
                db.update("INSERT INTO MT_MODEL_LAYER (MODEL_ID, LAYER_TYPE_ID, OPACITY) VALUES (?,?,?)", model.id,
                        type.id, opacity);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Layer && ((Layer) o).type.equals(type) && ((Layer) o).model.equals(model);
        }

        @Override
        public int hashCode() {
            // Hashes by type alone; equal layers share a type, so this agrees with equals.
            return type.hashCode();
        }
    }
}
