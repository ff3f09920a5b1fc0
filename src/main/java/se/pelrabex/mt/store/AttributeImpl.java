/*
 * Ties one attribute type to one object by its UUID and reads or writes the per-language value
 * straight in the MT_ATTRIBUTE_VALUE table through the store's db helper, with no value cached in
 * the object.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The value of one attribute type on one object, per language; setting it stores it at once.
 */
class AttributeImpl implements MTAttribute {

    private final DerbyStore s;
    private final String objectUUID;
    private final AttributeTypeImpl type;

    AttributeImpl(DerbyStore s, String objectUUID, AttributeTypeImpl type) {
        this.s = s;
        this.objectUUID = objectUUID;
        this.type = type;
    }

    /**
     * @return true if the object has a value of this type in some language
     */
    boolean hasValue() {
        // Counts rows in every language, so a value in just one language makes this true.
        return s.db().number("SELECT COUNT(*) FROM MT_ATTRIBUTE_VALUE WHERE OBJECT_UUID = ? AND ATTRIBUTE_TYPE_ID = ?",
                objectUUID, type.id) > 0;
    }

    @Override
    public MTAttributeTypeHeader getType() {
        return type;
    }

    @Override
    public String getData() {
        // The store's current language picks the row; with no current language the result is null.
        MTLanguage l = s.lang();
        return l == null ? null : s.db().string("SELECT CONTENT FROM MT_ATTRIBUTE_VALUE WHERE OBJECT_UUID = ?"
                + " AND ATTRIBUTE_TYPE_ID = ? AND LANGUAGE_ID = ?", objectUUID, type.id, l.getID());
    }

    @Override
    public void setData(String data) {
        setData(s.lang(), data);
    }

    @Override
    public void setData(MTLanguage language, String data) {
        // The old row is deleted before the insert, so this code keeps at most one value per
        // object, type and language; null data just removes the value.
        s.db().update("DELETE FROM MT_ATTRIBUTE_VALUE WHERE OBJECT_UUID = ? AND ATTRIBUTE_TYPE_ID = ? AND LANGUAGE_ID = ?",
                objectUUID, type.id, language.getID());
        if (data != null) {
            s.db().update("INSERT INTO MT_ATTRIBUTE_VALUE (OBJECT_UUID, ATTRIBUTE_TYPE_ID, LANGUAGE_ID, CONTENT)"
                    + " VALUES (?,?,?,?)", objectUUID, type.id, language.getID(), data);
        }
    }
}
