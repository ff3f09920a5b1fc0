/*
 * Serves repository-wide reads and writes by running SQL through the store's database and wrapping
 * the rows in the store's Impl classes. When the connection is a ServerRepositoryConnection,
 * users, groups and roles are handed to the server's record of the repository. The title and
 * colour scheme title are held in memory and written only by save. The resolved colour scheme is
 * cached until reloadColorScheme or setColorScheme clears it. Snapshots copy every table into a
 * schema named after the new workspace's id.
 */
package se.pelrabex.mt.store;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The repository of an open connection (its one row in {@code MT_REPOSITORY}) and the settings
 * its objects share. On a server its groups and roles are the server's.
 */
class RepositoryImpl implements MTRepository {

    /** The id of every local repository: its database holds only itself. */
    static final long LOCAL_ID = 1;

    private final DerbyStore s;
    private final long id;
    private final String uuid;
    private String title;
    /**
     * The name the scheme is looked up by; null means none is set.
     */
    private String colorSchemeTitle;
    /**
     * Cached result of getCurrentColorScheme; null makes the next call resolve it again.
     */
    private MTColorScheme colorScheme;

    RepositoryImpl(DerbyStore s) {
        this.s = s;
        // The id comes from the connection, but the row is read by LOCAL_ID because a local
        // database holds only one repository row.
        id = s.localConnection().getRepositoryID();
        String[] row = s.db().first("SELECT UUID, TITLE, COLOR_SCHEME FROM MT_REPOSITORY WHERE ID = ?",
                rs -> new String[] {rs.getString(1), rs.getString(2), rs.getString(3)}, LOCAL_ID);
        uuid = row[0];
        title = row[1];
        colorSchemeTitle = row[2];
    }

    /**
     * A repository known by the record a server keeps of it; its content is read once it is open.
     */
    RepositoryImpl(DerbyStore s, long id, String uuid, String title) {
        // colorSchemeTitle is left null here, so findColorScheme gives null until
        // reloadColorScheme reads the stored name.
        this.s = s;
        this.id = id;
        this.uuid = uuid;
        this.title = title;
    }

    WorkspaceImpl workspace(long id) {
        // LOCKED is stored as an int; any nonzero value means locked.
        return s.db().first("SELECT ID, TITLE, LOCKED FROM MT_WORKSPACE WHERE ID = ?",
                rs -> new WorkspaceImpl(s, rs.getLong(1), rs.getString(2), rs.getInt(3) != 0), id);
    }

    List<MTLanguage> languages() {
        // Languages come in id order, and the int IS_DEFAULT becomes a boolean, nonzero meaning
        // default.
        return s.db().query("SELECT ID, UUID, TITLE, LOCALE_NAME, HYPHENATION, IS_DEFAULT FROM MT_LANGUAGE ORDER BY ID",
                rs -> new LanguageImpl(s, rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getInt(6) != 0));
    }

    /**
     * Opens the content of an {@code mt:image/UUID} URL.
     */
    InputStream openResource(String url) throws IOException {
        // Everything after the first image/ is taken as the UUID; 6 is the length of image/.
        // Example: mt:image/abc looks up abc. A URL without image/ and an unknown UUID both end in
        // the same IOException.
        int i = url.indexOf("image/");
        byte[] data = i < 0 ? null : s.db().first("SELECT CONTENT FROM MT_IMAGE WHERE UUID = ?",
                rs -> rs.getBytes(1), url.substring(i + 6));
        if (data == null) {
            throw new IOException("No such image: " + url);
        }
        return new ByteArrayInputStream(data);
    }

