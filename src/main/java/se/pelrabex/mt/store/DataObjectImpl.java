/*
 * Holds the state that stored models and symbols share, and moves it between the object and the
 * database through the store's Db. An object is filled by read from a row or made by insertNew.
 * Setters change only the fields and the lazily read title map, and saveBase writes them back,
 * while category changes go to the database at once. A revision is kept as a full copy:
 * keepRevision clones the row under a fresh UUID, then has the copy take this object's texts,
 * attribute values, categories and documents. Subclasses name the table, look up stored objects
 * and fire revision events.
 */
package se.pelrabex.mt.store;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * What models and symbols share as stored objects: identity, titles per language and prefix,
 * owner and permissions, status and categories, attribute values and revisions.
 */
abstract class DataObjectImpl {

    final DerbyStore s;
    long id;
    String uuid;
    String typeID;
    String prefix;
    String referenceID;
    int revision;
    boolean revisionLocked;
    /**
     * Null when the row's STATUS_ID is SQL NULL, meaning no status is set.
     */
    Long statusID;
    long ownerID;
    long createdByID;
    long modifiedByID;
    Date created;
    Date lastModified;
    /**
     * Final, so getPermissions always hands out the same object; read and insertNew replace only
     * its bits.
     */
    final PermissionsImpl permissions = new PermissionsImpl();
    /**
     * Titles by language id. Null until titles() first reads them, and takeContent sets it back to
     * null so that they are read again.
     */
    Map<Long, String> titles;

    DataObjectImpl(DerbyStore s) {
        this.s = s;
    }

    /**
     * Reads the columns models and symbols share from a row of their table.
     */
    void read(ResultSet rs) throws SQLException {
        id = rs.getLong("ID");
        uuid = rs.getString("UUID");
        typeID = rs.getString("TYPE_ID");
        prefix = rs.getString("PREFIX");
        referenceID = rs.getString("REFERENCE_ID");
        revision = rs.getInt("REVISION");
        // The flag is kept as an integer, nonzero meaning locked; Db.bind writes booleans the same
        // way, as 1 or 0.
        revisionLocked = rs.getInt("REVISION_LOCKED") != 0;
        long st = rs.getLong("STATUS_ID");
        // getLong gives 0 for SQL NULL, so wasNull is what tells "no status" apart from a status
        // with id 0.
        statusID = rs.wasNull() ? null : st;
        ownerID = rs.getLong("OWNER_ID");
        createdByID = rs.getLong("CREATED_BY");
        modifiedByID = rs.getLong("MODIFIED_BY");
        created = rs.getTimestamp("CREATED");
        lastModified = rs.getTimestamp("LAST_MODIFIED");
        permissions.bits = rs.getInt("PERMISSIONS");
    }

    /**
     * @return the table of this kind of object
     */
    abstract String table();

    /**
     * Tells the listeners of this kind of object about a revision operation on this one.
     */
    abstract void fireRevision(RevisionOperationImpl.Kind kind);

    /**
     * @return the object of this kind stored under an id, a revision kept of one included
     */
    abstract DataObjectImpl stored(long objectID);

