package se.pelrabex.mt.store;

import galvovan.language.Babel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A user of a local repository. The local user, whom a repository is opened as, is created on
 * first opening under the profile's default user name and is an administrator.
 */
class UserImpl implements MTUser {

    private final DerbyStore s;
    private long id;
    private String userName;
    private String firstName;
    private String lastName;
    private String passwordHash;
    private boolean admin;
    private boolean enabled;
    private final Set<ServerPrivilege> privileges = EnumSet.noneOf(ServerPrivilege.class);
    int defaultPermissions;

    /** The one group of a local repository; every user of the repository is in it. */
    static final MTGroupHeader LOCAL_GROUP = new MTGroupHeader() {
        @Override
        public String getTitle() {
            return Babel.getInstance().getLanguageBundle().getString("se.pelrabex.mt.store.localGroup");
        }

        @Override
        public String toString() {
            return getTitle();
        }
    };

    private UserImpl(DerbyStore s) {
        this.s = s;
    }

    private static final String COLUMNS = "ID, USER_NAME, FIRST_NAME, LAST_NAME, PASSWORD_HASH, ADMIN, ENABLED,"
            + " USER_PRIVILEGES, DEFAULT_PERMISSIONS";

    private static UserImpl first(DerbyStore s, String where, Object value) {
        return s.db().first("SELECT " + COLUMNS + " FROM MT_USER WHERE " + where, rs -> {
            UserImpl u = new UserImpl(s);
            u.id = rs.getLong(1);
            u.userName = rs.getString(2);
            u.firstName = rs.getString(3);
            u.lastName = rs.getString(4);
            u.passwordHash = rs.getString(5);
            u.admin = rs.getInt(6) != 0;
            u.enabled = rs.getInt(7) != 0;
            String p = rs.getString(8);
            if (p != null && !p.isEmpty()) {
                for (String name : p.split(",")) {
                    u.privileges.add(ServerPrivilege.valueOf(name));
                }
            }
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
        return user instanceof UserImpl ? (UserImpl) user : local(s, ((MTUser) user).getUserName());
    }

    static List<UserImpl> all(DerbyStore s) {
        List<Long> ids = s.db().ids("SELECT ID FROM MT_USER ORDER BY USER_NAME");
        return ids.stream().map(id -> byId(s, id)).collect(java.util.stream.Collectors.toList());
    }

    long getID() {
        return id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getFullName() {
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return full.isEmpty() ? userName : full;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean hasPrivileges(RepositoryPrivilege... wanted) {
        return admin;
    }

    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void setPassword(char[] password) {
        try {
            byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
            passwordHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            Arrays.fill(bytes, (byte) 0);
        } catch (NoSuchAlgorithmException ex) {
            throw new MTAccessException(ex);
        }
    }

    @Override
    public boolean hasServerPrivileges(ServerPrivilege... wanted) {
        return admin || privileges.containsAll(Arrays.asList(wanted));
    }

    @Override
    public boolean hasPrivilegesInAnyRepository(RepositoryPrivilege privilege) {
        return hasPrivileges(privilege);
    }

    @Override
    public void addPrivilege(ServerPrivilege privilege) {
        privileges.add(privilege);
    }

    @Override
    public void removePrivilege(ServerPrivilege privilege) {
        privileges.remove(privilege);
    }

    @Override
    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void save() {
        StringBuilder p = new StringBuilder();
        for (ServerPrivilege sp : privileges) {
            p.append(p.length() == 0 ? "" : ",").append(sp.name());
        }
        s.db().update("UPDATE MT_USER SET FIRST_NAME = ?, LAST_NAME = ?, PASSWORD_HASH = ?, ADMIN = ?, ENABLED = ?,"
                + " USER_PRIVILEGES = ?, DEFAULT_PERMISSIONS = ? WHERE ID = ?",
                firstName, lastName, passwordHash, admin, enabled, p.toString(), defaultPermissions, id);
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
        if (group != null && group != LOCAL_GROUP) {
            throw new IllegalArgumentException("A local repository has one group");
        }
    }

    @Override
    public MTPermissions getDefaultPermissions(long repositoryID) {
        PermissionsImpl p = new PermissionsImpl();
        p.bits = defaultPermissions;
        return p;
    }

    @Override
    public void setDefaultPermissions(MTPermissions permissions, long repositoryID) {
        PermissionsImpl p = new PermissionsImpl();
        p.setOwnerRead(permissions.isOwnerRead());
        p.setOwnerWrite(permissions.isOwnerWrite());
        p.setGroupRead(permissions.isGroupRead());
        p.setGroupWrite(permissions.isGroupWrite());
        p.setAllRead(permissions.isAllRead());
        p.setAllWrite(permissions.isAllWrite());
        defaultPermissions = p.bits;
        save();
    }

    /**
     * Users are equal when their user names are: a repository's record of a user and the server's
     * are the same user.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MTUser && userName.equals(((MTUser) o).getUserName());
    }

    @Override
    public int hashCode() {
        return userName.hashCode();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
