/*
 * Wraps one MT_DOCUMENT row as an editable document. load builds instances from rows in bulk, and
 * the public constructor makes an unsaved one. Titles, contents and type links are read lazily on
 * first access and then cached, so a loaded document queries only the collections it actually
 * uses. A new document starts with empty collections and id 0. save inserts it, keeps the
 * generated id and sets its owner and creation time, while later saves only restamp the modifier
 * and time before writing the texts and, if they were touched, the type links.
 */
package se.pelrabex.mt.store;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A document of the repository with its titles and contents per language and its document
 * types. Documents are equal when their ids are; a new one has the id 0 until it is saved.
 */
class DocumentImpl implements MTDocument {

    /**
     * The store through which every lazy read and every save reaches the database, current
     * language and current user.
     */
    private final DerbyStore s;
    /**
     * 0 until the first save inserts the row; equals, hashCode and the type query all key on it.
     */
    private long id;
    private final String uuid;
    private final String contentSource;
    private long ownerID;
    private long modifiedByID;
    private Date created;
    private Date lastModified;
    /**
     * Null for a loaded document until titles() fills it, keyed by language id.
     */
    private Map<Long, String> titles;
    private Map<Long, String> contents;
    /**
     * Null means the links were never read or set, so save leaves the stored links as they are.
     */
    private List<MTDocumentTypeHeader> types;

    /**
     * Leaves titles, contents and types null so they load on first use rather than with the row.
     */
    private DocumentImpl(DerbyStore s, ResultSet rs) throws SQLException {
        this.s = s;
        id = rs.getLong("ID");
        uuid = rs.getString("UUID");
        contentSource = rs.getString("CONTENT_SOURCE");
        ownerID = rs.getLong("OWNER_ID");
        modifiedByID = rs.getLong("MODIFIED_BY");
        created = rs.getTimestamp("CREATED");
        lastModified = rs.getTimestamp("LAST_MODIFIED");
    }

    /**
     * A new document, stored when it is saved.
     */
    DocumentImpl(DerbyStore s, String uuid, String contentSource) {
        this.s = s;
        this.uuid = uuid;
        this.contentSource = contentSource;
        titles = new HashMap<>();
        contents = new HashMap<>();
        types = new ArrayList<>();
    }

    /**
     * @return the documents with those ids, in the order of the ids
     */
    static List<DocumentImpl> load(DerbyStore s, List<Long> ids) {
        // Rows come back in whatever order the database picks, so they are keyed by id and
        // reordered below.
        Map<Long, DocumentImpl> found = new HashMap<>();
        // Skips the query when there are no ids, since an IN list needs at least one entry.
        if (!ids.isEmpty()) {
            for (DocumentImpl d : s.db().query("SELECT * FROM MT_DOCUMENT WHERE ID IN (" + Db.marks(ids.size()) + ")",
                    rs -> new DocumentImpl(s, rs), ids.toArray())) {
                found.put(d.id, d);
            }
        }
        List<DocumentImpl> result = new ArrayList<>();
        // Walks the requested ids to keep their order: an id with no row is dropped, and a
        // repeated id yields the same instance again, e.g. ids [7, 3, 7] with both rows present
        // give [d7, d3, d7].
        for (Long i : ids) {
            if (found.containsKey(i)) {
                result.add(found.get(i));
            }
        }
        return result;
    }

    private Map<Long, String> titles() {
        if (titles == null) {
            // setTitle also goes through here, so an edit is added to the stored titles instead of
            // replacing them.
            titles = Texts.read(s.db(), uuid, Texts.TITLE);
        }
        return titles;
    }