    /**
     * Inserts the row of a new object with the shared columns, its UUID as its first reference id,
     * its first revision and titles.
     */
    void insertNew(String extraColumns, Object... extraValues) {
        Date now = new Date();
        long user = s.user().getID();
        // A new object is its own first reference, so referenceID takes the UUID before the values
        // below are built; the caller must already have set uuid.
        referenceID = uuid;
        // The nine shared values come first, in the order of the column list below, then the extra
        // ones. extraColumns must begin with a comma and name one column per extra value; for
        // example ", X" with one value gives ten marks.
        Object[] values = new Object[9 + extraValues.length];
        Object[] base = {uuid, referenceID, s.ws().getID(), typeID, user, user, user, now, now};
        System.arraycopy(base, 0, values, 0, base.length);
        System.arraycopy(extraValues, 0, values, base.length, extraValues.length);
        // Permissions start as the current user's defaults for this repository; the cast expects
        // the store's own PermissionsImpl.
        permissions.bits = ((PermissionsImpl) s.getCurrentUser().getDefaultPermissions(s.repo().getID())).bits;
        id = s.db().insert("INSERT INTO " + table()
                + " (UUID, REFERENCE_ID, WORKSPACE_ID, TYPE_ID, OWNER_ID, CREATED_BY, MODIFIED_BY, CREATED, LAST_MODIFIED"
                + extraColumns + ") VALUES (" + Db.marks(values.length) + ")", values);
        // The permission bits go in with a second statement, once the row has its generated id.
        s.db().update("UPDATE " + table() + " SET PERMISSIONS = ? WHERE ID = ?", permissions.bits, id);
        // Every object starts in the revision table at revision 1 with parent revision 0, keyed by
        // both its UUID and its id.
        s.db().update("INSERT INTO MT_REVISION (OBJECT_UUID, OBJECT_ID, REVISION, PARENT_REVISION) VALUES (?,?,1,0)",
                uuid, id);
        revision = 1;
        ownerID = createdByID = modifiedByID = user;
        created = lastModified = now;
        // An empty map, not null, so titles() does not read texts a new object cannot have yet,
        // and saveBase writes only the titles that get set.
        titles = new java.util.HashMap<>();
    }

    /**
     * Stores the shared columns and the titles.
     */
    void saveBase() {
        // The modifier and the time are set before the update, so the fields and the row agree.
        modifiedByID = s.user().getID();
        lastModified = new Date();
        s.db().update("UPDATE " + table() + " SET TYPE_ID = ?, PREFIX = ?, REFERENCE_ID = ?, STATUS_ID = ?,"
                + " PERMISSIONS = ?, MODIFIED_BY = ?, LAST_MODIFIED = ? WHERE ID = ?",
                typeID, prefix, referenceID, statusID, permissions.bits, modifiedByID, lastModified, id);
        // titles() loads the map first if it is null, so the stored titles are rewritten even when
        // none was changed.
        Texts.write(s.db(), uuid, Texts.TITLE, titles());
    }

    /**
     * Keeps the content of this object's current revision as an object of its own: a copy of its
     * row under a new UUID, locked and in no workspace, so that no list of the workspace's
     * objects holds it.
     *
     * @return the id of the copy
     */
    long keepRevision() {
        String copyUUID = java.util.UUID.randomUUID().toString();
        // copy returns new ids keyed by old ids, so get(id) picks the copy of this one row. The
        // copy keeps every other column of the row, including its revision number.
        long copyID = s.db().copy(table(), "ID", id, row -> {
            row.put("UUID", copyUUID);
            row.put("WORKSPACE_ID", 0L);
            row.put("REVISION_LOCKED", true);
        }).get(id);
        // The texts and other rows are keyed by UUID, which the copy does not share, so they are
        // copied over to its new UUID in a separate step.
        stored(copyID).takeContent(this);
        return copyID;
    }

    /**
     * Makes this object's content that of another object of its kind: prefix, reference id,
     * status, and the texts, attribute values, categories and documents kept under its UUID.
     */
    void takeContent(DataObjectImpl from) {
        Db db = s.db();
        for (String t : new String[] {"MT_TEXT", "MT_ATTRIBUTE_VALUE", "MT_OBJECT_CATEGORY", "MT_OBJECT_DOCUMENT"}) {
            // This object's own rows are deleted first, so that afterwards only from's rows remain
            // rather than a mix of both.
            db.update("DELETE FROM " + t + " WHERE OBJECT_UUID = ?", uuid);
            db.copy(t, "OBJECT_UUID", from.uuid, row -> row.put("OBJECT_UUID", uuid));
        }
        prefix = from.prefix;
        referenceID = from.referenceID;
        statusID = from.statusID;
        // The title map is dropped so that the next titles() call reads the copied texts.
        titles = null;
        // Only these three columns follow from; this row's type, owner, permissions and revision
        // stay as they are.
        db.update("UPDATE " + table() + " SET PREFIX = ?, REFERENCE_ID = ?, STATUS_ID = ? WHERE ID = ?",
                prefix, referenceID, statusID, id);
    }

