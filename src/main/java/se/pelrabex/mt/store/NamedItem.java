/*
 * Holds the id, UUID and title of one row of a small settings table and reads those tables into
 * typed lists. The subclasses add only the interface of their kind. The static readers each run
 * one query, in title order, and map the three columns to an instance. Items compare by class and
 * id, and show their title as text.
 */
package se.pelrabex.mt.store;

import java.util.List;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTStatus;

/**
 * A titled setting of the repository kept in a table of its own with id, UUID and title: a
 * category, a status or a document type.
 */
abstract class NamedItem {

    final long id;
    final String uuid;
    final String title;

    NamedItem(long id, String uuid, String title) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
    }

    public long getID() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Comparison needs the exact same class as well as the id, so a Category and a Status that
        // share id 3 are different.
        return o != null && o.getClass() == getClass() && ((NamedItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }

    /** A category objects are sorted into. */
    static class Category extends NamedItem implements MTCategory {
        Category(long id, String uuid, String title) {
            super(id, uuid, title);
        }
    }

    /** A status objects are set to. */
    static class Status extends NamedItem implements MTStatus {
        Status(long id, String uuid, String title) {
            super(id, uuid, title);
        }
    }

    /** A type of document. */
    static class DocumentType extends NamedItem implements MTDocumentType {
        DocumentType(long id, String uuid, String title) {
            super(id, uuid, title);
        }
    }

    static List<Category> categories(DerbyStore s) {
        return s.db().query("SELECT ID, UUID, TITLE FROM MT_CATEGORY ORDER BY TITLE",
                rs -> new Category(rs.getLong(1), rs.getString(2), rs.getString(3)));
    }

    /**
     * Returns only the categories linked to one object through MT_OBJECT_CATEGORY, in title order;
     * an object with no links gives an empty list.
     */
    static List<Category> categories(DerbyStore s, String objectUUID) {
        return s.db().query("SELECT C.ID, C.UUID, C.TITLE FROM MT_CATEGORY C JOIN MT_OBJECT_CATEGORY O"
                + " ON O.CATEGORY_ID = C.ID WHERE O.OBJECT_UUID = ? ORDER BY C.TITLE",
                rs -> new Category(rs.getLong(1), rs.getString(2), rs.getString(3)), objectUUID);
    }

    static List<Status> statuses(DerbyStore s) {
        return s.db().query("SELECT ID, UUID, TITLE FROM MT_STATUS ORDER BY TITLE",
                rs -> new Status(rs.getLong(1), rs.getString(2), rs.getString(3)));
    }

    static Status status(DerbyStore s, long id) {
        // Fetches the first row with that id, the only one expected for a single status.
        return s.db().first("SELECT ID, UUID, TITLE FROM MT_STATUS WHERE ID = ?",
                rs -> new Status(rs.getLong(1), rs.getString(2), rs.getString(3)), id);
    }

    static List<DocumentType> documentTypes(DerbyStore s) {
        return s.db().query("SELECT ID, UUID, TITLE FROM MT_DOCUMENT_TYPE ORDER BY TITLE",
                rs -> new DocumentType(rs.getLong(1), rs.getString(2), rs.getString(3)));
    }
}