    private Map<Long, String> contents() {
        if (contents == null) {
            contents = Texts.read(s.db(), uuid, Texts.CONTENT);
        }
        return contents;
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
    public String getTitle() {
        return getTitle(s.lang());
    }

    @Override
    public String getTitle(MTLanguage language) {
        // Which title is chosen, including for a null language, is left to Texts.pick and
        // Texts.id.
        return Texts.pick(s, titles(), Texts.id(language));
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        // Kept in memory only until save writes the whole map.
        titles().put(language.getID(), title);
    }

    @Override
    public URL getIcon() {
        try {
            // A managed content source gets the text-document icon and any other source, null
            // included, gets the empty one; null is returned when the URL cannot be built, as
            // happens when no handler for the icon scheme is registered.
            return new URL("MANAGED".equals(contentSource) ? "icon:o16/document_text.png" : "icon:o16/document_empty.png");
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public List<String> getTypeTitles() {
        List<String> result = new ArrayList<>();
        // Goes through getTypes so the links load on first use; the titles follow the cached
        // order, which is by title when read from the database and as given when set.
        for (MTDocumentTypeHeader type : getTypes()) {
            result.add(type.getTitle());
        }
        return result;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String getOwnerName() {
        // The name is resolved anew on each call, and a missing user gives null rather than an
        // error.
        MTUserHeader u = UserImpl.byId(s, ownerID);
        return u == null ? null : u.getFullName();
    }

    @Override
    public String getLastModifiedByName() {
        MTUserHeader u = UserImpl.byId(s, modifiedByID);
        return u == null ? null : u.getFullName();
    }

    @Override
    public MTDocument expand() {
        return this;
    }

    @Override
    public String getContentSource() {
        return contentSource;
    }

    @Override
    public String getContent(MTLanguage language) {
        // A null language or a language with no stored content both yield null.
        return language == null ? null : contents().get(language.getID());
    }

    @Override
    public void setContent(MTLanguage language, String content) {
        contents().put(language.getID(), content);
    }

    @Override
    public List<MTDocumentTypeHeader> getTypes() {
        if (types == null) {
            // Read once and cached, sorted by title, each row becoming a NamedItem.DocumentType
            // header.
            types = new ArrayList<>(s.db().query("SELECT T.ID, T.UUID, T.TITLE FROM MT_DOCUMENT_TYPE T JOIN"
                    + " MT_DOCUMENT_DOCUMENT_TYPE D ON D.DOCUMENT_TYPE_ID = T.ID WHERE D.DOCUMENT_ID = ? ORDER BY T.TITLE",
                    rs -> new NamedItem.DocumentType(rs.getLong(1), rs.getString(2), rs.getString(3)), id));
        }
        // Returns a copy so callers cannot change the cache; only setTypes replaces it.
        return new ArrayList<>(types);
    }

    @Override
    public void setTypes(List<? extends MTDocumentTypeHeader> types) {
        // Copies the caller's list, so later changes to it do not reach the links that save
        // writes.
        this.types = new ArrayList<>(types);
    }

    @Override
    public void save() {
        // Every save stamps the current user and time, whether or not anything changed.
        modifiedByID = s.user().getID();
        lastModified = new Date();
        // Id 0 marks a document never inserted: its owner and creation time are set here, once,
        // and the generated key becomes its id.
        if (id == 0) {
            ownerID = modifiedByID;
            created = lastModified;
            id = s.db().insert("INSERT INTO MT_DOCUMENT (UUID, WORKSPACE_ID, CONTENT_SOURCE, OWNER_ID, MODIFIED_BY,"
                    + " CREATED, LAST_MODIFIED) VALUES (?,?,?,?,?,?,?)", uuid, s.ws().getID(), contentSource, ownerID,
                    modifiedByID, created, lastModified);
        } else {
            // An update touches only the modifier and time; uuid, content source, owner, workspace
            // and creation never change after insert.
            s.db().update("UPDATE MT_DOCUMENT SET MODIFIED_BY = ?, LAST_MODIFIED = ? WHERE ID = ?", modifiedByID,
                    lastModified, id);
        }
        // Texts are keyed by uuid, and an unread collection is loaded first, so it is written back
        // just as it was stored.
        Texts.write(s.db(), uuid, Texts.TITLE, titles());
        Texts.write(s.db(), uuid, Texts.CONTENT, contents());
        // Links are replaced wholesale, only when they were read or set: all rows for this id are
        // deleted, then one is inserted per type; this runs after the insert so id is already the
        // new key.
        if (types != null) {
            s.db().update("DELETE FROM MT_DOCUMENT_DOCUMENT_TYPE WHERE DOCUMENT_ID = ?", id);
            for (MTDocumentTypeHeader type : types) {
                s.db().update("INSERT INTO MT_DOCUMENT_DOCUMENT_TYPE (DOCUMENT_ID, DOCUMENT_TYPE_ID) VALUES (?,?)", id,
                        type.getID());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so a reloaded copy equals the original and any two unsaved documents
        // (both id 0) are equal.
        return o instanceof DocumentImpl && ((DocumentImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // Uses the title in the store's current language, so the text changes with the language.
        return getTitle();
    }
}