    /**
     * Deletes the rows of this object, a revision kept of one among them, telling no listener.
     */
    void removeRows() {
        removeBase();
    }

    /**
     * Deletes the row, the revisions kept of this object and everything kept under its UUID.
     */
    void removeBase() {
        Db db = s.db();
        // Kept copies are found through MT_REVISION rows of this UUID with another id. They must
        // be removed before that table is cleared below, or they could no longer be found.
        for (Long kept : db.ids("SELECT OBJECT_ID FROM MT_REVISION WHERE OBJECT_UUID = ? AND OBJECT_ID <> ?", uuid, id)) {
            stored(kept).removeRows();
        }
        for (String t : new String[] {"MT_TEXT", "MT_OBJECT_CATEGORY", "MT_ATTRIBUTE_VALUE", "MT_REVISION",
            "MT_REVISION_LOG", "MT_BREAKDOWN", "MT_OBJECT_DOCUMENT", "MT_LABEL_BOUNDS"}) {
            db.update("DELETE FROM " + t + " WHERE OBJECT_UUID = ?", uuid);
        }
        // The object's own row goes last.
        db.update("DELETE FROM " + table() + " WHERE ID = ?", id);
    }

    Map<Long, String> titles() {
        // Read on first use. The same map is then returned and changed in place by the setters.
        if (titles == null) {
            titles = Texts.read(s.db(), uuid, Texts.TITLE);
        }
        return titles;
    }

    public long getID() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTypeID() {
        return typeID;
    }

    public String getTitle() {
        return getTitle(s.lang());
    }

    public String getTitle(MTLanguage language) {
        String raw = getRawTitle(language);
        // The prefix joins the title with one space: prefix "A1" and raw title "Pump" give "A1
        // Pump". A null or empty prefix leaves the raw title alone.
        return prefix == null || prefix.isEmpty() ? raw : prefix + " " + raw;
    }

    public String getRawTitle() {
        return getRawTitle(s.lang());
    }

    public String getRawTitle(MTLanguage language) {
        return Texts.pick(s, titles(), Texts.id(language));
    }

    public void setTitle(String title) {
        setTitle(s.lang(), title);
    }

    public void setTitle(MTLanguage language, String title) {
        // Changes only the map; nothing is stored until saveBase.
        titles().put(language.getID(), title);
    }

    public boolean isTranslated() {
        return isTranslated(s.lang());
    }

    public boolean isTranslated(MTLanguage language) {
        // A language counts as translated only when a non-null title is kept for it; a null
        // language never does.
        return language != null && titles().get(language.getID()) != null;
    }