    void reloadColorScheme() {
        // Clears the cache and rereads the stored name, so a setColorScheme not yet saved is
        // discarded.
        colorScheme = null;
        colorSchemeTitle = s.db().string("SELECT COLOR_SCHEME FROM MT_REPOSITORY WHERE ID = ?", LOCAL_ID);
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
        return title;
    }

    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() {
        return s.db().query("SELECT ID, TITLE, LOCKED FROM MT_WORKSPACE ORDER BY ID",
                rs -> new WorkspaceImpl(s, rs.getLong(1), rs.getString(2), rs.getInt(3) != 0));
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    /**
     * @return null: a local repository is in no server folder
     */
    @Override
    public Long getDirectoryId() {
        return null;
    }

    @Override
    public String getConfiguration() {
        // Read from the row at every call, not cached.
        return s.db().string("SELECT CONFIGURATION FROM MT_REPOSITORY WHERE ID = ?", LOCAL_ID);
    }

    @Override
    public void save() {
        // Writes the in-memory title and scheme name to the single row at LOCAL_ID.
        s.db().update("UPDATE MT_REPOSITORY SET TITLE = ?, COLOR_SCHEME = ? WHERE ID = ?", title, colorSchemeTitle,
                LOCAL_ID);
    }

    /**
     * @return the database schema that holds a snapshot's copy of the repository
     */
    static String snapshotSchema(long workspaceID) {
        // Example: workspace 7 gets schema SNAPSHOT_7.
        return "SNAPSHOT_" + workspaceID;
    }

    /**
     * Copies every table into a schema of the snapshot's own, where the snapshot's row is locked
     * and the models, symbols and documents are the snapshot's. A repository opened in the
     * snapshot reads that schema (see {@link DerbyStore#activate}).
     */
    @Override
    public MTWorkspaceHeader createSnapshot(String title) {
        // The row is inserted already locked, and its generated id names the schema.
        long id = s.db().insert("INSERT INTO MT_WORKSPACE (TITLE, LOCKED) VALUES (?, 1)", title);
        String schema = snapshotSchema(id);
        try {
            // Runs the schema script with every CREATE TABLE prefixed by the snapshot schema, so
            // the same empty tables are made there.
            s.db().runScript(LocalConnectionFactory.readSchema("schema.sql").replace("CREATE TABLE ", "CREATE TABLE " + schema + "."));
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
        // Each table found in the new schema is filled from the unqualified table of the same
        // name.
        for (String[] table : tables(schema)) {
            s.db().update("INSERT INTO " + schema + "." + table[0] + " SELECT * FROM " + table[0]);
            // Only tables with an identity column need a restart. Example: a highest ID of 41 in
            // the source makes the copy's next generated ID 42.
            if (table[1] != null) {
                // Copied ids leave the identity where it started; new rows are numbered after them.
                s.db().update("ALTER TABLE " + schema + "." + table[0] + " ALTER COLUMN " + table[1] + " RESTART WITH "
                        + (s.db().number("SELECT MAX(" + table[1] + ") FROM " + table[0]) + 1));
            }
        }
        // Rows with WORKSPACE_ID of 0 or less are left unchanged; every other model, symbol and
        // document row in the copy is moved to the new workspace.
        for (String table : new String[] {"MT_MODEL", "MT_SYMBOL", "MT_DOCUMENT"}) {
            // The revisions kept of objects stay in no workspace.
            s.db().update("UPDATE " + schema + "." + table + " SET WORKSPACE_ID = ? WHERE WORKSPACE_ID > 0", id);
        }
        // Reads the new row back, so the header has the generated id and locked set.
        return workspace(id);
    }

    @Override
    public void renameWorkspace(MTWorkspaceHeader workspace, String title) {
        // The main workspace row is renamed first.
        s.db().update("UPDATE MT_WORKSPACE SET TITLE = ? WHERE ID = ?", title, workspace.getID());
        String schema = snapshotSchema(workspace.getID());
        // A snapshot schema holds its own copy of MT_WORKSPACE, so that row is renamed too. A
        // workspace whose schema has no tables changes only in the main table.
        if (!tables(schema).isEmpty()) {
            s.db().update("UPDATE " + schema + ".MT_WORKSPACE SET TITLE = ? WHERE ID = ?", title, workspace.getID());
        }
    }

    /**
     * Drops the snapshot's schema; a workspace that has none, such as the one the content is
     * worked on in, can't be removed.
     */
    @Override
    public void removeSnapshot(MTWorkspaceHeader snapshot) {
        String schema = snapshotSchema(snapshot.getID());
        // Tables are dropped first because DROP SCHEMA with RESTRICT fails on a schema that still
        // holds objects.
        for (String[] table : tables(schema)) {
            s.db().update("DROP TABLE " + schema + "." + table[0]);
        }
        s.db().update("DROP SCHEMA " + schema + " RESTRICT");
        // The workspace row goes last, so it is kept if dropping the schema throws.
        s.db().update("DELETE FROM MT_WORKSPACE WHERE ID = ?", snapshot.getID());
    }

    /**
     * @return the tables of a schema, each with the name of its identity column, or null
     */
    private List<String[]> tables(String schema) {
        // Reads Derby's system catalog for ordinary tables, type T, in the named schema. Each
        // table comes with the name of a column that has an autoincrement step, or null when it
        // has none. MAX picks a single name if there are several.
        return s.db().query("SELECT T.TABLENAME, (SELECT MAX(C.COLUMNNAME) FROM SYS.SYSCOLUMNS C"
                + " WHERE C.REFERENCEID = T.TABLEID AND C.AUTOINCREMENTINC IS NOT NULL)"
                + " FROM SYS.SYSTABLES T JOIN SYS.SYSSCHEMAS S ON T.SCHEMAID = S.SCHEMAID"
                + " WHERE S.SCHEMANAME = ? AND T.TABLETYPE = 'T'",
                rs -> new String[] {rs.getString(1), rs.getString(2)}, schema);
    }

    /**
     * @return the users of the repository; on a server, the server's users given the repository
     */
    @Override
    public List<MTUserHeader> findUserHeaders() {
        // Copied into a new list so the user list can be returned as headers.
        return new ArrayList<>(findUsers());
    }

    @Override
    public List<MTUser> findUsers() {
        MTRepository r = onServer();
        // A local repository lists its own users from MT_USER through UserImpl.
        return r == null ? new ArrayList<>(UserImpl.all(s)) : r.findUsers();
    }

    /**
     * Gives the repository a user of that user name, unless it has one.
     */
    @Override
    public void addUser(MTUser user) {
        // Only the user name is used.
        UserImpl.local(s, user.getUserName());
    }

    /**
     * Takes a user off the repository; the user the repository is open as stays.
     */
    @Override
    public void removeUser(MTUser user) {
        // Users are compared by user name; asking to remove the current user does nothing.
        if (!user.getUserName().equals(s.user().getUserName())) {
            s.db().update("DELETE FROM MT_USER WHERE USER_NAME = ?", user.getUserName());
        }
    }

    /**
     * @return the server's record of this repository, or null for a local one
     */
    private MTRepository onServer() {
        StoreConnection c = s.localConnection();
        // Any other connection type counts as local.
        return c instanceof ServerRepositoryConnection ? ((ServerRepositoryConnection) c).getRepository() : null;
    }

    /**
     * @return the server's groups of the repository; none for a local one: groups belong to
     *         repository servers
     */
    @Override
    public List<MTGroup> findGroups() {
        MTRepository r = onServer();
        // A local repository gets a new empty list at every call.
        return r == null ? new ArrayList<>() : r.findGroups();
    }

    @Override
    public MTGroup createGroup(String groupTitle) {
        MTRepository r = onServer();
        if (r == null) {
            // Groups can only be created through a server connection.
            throw new UnsupportedOperationException("A local repository has no groups");
        }
        return r.createGroup(groupTitle);
    }

    /**
     * @return the server's roles of the repository; none for a local one: roles belong to
     *         repository servers
     */
    @Override
    public List<MTRole> findRoles() {
        MTRepository r = onServer();
        return r == null ? new ArrayList<>() : r.findRoles();
    }

    @Override
    public MTRole createRole(String roleTitle) {
        MTRepository r = onServer();
        if (r == null) {
            // Roles can only be created through a server connection.
            throw new UnsupportedOperationException("A local repository has no roles");
        }
        return r.createRole(roleTitle);
    }

    @Override
    public long findModelCount() {
        // Counts rows in every workspace and leaves out those with WORKSPACE_ID 0 or less.
        return s.db().number("SELECT COUNT(*) FROM MT_MODEL WHERE WORKSPACE_ID > 0");
    }

    @Override
    public long findSymbolCount() {
        return s.db().number("SELECT COUNT(*) FROM MT_SYMBOL WHERE WORKSPACE_ID > 0");
    }

    @Override
    public List<Long> findDocumentIDs() {
        // The LEFT JOIN keeps documents with no title in the session language. Rows are ordered by
        // lowercased title, with ties broken by id.
        return s.db().ids("SELECT D.ID FROM MT_DOCUMENT D LEFT JOIN MT_TEXT T ON T.OBJECT_UUID = D.UUID"
                + " AND T.FIELD = ? AND T.LANGUAGE_ID = ? ORDER BY LOWER(T.CONTENT), D.ID", Texts.TITLE,
                Texts.id(s.lang()));
    }

    @Override
    public MTIterator<MTDocument> findDocuments() {
        // Ids are read now, but each document is loaded only when the iteration reaches it.
        return new ListIteratorImpl<>(findDocumentIDs(), id -> DocumentImpl.load(s, List.of(id)).get(0));
    }

    @Override
    public List<Long> findDocuments(String titlePattern, MTLanguage language) {
        // The inner join drops documents with no title in that language. The pattern is lowercased
        // and wrapped in % with no escaping, so any % or _ in it keeps its LIKE meaning. Example:
        // doc_1 also matches docx1.
        return s.db().ids("SELECT D.ID FROM MT_DOCUMENT D JOIN MT_TEXT T ON T.OBJECT_UUID = D.UUID WHERE T.FIELD = ?"
                + " AND T.LANGUAGE_ID = ? AND LOWER(T.CONTENT) LIKE ? ORDER BY D.ID", Texts.TITLE, language.getID(),
                "%" + titlePattern.toLowerCase(Locale.ROOT) + "%");
    }

    @Override
    public List<MTDocumentHeader> findDocuments(List<Long> ids) {
        // The headers come back in whatever order DocumentImpl.load gives.
        return new ArrayList<>(DocumentImpl.load(s, ids));
    }

    @Override
    public MTDocument createDocument(String documentUUID, String contentSource) {
        return new DocumentImpl(s, documentUUID, contentSource);
    }

    @Override
    public void removeDocument(MTDocumentHeader document) {
        Db db = s.db();
        // Type links, object links and texts are deleted before the document row, links by
        // document id and texts by UUID, so none of them are left pointing at a missing document.
        db.update("DELETE FROM MT_DOCUMENT_DOCUMENT_TYPE WHERE DOCUMENT_ID = ?", document.getID());
        db.update("DELETE FROM MT_OBJECT_DOCUMENT WHERE DOCUMENT_ID = ?", document.getID());
        db.update("DELETE FROM MT_TEXT WHERE OBJECT_UUID = ?", document.getUUID());
        db.update("DELETE FROM MT_DOCUMENT WHERE ID = ?", document.getID());
    }

    @Override
    public MTLanguage createLanguage() {
        return new LanguageImpl(s);
    }

    @Override
    public List<MTAttributeType> findAttributeTypes() {
        return new ArrayList<>(AttributeTypeImpl.all(s));
    }

    @Override
    public List<MTAttributeType> findAttributeTypes(SymbolType type) {
        return new ArrayList<>(AttributeTypeImpl.forSymbolType(s, type));
    }

    @Override
    public List<MTAttributeTypeHeader> findAttributeTypeHeaders() {
        return new ArrayList<>(AttributeTypeImpl.all(s));
    }

    @Override
    public List<MTCategoryHeader> findCategoryHeaders() {
        return new ArrayList<>(NamedItem.categories(s));
    }

    @Override
    public List<MTStatusHeader> findStatusHeaders() {
        return new ArrayList<>(NamedItem.statuses(s));
    }

    @Override
    public MTIterator<MTDocumentTypeHeader> findDocumentTypeHeaders() {
        // The id list and the loader share one list of types read at call time; each load finds
        // its type by scanning that list.
        List<NamedItem.DocumentType> types = NamedItem.documentTypes(s);
        return new ListIteratorImpl<>(types.stream().map(t -> t.id).collect(Collectors.toList()),
                id -> types.stream().filter(t -> t.id == id).findFirst().get());
    }

    @Override
    public MTCategory createCategory(String categoryUUID, String title) {
        // The generated id from the insert becomes the category's id.
        return new NamedItem.Category(s.db().insert("INSERT INTO MT_CATEGORY (UUID, TITLE) VALUES (?,?)",
                categoryUUID, title), categoryUUID, title);
    }

    @Override
    public MTStatus createStatus(String statusUUID, String title) {
        return new NamedItem.Status(s.db().insert("INSERT INTO MT_STATUS (UUID, TITLE) VALUES (?,?)",
                statusUUID, title), statusUUID, title);
    }

    @Override
    public MTDocumentType createDocumentType(String typeUUID, String title) {
        return new NamedItem.DocumentType(s.db().insert("INSERT INTO MT_DOCUMENT_TYPE (UUID, TITLE) VALUES (?,?)",
                typeUUID, title), typeUUID, title);
    }

    @Override
    public MTAttributeType createAttributeType(String typeUUID, String title, String dataType, String refinement,
            String iconURL) {
        s.db().insert("INSERT INTO MT_ATTRIBUTE_TYPE (UUID, TITLE, DATA_TYPE, REFINEMENT, ICON_URL) VALUES (?,?,?,?,?)",
                typeUUID, title, dataType, refinement, iconURL);
        // Read back by UUID so the returned object carries its generated id and stored fields.
        return AttributeTypeImpl.byUUID(s, typeUUID);
    }

    @Override
    public MTIterator<MTDocumentType> findDocumentTypes() {
        List<NamedItem.DocumentType> types = NamedItem.documentTypes(s);
        return new ListIteratorImpl<>(types.stream().map(t -> t.id).collect(Collectors.toList()),
                id -> types.stream().filter(t -> t.id == id).findFirst().get());
    }

    @Override
    public MTList createList(boolean isStatic, String listUUID) {
        return s.listStore().createList(s.db(), isStatic, listUUID);
    }

    @Override
    public List<MTList> findLists() {
        ListStore lists = s.listStore();
        // With no list store, the result is an empty list.
        return lists == null ? new ArrayList<>() : lists.findLists(s.db());
    }

    @Override
    public List<MTList> findStaticLists() {
        // Static and relative lists split the same list on isStatic.
        return findLists().stream().filter(MTList::isStatic).collect(Collectors.toList());
    }

    @Override
    public List<MTList> findRelativeLists() {
        return findLists().stream().filter(l -> !l.isStatic()).collect(Collectors.toList());
    }

    @Override
    public List<MTList> findListsFor(String actionObject) {
        // Only relative lists whose action object equals the argument are kept.
        return findRelativeLists().stream().filter(l -> actionObject.equals(l.getActionObject()))
                .collect(Collectors.toList());
    }

    @Override
    public MTColorSchemeHeader findColorScheme() {
        // The scheme is looked up on the server by its name.
        return colorSchemeTitle == null ? null : s.getServer().findColorScheme(colorSchemeTitle);
    }

    /**
     * @return the scheme the repository is set to, else the default colour profile it was
     *         created with, else an empty scheme
     */
    @Override
    public MTColorScheme getCurrentColorScheme() {
        // Resolved once and cached. A set scheme comes first, then a .clr file named by the
        // connection's defaultColorProfile property, and otherwise a new scheme from the server.
        if (colorScheme == null) {
            MTColorSchemeHeader header = findColorScheme();
            String dflt = s.localConnection().getStringProperty("defaultColorProfile");
            if (header != null) {
                colorScheme = header.expand();
            } else if (dflt != null && new File(dflt).isFile() && dflt.endsWith(".clr")) {
                File f = new File(dflt);
                // The title is the file name without its 4-character .clr ending. Example:
                // profiles/blue.clr gives a FileColorScheme in profiles titled blue.
                colorScheme = new FileColorScheme(f.getParentFile(), 0, f.getName().substring(0, f.getName().length() - 4));
            } else {
                colorScheme = s.getServer().createColorScheme();
            }
        }
        return colorScheme;
    }

    @Override
    public void setColorScheme(MTColorSchemeHeader scheme) {
        // Only the name is kept and the cache is cleared; nothing reaches the database until save.
        colorSchemeTitle = scheme == null ? null : scheme.getTitle();
        colorScheme = null;
    }

    @Override
    public MTLayerType createLayerType(ModelType modelType, String layerTypeUUID) {
        // Made in memory with id 0; this method writes nothing itself.
        return new LayerTypeImpl(s, 0, layerTypeUUID, null, modelType.getID(), null);
    }

    @Override
    public MTImage createImage(String imageUUID) {
        return new ImageImpl(s, 0, imageUUID, null);
    }

    @Override
    public MTTimestamp createTimestamp(String timestampUUID, String type) {
        return new TimestampImpl(s, 0, timestampUUID, type, null, new Date());
    }

    /**
     * @param type the kind of variables, null for all
     */
    @Override
    public List<MTVariable> findVariables(String type) {
        String sql = "SELECT ID, KIND, VAR_KEY, TITLE, VAR_VALUE FROM MT_VARIABLE"
                + (type == null ? "" : " WHERE KIND = ?") + " ORDER BY VAR_KEY";
        // With no kind there are no parameters, matching the SQL without a placeholder. Variables
        // come ordered by key.
        return s.db().query(sql, rs -> new VariableImpl(s, rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getString(5)), type == null ? new Object[0] : new Object[] {type});
    }

    @Override
    public MTVariable createVariable(String type, String key) {
        return new VariableImpl(s, 0, type, key, null, null);
    }

    /**
     * @return a substitution that replaces each {@code ${key}} with the variable's value
     */
    @Override
    public MTVariableSubstitution createVariableSubstitution() {
        // Variables are read once, when the substitution is made, so later changes don't reach it.
        // Replacement goes variable by variable in key order, and a null value removes its
        // placeholder. Example: with area set to north, Region ${area} becomes Region north.
        List<MTVariable> variables = findVariables(null);
        return text -> {
            if (text == null) {
                return null;
            }
            String result = text;
            for (MTVariable v : variables) {
                String value = ((VariableImpl) v).value;
                result = result.replace("${" + v.getKey() + "}", value == null ? "" : value);
            }
            return result;
        };
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) {
        String providerUUID = provider.getProviderUUID().toString();
        // Rows come in id order, and each is given the same provider UUID and key it was found by.
        return s.db().query("SELECT ID, CONTENT FROM MT_PLUGIN_DATA WHERE PROVIDER_UUID = ? AND DATA_KEY = ? ORDER BY ID",
                rs -> new PluginDataImpl(s, rs.getLong(1), providerUUID, key, rs.getBytes(2)), providerUUID, key);
    }

    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        // Made in memory with id 0 and no content; save stores it.
        return new PluginDataImpl(s, 0, provider.getProviderUUID().toString(), key, null);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the UUID alone, and hashCode uses the same UUID, so instances of one
        // repository with different ids or titles are equal.
        return o instanceof RepositoryImpl && ((RepositoryImpl) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
