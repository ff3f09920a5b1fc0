/*
 * Serves the repository server behind one ServerConnection, reading and writing the server's
 * database through c.db(). The per-repository databases get short-lived connections built with
 * ServerConnection.connect and c.url. Creating a repository builds its database before adding any
 * server record, and archiving a draft updates the lite repository's database before writing
 * MT_DRAFT. Lists come from the query and all methods of the record classes, copied into lists of
 * the interface type. Every call needs the connection open, as c.db() throws otherwise.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ValueMap;

/**
 * The repository server a server connection is logged on to, read from and written to the
 * server's own database: its repositories (each a database of its own on the server), folders,
 * users, colour schemes, configuration templates, drafts and log.
 */
class ServerImpl implements MTServer, RepositoryService {

    private final ServerConnection c;

    ServerImpl(ServerConnection c) {
        this.c = c;
    }

    /**
     * Keeps the server's record of a repository whose database was just created: the owner is
     * its first user, and its properties tell the database version, the model count and when it
     * was created.
     *
     * @return the id of the record
     */
    static long record(Db server, String uuid, String title, Long directoryID, String owner, String configuration,
            boolean lite) {
        // The database is named by the uuid, so DATABASE_NAME repeats it.
        long id = server.insert("INSERT INTO MT_REPOSITORY (UUID, TITLE, DATABASE_NAME, DIRECTORY_ID, OWNER, LITE,"
                + " CONFIGURATION) VALUES (?,?,?,?,?,?,?)", uuid, title, uuid, directoryID, owner, lite, configuration);
        // Adds the owner as a repository user only when MT_USER has a row of that name; otherwise
        // nothing is added and no error is raised.
        server.update("INSERT INTO MT_REPOSITORY_USER (REPOSITORY_ID, USER_ID) SELECT ?, ID FROM MT_USER"
                + " WHERE USER_NAME = ?", id, owner);
        // Every repository starts with these three properties: a model count of 0, the local
        // schema version, and the creation time in StoreConnection's date pattern.
        String[][] properties = {{"databaseVersion", Integer.toString(DerbyDataSourceFactory.SCHEMA_VERSION)},
            {"modelCount", "0"}, {"created", new SimpleDateFormat(StoreConnection.DATE_PATTERN).format(new Date())}};
        for (String[] p : properties) {
            server.update("INSERT INTO MT_REPOSITORY_PROPERTY (REPOSITORY_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?,?,?)",
                    id, p[0], p[1]);
        }
        return id;
    }

    /**
     * @return the server's name in the settings, or its host when it has none
     */
    @Override
    public String getName() {
        String name = c.getServer().getName();
        // An empty name counts as none, as null does.
        return name == null || name.isEmpty() ? c.getServer().getHostname() : name;
    }

