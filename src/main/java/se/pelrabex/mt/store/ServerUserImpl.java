package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissions;

/**
 * A user of a repository server ({@code MT_USER} of the server's database). Server privileges
 * are the user's own; repository privileges come from the roles the user has in a repository;
 * an administrator holds them all.
 */
class ServerUserImpl extends AbstractUser {

    static final String COLUMNS = "U.ID, U.USER_NAME, U.FIRST_NAME, U.LAST_NAME, U.PASSWORD_HASH, U.ADMIN, U.ENABLED,"
            + " U.USER_PRIVILEGES";

    private final ServerConnection c;

    /**
     * A new user, stored by {@link #save()}.
     */
    ServerUserImpl(ServerConnection c, String userName) {
        super(userName);
        this.c = c;
    }

    /**
     * @param from the tables after FROM, the user's as {@code U}
     * @return the users the query finds, by user name
     */
    static List<ServerUserImpl> query(ServerConnection c, String from, Object... params) {
        return c.db().query("SELECT " + COLUMNS + " FROM " + from + " ORDER BY U.USER_NAME", rs -> {
            ServerUserImpl u = new ServerUserImpl(c, rs.getString(2));
            u.read(rs);
            return u;
        }, params);
    }

    /**
     * @return the user of that user name, or null
     */
    static ServerUserImpl byName(ServerConnection c, String userName) {
        List<ServerUserImpl> list = query(c, "MT_USER U WHERE U.USER_NAME = ?", userName);
        return list.isEmpty() ? null : list.get(0);
    }

    boolean hasPassword(char[] password) {
        return passwordHash != null && matches(password, passwordHash);
    }

    /**
     * @return the privileges the user's roles give in a repository, or in any repository for 0
     */
    private Set<RepositoryPrivilege> rolePrivileges(long repositoryID) {
        Set<RepositoryPrivilege> result = EnumSet.noneOf(RepositoryPrivilege.class);
        for (String p : c.db().query("SELECT G.GROUP_PRIVILEGES FROM MT_GROUP G JOIN MT_GROUP_USER GU ON GU.GROUP_ID = G.ID"
                + " WHERE G.IS_ROLE = 1 AND GU.USER_ID = ? AND (G.REPOSITORY_ID = ? OR ? = 0)",
                rs -> rs.getString(1), id, repositoryID, repositoryID)) {
            result.addAll(Db.enums(RepositoryPrivilege.class, p));
        }
        return result;
    }

    /**
     * @return true for an administrator, or when the user's roles in the server repository open
     *         in the store give all of the privileges
     */
    @Override
    public boolean hasPrivileges(RepositoryPrivilege... wanted) {
        long repositoryID = c.currentRepositoryID();
        return admin || repositoryID != 0 && rolePrivileges(repositoryID).containsAll(Arrays.asList(wanted));
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege privilege) {
        return admin || rolePrivileges(0).contains(privilege);
    }

    @Override
    public void save() {
        if (id == 0) {
            id = c.db().insert("INSERT INTO MT_USER (USER_NAME) VALUES (?)", userName);
            c.log("Created the user " + userName);
        }
        c.db().update("UPDATE MT_USER SET FIRST_NAME = ?, LAST_NAME = ?, PASSWORD_HASH = ?, ADMIN = ?, ENABLED = ?,"
                + " USER_PRIVILEGES = ? WHERE ID = ?", firstName, lastName, passwordHash, admin, enabled, Db.names(privileges), id);
    }

    /**
     * @return the groups (not the roles) of a repository that the user is in
     */
    @Override
    public List<MTGroupHeader> getGroups(long repositoryID) {
        return new ArrayList<>(ServerGroupImpl.query(c, "MT_GROUP G JOIN MT_GROUP_USER GU ON GU.GROUP_ID = G.ID"
                + " WHERE G.IS_ROLE = 0 AND G.REPOSITORY_ID = ? AND GU.USER_ID = ?", repositoryID, id));
    }

    @Override
    public MTGroupHeader getDefaultGroup(long repositoryID) {
        List<ServerGroupImpl> list = ServerGroupImpl.query(c, "MT_GROUP G JOIN MT_REPOSITORY_USER RU"
                + " ON RU.DEFAULT_GROUP_ID = G.ID WHERE RU.REPOSITORY_ID = ? AND RU.USER_ID = ?", repositoryID, id);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void setDefaultGroup(MTGroupHeader group, long repositoryID) {
        c.db().update("UPDATE MT_REPOSITORY_USER SET DEFAULT_GROUP_ID = ? WHERE REPOSITORY_ID = ? AND USER_ID = ?",
                group == null ? null : ((ServerGroupImpl) group).getID(), repositoryID, id);
    }

    @Override
    public MTPermissions getDefaultPermissions(long repositoryID) {
        PermissionsImpl p = new PermissionsImpl();
        p.bits = (int) c.db().number("SELECT DEFAULT_PERMISSIONS FROM MT_REPOSITORY_USER"
                + " WHERE REPOSITORY_ID = ? AND USER_ID = ?", repositoryID, id);
        return p;
    }

    @Override
    public void setDefaultPermissions(MTPermissions permissions, long repositoryID) {
        c.db().update("UPDATE MT_REPOSITORY_USER SET DEFAULT_PERMISSIONS = ? WHERE REPOSITORY_ID = ? AND USER_ID = ?",
                PermissionsImpl.bits(permissions), repositoryID, id);
    }
}
