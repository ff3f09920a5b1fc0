/*
 * Maps MT_USER rows to users of a local repository. Rows are read through first, which fills the
 * inherited fields and the default permissions. local finds a user by name and inserts an enabled
 * administrator row when none exists, and of turns any user header into that local row. The
 * repository has one group, so the group methods ignore repositoryID and always answer
 * LOCAL_GROUP.
 */
package se.pelrabex.mt.store;

import galvovan.language.Babel;
import java.util.Collections;
import java.util.List;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A user of a local repository. The local user, whom a repository is opened as, is created on
 * first opening under the profile's default user name and is an administrator.
 */
class UserImpl extends AbstractUser {

    private final DerbyStore s;
    /**
     * Permission bits for new objects; read from column 9 and written by save.
     */
    int defaultPermissions;

    /** The one group of a local repository; every user of the repository is in it. */
    static final MTGroupHeader LOCAL_GROUP = new MTGroupHeader() {
        @Override
        public String getTitle() {
            // The title is looked up on every call, so it follows the current language bundle.
            return Babel.getInstance().getLanguageBundle().getString("se.pelrabex.mt.store.localGroup");
        }

        @Override
        public String toString() {
            return getTitle();
        }
    };

    private UserImpl(DerbyStore s, String userName) {
        super(userName);
        this.s = s;
    }

    private static final String COLUMNS = "ID, USER_NAME, FIRST_NAME, LAST_NAME, PASSWORD_HASH, ADMIN, ENABLED,"
            + " USER_PRIVILEGES, DEFAULT_PERMISSIONS";

    private static UserImpl first(DerbyStore s, String where, Object value) {
        // where is pasted into the SQL while value is bound as a parameter, and callers here pass
        // only fixed column conditions. The result is null when no row matches.
        return s.db().first("SELECT " + COLUMNS + " FROM MT_USER WHERE " + where, rs -> {
            UserImpl u = new UserImpl(s, rs.getString(2));
            u.read(rs);
            u.defaultPermissions = rs.getInt(9);
            return u;
        }, value);
    }

    static UserImpl byId(DerbyStore s, long id) {
        return first(s, "ID = ?", id);
    }

    /**
     * @return the user of that name, created as an administrator if the repository has none
     */
    static UserImpl local(DerbyStore s, String userName) {
        UserImpl u = first(s, "USER_NAME = ?", userName);
        if (u == null) {
            // The new row gets the user name as first name, an empty last name, and ADMIN and
            // ENABLED set to 1. Reading it back afterwards gives the user its generated ID.
            s.db().insert("INSERT INTO MT_USER (USER_NAME, FIRST_NAME, LAST_NAME, ADMIN, ENABLED) VALUES (?,?,?,1,1)",
                    userName, userName, "");
            u = first(s, "USER_NAME = ?", userName);
        }
        return u;
    }

    /**
     * @return the repository's record of a user; a server's user gets one under the same user
     *         name, made by {@link #local} when the user never opened the repository
     */
    static UserImpl of(DerbyStore s, MTUserHeader user) {
        // A header that is not a UserImpl must be an MTUser, because it is cast to read the user
        // name.
        return user instanceof UserImpl ? (UserImpl) user : local(s, ((MTUser) user).getUserName());
    }

    static List<UserImpl> all(DerbyStore s) {
        // One query fetches the ids in user-name order, then one more query loads each user,
        // keeping that order.
        List<Long> ids = s.db().ids("SELECT ID FROM MT_USER ORDER BY USER_NAME");
        return ids.stream().map(id -> byId(s, id)).collect(java.util.stream.Collectors.toList());
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... wanted) {
        return admin;
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege privilege) {
        return hasPrivileges(privilege);
    }

    @Override
    public void save() {
        // Every editable field is written at once, keyed by id; the user name is never updated.
        s.db().update("UPDATE MT_USER SET FIRST_NAME = ?, LAST_NAME = ?, PASSWORD_HASH = ?, ADMIN = ?, ENABLED = ?,"
                + " USER_PRIVILEGES = ?, DEFAULT_PERMISSIONS = ? WHERE ID = ?",
                firstName, lastName, passwordHash, admin, enabled, Db.names(privileges), defaultPermissions, id);
    }

    /**
     * @return the one group of a local repository
     */
    @Override
    public List<MTGroupHeader> getGroups(long repositoryID) {
        return Collections.singletonList(LOCAL_GROUP);
    }

    @Override
    public MTGroupHeader getDefaultGroup(long repositoryID) {
        return LOCAL_GROUP;
    }

    /**
     * A local repository has one group, which new objects always get.
     */
    @Override
    public void setDefaultGroup(MTGroupHeader group, long repositoryID) {
        // This compares by identity: only null or LOCAL_GROUP itself is accepted.
        if (group != null && group != LOCAL_GROUP) {
            throw new IllegalArgumentException("A local repository has one group");
        }
    }

    @Override
    public MTPermissions getDefaultPermissions(long repositoryID) {
        // A new PermissionsImpl is made on each call, so changing it does not change this user
        // until setDefaultPermissions is called.
        PermissionsImpl p = new PermissionsImpl();
        p.bits = defaultPermissions;
        return p;
    }

    @Override
    public void setDefaultPermissions(MTPermissions permissions, long repositoryID) {
        defaultPermissions = PermissionsImpl.bits(permissions);
        // Saving here also writes any other unsaved edits of this user.
        save();
    }
}