    /**
     * Marks the title in a language as written (from the title shown now) or takes it away.
     */
    public void setTranslated(MTLanguage language, boolean translated) {
        if (!translated) {
            // The key stays with a null value, which isTranslated reads as not translated.
            titles().put(language.getID(), null);
        } else if (titles().get(language.getID()) == null) {
            // The title shown now, as getRawTitle picks it, becomes this language's own title.
            titles().put(language.getID(), getRawTitle(language));
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getReferenceID() {
        return referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    public int getRevision() {
        return revision;
    }

    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public List<MTRevisionInfo> findRevisions() {
        // LOCKED is an integer, read as true when nonzero; rows come in ascending revision order.
        return s.db().query("SELECT OBJECT_ID, REVISION, PARENT_REVISION, LOCKED FROM MT_REVISION"
                + " WHERE OBJECT_UUID = ? ORDER BY REVISION", rs -> new RevisionOperationImpl.Info(
                        rs.getLong(1), rs.getInt(2), rs.getInt(3), rs.getInt(4) != 0), uuid);
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        return RevisionOperationImpl.log(s, uuid);
    }

    public MTRevisionOperation createRevision() {
        // Only a revert needs a revision number; the other operations pass 0.
        return new RevisionOperationImpl(this, RevisionOperationImpl.Kind.CREATED, 0);
    }

    public MTRevisionOperation lockRevision() {
        return new RevisionOperationImpl(this, RevisionOperationImpl.Kind.LOCKED, 0);
    }

    public MTRevisionOperation changeRevision() {
        return new RevisionOperationImpl(this, RevisionOperationImpl.Kind.CHANGED, 0);
    }

    public MTRevisionOperation revertToRevision(MTRevisionInfo info) {
        return new RevisionOperationImpl(this, RevisionOperationImpl.Kind.REVERTED, info.getRevision());
    }

    public List<MTCategoryHeader> getCategories() {
        return new ArrayList<>(NamedItem.categories(s, uuid));
    }

    public void addCategory(MTCategoryHeader category) {
        // Deleting first keeps a single row per object and category when the same category is
        // added twice.
        removeCategory(category);
        s.db().update("INSERT INTO MT_OBJECT_CATEGORY (OBJECT_UUID, CATEGORY_ID) VALUES (?,?)", uuid, category.getID());
    }

    public void removeCategory(MTCategoryHeader category) {
        s.db().update("DELETE FROM MT_OBJECT_CATEGORY WHERE OBJECT_UUID = ? AND CATEGORY_ID = ?", uuid, category.getID());
    }

    public MTStatusHeader getStatus() {
        return statusID == null ? null : NamedItem.status(s, statusID);
    }

    public void setStatus(MTStatusHeader status) {
        // Only the field changes; saveBase stores it.
        statusID = status == null ? null : status.getID();
    }

    public MTUserHeader getOwner() {
        return UserImpl.byId(s, ownerID);
    }

    /**
     * @return the one group of a local repository
     */
    public MTGroupHeader getGroup() {
        return UserImpl.LOCAL_GROUP;
    }

    public MTUserHeader getCreatedBy() {
        return UserImpl.byId(s, createdByID);
    }

    public MTUserHeader getLastModifiedBy() {
        return UserImpl.byId(s, modifiedByID);
    }

    public String getOwnerName() {
        MTUserHeader u = getOwner();
        return u == null ? null : u.getFullName();
    }

    public String getLastModifiedByName() {
        MTUserHeader u = getLastModifiedBy();
        return u == null ? null : u.getFullName();
    }

    public MTPermissions getPermissions() {
        return permissions;
    }

    public boolean canUserRead(MTUser user) {
        return permissions.allows(repositoryUser(user), ownerID, 0);
    }

    public boolean canUserWrite(MTUser user) {
        return permissions.allows(repositoryUser(user), ownerID, 1);
    }

    /**
     * @return the repository's record of the user the repository is open as when the user is that
     *         one (on a server the store's current user is the server's record), else the user
     */
    private MTUser repositoryUser(MTUser user) {
        UserImpl current = s.user();
        return current != null && current.equals(user) ? current : user;
    }

    public MTEditState getEditState() {
        // Write permission is checked for the store's current user.
        boolean write = canUserWrite(s.user());
        // Editable needs write permission, an unlocked revision and an unlocked workspace. These
        // two values are taken once, when the state is made.
        boolean editable = write && !revisionLocked && !s.ws().isLocked();
        return new MTEditState() {
            @Override
            public boolean isEditable() {
                return editable;
            }

            @Override
            public boolean hasWritePermission() {
                return write;
            }

            @Override
            public boolean isRevisionLocked() {
                // Unlike the other two answers, this one reads the object's field at each call.
                return revisionLocked;
            }
        };
    }

    public MTAttribute getAttribute(MTAttributeType type) {
        // The type must be an AttributeTypeImpl, or the cast fails.
        return new AttributeImpl(s, uuid, (AttributeTypeImpl) type);
    }

    public MTAttribute findAttributeByType(String typeUUID) {
        AttributeTypeImpl type = AttributeTypeImpl.byUUID(s, typeUUID);
        AttributeImpl a = type == null ? null : new AttributeImpl(s, uuid, type);
        // Null both when no attribute type has the UUID and when this object holds no value of
        // that type.
        return a != null && a.hasValue() ? a : null;
    }
}
