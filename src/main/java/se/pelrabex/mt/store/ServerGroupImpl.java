/*
 * Stores a server repository's groups and roles in one table, MT_GROUP, told apart by IS_ROLE,
 * with members in MT_GROUP_USER. query builds a Group or a Role per row and fills the shared
 * privileges set. Title and privileges change only in memory until save, while member changes are
 * written at once. Subclasses add only their interface and, for Role, access to the privileges.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * A group or a role of a server repository's users ({@code MT_GROUP} of the server's database,
 * its members in {@code MT_GROUP_USER}). A role also names the repository privileges it gives.
 */
abstract class ServerGroupImpl implements MTGroupHeader {

    final ServerConnection c;
    private long id;
    private final long repositoryID;
    private String title;
    /**
     * Stored as text through Db.names and read back through Db.enums; set for groups too, though
     * only Role exposes it.
     */
    Set<RepositoryPrivilege> privileges = EnumSet.noneOf(RepositoryPrivilege.class);

    ServerGroupImpl(ServerConnection c, long id, long repositoryID, String title) {
        this.c = c;
        this.id = id;
        this.repositoryID = repositoryID;
        this.title = title;
    }

    /**
     * @param from the tables after FROM, the group's as {@code G}
     * @return the groups and roles the query finds, by title
     */
    static List<ServerGroupImpl> query(ServerConnection c, String from, Object... params) {
        // from must alias the group table as G, for instance "MT_GROUP G WHERE G.REPOSITORY_ID =
        // ?" with the repository id as its one parameter.
        return c.db().query("SELECT G.ID, G.REPOSITORY_ID, G.TITLE, G.IS_ROLE, G.GROUP_PRIVILEGES FROM " + from
                + " ORDER BY G.TITLE", rs -> {
                    // A non-zero IS_ROLE makes a Role, anything else a Group.
                    ServerGroupImpl g = rs.getInt(4) != 0 ? new Role(c, rs.getLong(1), rs.getLong(2), rs.getString(3))
                            : new Group(c, rs.getLong(1), rs.getLong(2), rs.getString(3));
                    g.privileges = Db.enums(RepositoryPrivilege.class, rs.getString(5));
                    return g;
                }, params);
    }

    long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<MTUser> findUsers() {
        return new ArrayList<>(ServerUserImpl.query(c, "MT_USER U JOIN MT_GROUP_USER GU ON GU.USER_ID = U.ID"
                + " WHERE GU.GROUP_ID = ?", id));
    }

    /**
     * Puts a user in, then makes the user a user of the repository too, one in a group already.
     */
    public void addUser(MTUser user) {
        long userID = ((ServerUserImpl) user).getID();
        // Checked first, so adding a member twice still leaves one row.
        if (c.db().number("SELECT COUNT(*) FROM MT_GROUP_USER WHERE GROUP_ID = ? AND USER_ID = ?", id, userID) == 0) {
            c.db().update("INSERT INTO MT_GROUP_USER (GROUP_ID, USER_ID) VALUES (?,?)", id, userID);
        }
        // Runs even when the user already was a member.
        ServerRepositoryImpl.addUser(c, repositoryID, (ServerUserImpl) user);
    }

    public void removeUser(MTUser user) {
        c.db().update("DELETE FROM MT_GROUP_USER WHERE GROUP_ID = ? AND USER_ID = ?", id, ((ServerUserImpl) user).getID());
    }

    public void save() {
        String p = Db.names(privileges);
        // Id 0 means never stored: the row is inserted and its id kept. REPOSITORY_ID and IS_ROLE
        // are written only then, so a stored group never turns into a role.
        if (id == 0) {
            id = c.db().insert("INSERT INTO MT_GROUP (REPOSITORY_ID, TITLE, IS_ROLE, GROUP_PRIVILEGES) VALUES (?,?,?,?)",
                    repositoryID, title, this instanceof Role, p);
        } else {
            c.db().update("UPDATE MT_GROUP SET TITLE = ?, GROUP_PRIVILEGES = ? WHERE ID = ?", title, p, id);
        }
    }

    public void remove() {
        // Rows that refer to the group go first: repository users whose default group it is lose
        // that default, then the memberships go, then the group row.
        c.db().update("UPDATE MT_REPOSITORY_USER SET DEFAULT_GROUP_ID = NULL WHERE DEFAULT_GROUP_ID = ?", id);
        c.db().update("DELETE FROM MT_GROUP_USER WHERE GROUP_ID = ?", id);
        c.db().update("DELETE FROM MT_GROUP WHERE ID = ?", id);
    }

    @Override
    public boolean equals(Object o) {
        // Classes must match, so a Group and a Role with the same id are never equal.
        return o != null && o.getClass() == getClass() && ((ServerGroupImpl) o).id == id;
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
     * A group of a repository's users.
     */
    static final class Group extends ServerGroupImpl implements MTGroup {

        Group(ServerConnection c, long id, long repositoryID, String title) {
            super(c, id, repositoryID, title);
        }
    }

    /**
     * A role in a repository: the privileges it gives its users.
     */
    static final class Role extends ServerGroupImpl implements MTRole {

        Role(ServerConnection c, long id, long repositoryID, String title) {
            super(c, id, repositoryID, title);
        }

        @Override
        public Set<RepositoryPrivilege> getPrivileges() {
            // A copy is returned, so changes to it reach the role only through setPrivileges.
            return EnumSet.copyOf(privileges);
        }

        @Override
        public void setPrivileges(Set<RepositoryPrivilege> privileges) {
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty set
            // is replaced by a fresh noneOf.
            this.privileges = privileges.isEmpty() ? EnumSet.noneOf(RepositoryPrivilege.class) : EnumSet.copyOf(privileges);
        }
    }
}