    /**
     * @return the log, a line per entry: time, user and what happened
     */
    @Override
    public String getServerLog() {
        StringBuilder sb = new StringBuilder();
        // A missing user name prints as -, so an entry without a user reads as its time, then -,
        // then the message.
        for (String line : c.db().query("SELECT LOGGED, USER_NAME, MESSAGE FROM MT_LOG ORDER BY ID",
                rs -> rs.getTimestamp(1) + " " + (rs.getString(2) == null ? "-" : rs.getString(2)) + " "
                        + rs.getString(3))) {
            sb.append(line).append(System.lineSeparator());
        }
        return sb.toString();
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryHeaders() {
        // Both find methods run the same unfiltered query; the copy only widens the element type.
        return new ArrayList<>(ServerRepositoryImpl.query(c, null));
    }

    @Override
    public List<MTRepository> findRepositories() {
        return new ArrayList<>(ServerRepositoryImpl.query(c, null));
    }

    @Override
    public List<MTUser> findUsers() {
        return new ArrayList<>(ServerUserImpl.query(c, "MT_USER U"));
    }

    @Override
    public MTUser createUser(String userName) {
        return new ServerUserImpl(c, userName);
    }

    @Override
    public MTRepository createRepository(String name, String configuration) {
        return create(name, null, configuration);
    }

    @Override
    public MTRepository createRepository(String name, long directoryID, String configuration) {
        return create(name, directoryID, configuration);
    }

    /**
     * Creates the repository's database on the server, with the schema and first content of a
     * local repository, and the server's record of it, owned by the user logged on.
     */
    private MTRepository create(String name, Long directoryID, String configuration) {
        // A random UUID names both the repository record and its database, so two repositories
        // with one title never share a database.
        String uuid = UUID.randomUUID().toString();
        try {
            // create=true makes Derby create the database at that URL; this connection serves only
            // to set it up and is closed even when initialize fails.
            Db db = ServerConnection.connect(c.url(uuid) + ";create=true");
            try {
                LocalConnectionFactory.initialize(db, name, configuration);
            } finally {
                db.getConnection().close();
            }
        } catch (SQLException | IOException ex) {
            // On failure no server record exists yet, since record runs only after the database is
            // set up.
            throw new MTAccessException("Cannot create the repository " + name, ex);
        }
        // The owner is the logged-on user, and lite is false, so findLiteRepository never picks a
        // repository made here.
        long id = record(c.db(), uuid, name, directoryID, c.getUser().getUserName(), configuration, false);
        c.log("Created the repository " + name);
        // Reads the record back by its id, so the caller gets the same kind of object the find
        // methods give.
        return ServerRepositoryImpl.query(c, "ID = ?", id).get(0);
    }

    /**
     * @return the repository drafts are uploaded to, or null when the server has none
     */
    @Override
    public MTRepository findLiteRepository() {
        // With more than one lite repository, the first the query returns is used.
        List<ServerRepositoryImpl> list = ServerRepositoryImpl.query(c, "LITE = 1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Archives the draft model in the lite repository, so it is no longer a new draft, and notes
     * the code it was imported with.
     */
    @Override
    public void archiveDraft(long draftID, String code) {
        ServerRepositoryImpl lite = (ServerRepositoryImpl) findLiteRepository();
        if (lite == null) {
            throw new MTAccessException("The server has no repository for drafts");
        }
        try {
            // Connects straight to the lite repository's own database, named by databaseName, and
            // closes the connection right after the update.
            Db db = ServerConnection.connect(c.url(lite.databaseName));
            try {
                // draftID is the model's id in the lite repository's MT_MODEL, not an id in the
                // server database.
                db.update("UPDATE MT_MODEL SET WORKFLOW_STATE = ? WHERE ID = ?", WorkflowState.ARCHIVED, draftID);
            } finally {
                db.getConnection().close();
            }
        } catch (SQLException ex) {
            throw new MTAccessException(ex);
        }
        // If the update throws, no MT_DRAFT row is written.
        c.db().insert("INSERT INTO MT_DRAFT (DRAFT_ID, CODE, USER_NAME, ARCHIVED) VALUES (?,?,?,?)", draftID, code,
                c.getUser().getUserName(), new Date());
    }

    @Override
    public List<MTDirectory> findDirectories() {
        return new ArrayList<>(ServerDirectoryImpl.all(c));
    }

    /**
     * @return the new folder, not yet stored
     */
    @Override
    public MTDirectory createDirectory(String name, Long parentID) {
        // Id 0 marks it as new for its save.
        return new ServerDirectoryImpl(c, 0, name, parentID);
    }

    @Override
    public List<MTColorSchemeHeader> findColorSchemes() {
        return new ArrayList<>(ServerColorScheme.query(c, null));
    }

    @Override
    public MTColorSchemeHeader findColorScheme(String title) {
        // Titles match exactly; with several schemes of one title, the first returned is the one
        // given.
        List<ServerColorScheme> list = ServerColorScheme.query(c, "TITLE = ?", title);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public MTColorScheme createColorScheme() {
        // Id 0 with no title or data; save stores it later.
        return new ServerColorScheme(c, 0, null, null);
    }

    /**
     * @return the server's default publish template, or null when it has none
     */
    @Override
    public MTPublishTemplate getDefaultPublishTemplate() {
        byte[] data = c.db().first("SELECT DEFAULT_PUBLISH_TEMPLATE FROM MT_SERVER_INFO", rs -> rs.getBytes(1));
        // The lambda captures the bytes read now, so later changes on the server do not reach this
        // template.
        return data == null ? null : () -> data;
    }

    @Override
    public List<ValueMap> getConfigurationTemplates() {
        // Each row becomes a map with the keys uuid, name and configuration, in name order.
        return c.db().query("SELECT UUID, NAME, CONFIGURATION FROM MT_CONFIGURATION_TEMPLATE ORDER BY NAME", rs -> {
            ValueMap vm = new ValueMap();
            vm.put("uuid", rs.getString(1));
            vm.put("name", rs.getString(2));
            vm.put("configuration", rs.getString(3));
            return vm;
        });
    }
}
