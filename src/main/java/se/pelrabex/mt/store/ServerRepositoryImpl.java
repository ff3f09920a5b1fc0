/*
 * Wraps one row of the server's MT_REPOSITORY table together with the repository's membership
 * rows: users through MT_REPOSITORY_USER, and groups and roles as MT_GROUP rows told apart by
 * IS_ROLE. Instances come from query, one per row. The static addUser enrolls a user, and both
 * ServerRepositoryConnection.open and the instance addUser rely on it. Title and folder live in
 * mutable fields that save writes back; the configuration and the workspaces are read from the
 * server each time.
 */
package se.pelrabex.mt.store;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * The record a repository server keeps of one of its repositories ({@code MT_REPOSITORY} of the
 * server's database): its database on the server, folder, owner and lock, and its users, groups
 * and roles. The repository's content is read through the store once a connection to it is open.
 */
class ServerRepositoryImpl extends RepositoryImpl {

    /**
     * The column order matches the positions read in query's row mapper, so a change here must
     * also change the getters there.
     */
    static final String COLUMNS = "ID, UUID, TITLE, DATABASE_NAME, DIRECTORY_ID, OWNER";

    private final ServerConnection c;
    final String databaseName;
    String title;
    Long directoryID;
    final String owner;

    private ServerRepositoryImpl(ServerConnection c, long id, String uuid, String title, String databaseName,
            Long directoryID, String owner) {
        // The base class gets the same title, but getTitle returns this class's own title field,
        // which renaming changes.
        super(c.store(), id, uuid, title);
        this.c = c;
        this.title = title;
        this.databaseName = databaseName;
        this.directoryID = directoryID;
        this.owner = owner;
    }

    /**
     * @param where the condition after WHERE, or null for all
     * @return the repositories found, by title
     */
    static List<ServerRepositoryImpl> query(ServerConnection c, String where, Object... params) {
        // The where text is pasted into the SQL and only params are bound. The (Long) getObject
        // read keeps a NULL DIRECTORY_ID as null rather than 0.
        return c.db().query("SELECT " + COLUMNS + " FROM MT_REPOSITORY" + (where == null ? "" : " WHERE " + where)
                + " ORDER BY TITLE", rs -> new ServerRepositoryImpl(c, rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), (Long) rs.getObject(5), rs.getString(6)), params);
    }

    /**
     * Makes a server user a user of a repository, unless the user is one. As the user of a local
     * repository, a user of a repository is in a group of it, its group of all users when in no
     * other, and has a default group.
     */
    static void addUser(ServerConnection c, long repositoryID, ServerUserImpl user) {
        // Each step checks before it adds, so calling this again for a user who is already
        // enrolled changes nothing.
        if (c.db().number("SELECT COUNT(*) FROM MT_REPOSITORY_USER WHERE REPOSITORY_ID = ? AND USER_ID = ?",
                repositoryID, user.getID()) == 0) {
            c.db().update("INSERT INTO MT_REPOSITORY_USER (REPOSITORY_ID, USER_ID) VALUES (?,?)", repositoryID,
                    user.getID());
        }
        if (user.getGroups(repositoryID).isEmpty()) {
            String title = UserImpl.LOCAL_GROUP.getTitle();
            // Looks up the repository's all-users group by the local group's title and builds it
            // with id 0 when none is found; save is called in either case.
            List<ServerGroupImpl> all = ServerGroupImpl.query(c, "MT_GROUP G WHERE G.REPOSITORY_ID = ?"
                    + " AND G.IS_ROLE = 0 AND G.TITLE = ?", repositoryID, title);
            ServerGroupImpl group = all.isEmpty() ? new ServerGroupImpl.Group(c, 0, repositoryID, title) : all.get(0);
            group.save();
            c.db().update("INSERT INTO MT_GROUP_USER (GROUP_ID, USER_ID) VALUES (?,?)", group.getID(), user.getID());
        }
        if (user.getDefaultGroup(repositoryID) == null) {
            // After the step above the user is in at least one group, so get(0) has an element,
            // and the first group listed becomes the default.
            user.setDefaultGroup(user.getGroups(repositoryID).get(0), repositoryID);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Long getDirectoryId() {
        return directoryID;
    }

    @Override
    public String getConfiguration() {
        // Read from the server at each call rather than kept in the object.
        return c.db().string("SELECT CONFIGURATION FROM MT_REPOSITORY WHERE ID = ?", getID());
    }

    /**
     * Stores the record's title and folder.
     */
    @Override
    public void save() {
        c.db().update("UPDATE MT_REPOSITORY SET TITLE = ?, DIRECTORY_ID = ? WHERE ID = ?", title, directoryID, getID());
    }

    @Override
    public MTRepository expand() {
        return this;
    }

    /**
     * @return the workspaces, read from the repository's database
     */
    @Override
    public List<MTWorkspaceHeader> findWorkspaceHeaders() {
        try {
            // Uses a connection of its own, closed in finally whether the query succeeds or fails,
            // so the workspaces can be listed while the repository is not open in the store.
            Db db = ServerConnection.connect(c.url(databaseName));
            try {
                return db.query("SELECT ID, TITLE, LOCKED FROM MT_WORKSPACE ORDER BY ID",
                        rs -> new WorkspaceImpl(c.store(), rs.getLong(1), rs.getString(2), rs.getInt(3) != 0));
            } finally {
                db.getConnection().close();
            }
        } catch (SQLException ex) {
            // SQL failures from connecting or closing come out unchecked, as MTAccessException.
            throw new MTAccessException(ex);
        }
    }

    @Override
    public List<MTUserHeader> findUserHeaders() {
        return new ArrayList<>(findUsers());
    }

    @Override
    public List<MTUser> findUsers() {
        return new ArrayList<>(ServerUserImpl.query(c, "MT_USER U JOIN MT_REPOSITORY_USER RU ON RU.USER_ID = U.ID"
                + " WHERE RU.REPOSITORY_ID = ?", getID()));
    }

    @Override
    public void addUser(MTUser user) {
        addUser(c, getID(), (ServerUserImpl) user);
    }

    @Override
    public void removeUser(MTUser user) {
        long userID = ((ServerUserImpl) user).getID();
        // The user's memberships in this repository's groups and roles go first, then the
        // enrollment; memberships in other repositories stay.
        c.db().update("DELETE FROM MT_GROUP_USER WHERE USER_ID = ? AND GROUP_ID IN"
                + " (SELECT ID FROM MT_GROUP WHERE REPOSITORY_ID = ?)", userID, getID());
        c.db().update("DELETE FROM MT_REPOSITORY_USER WHERE REPOSITORY_ID = ? AND USER_ID = ?", getID(), userID);
    }

    private List<ServerGroupImpl> groups(boolean roles) {
        // The boolean binds to IS_ROLE, which other queries compare with 0 and 1.
        return ServerGroupImpl.query(c, "MT_GROUP G WHERE G.REPOSITORY_ID = ? AND G.IS_ROLE = ?", getID(), roles);
    }

    @Override
    public List<MTGroup> findGroups() {
        List<MTGroup> list = new ArrayList<>();
        groups(false).forEach(g -> list.add((MTGroup) g));
        return list;
    }

    @Override
    public MTGroup createGroup(String groupTitle) {
        ServerGroupImpl.Group g = new ServerGroupImpl.Group(c, 0, getID(), groupTitle);
        g.save();
        return g;
    }

    @Override
    public List<MTRole> findRoles() {
        List<MTRole> list = new ArrayList<>();
        groups(true).forEach(g -> list.add((MTRole) g));
        return list;
    }

    @Override
    public MTRole createRole(String roleTitle) {
        ServerGroupImpl.Role r = new ServerGroupImpl.Role(c, 0, getID(), roleTitle);
        r.save();
        return r;
    }

    @Override
    public String toString() {
        return title;
    }
}
