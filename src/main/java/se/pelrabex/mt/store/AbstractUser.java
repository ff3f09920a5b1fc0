/*
 * Shared state and behaviour of a user record. read fills the fields from a database row, the
 * MTUser setters change them, and users are compared by user name. The setters change only these
 * fields; nothing here writes them back to the database. No password is kept, only the hex SHA-256
 * digest that hash builds.
 */
package se.pelrabex.mt.store;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Set;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTUser;

/**
 * What a user of a local repository and a user of a repository server keep alike in their
 * {@code MT_USER} tables: the names, the password's hash, the administrator and enabled flags and
 * the server privileges. Users are equal when their user names are, so a repository's record of
 * a user and the server's are the same user.
 */
abstract class AbstractUser implements MTUser {

    /**
     * Stays 0 until read sets it from the row.
     */
    long id;
    final String userName;
    String firstName;
    String lastName;
    String passwordHash;
    boolean admin;
    /**
     * A user made by the constructor alone starts enabled, with no privileges and not an
     * administrator.
     */
    boolean enabled = true;
    final Set<ServerPrivilege> privileges = EnumSet.noneOf(ServerPrivilege.class);

    AbstractUser(String userName) {
        this.userName = userName;
    }

    /**
     * Reads the user from a row whose first columns are ID, USER_NAME (read by the caller),
     * FIRST_NAME, LAST_NAME, PASSWORD_HASH, ADMIN, ENABLED and USER_PRIVILEGES.
     */
    void read(ResultSet rs) throws SQLException {
        // Column 2 is skipped because userName is final and was already passed to the constructor.
        id = rs.getLong(1);
        firstName = rs.getString(3);
        lastName = rs.getString(4);
        passwordHash = rs.getString(5);
        admin = rs.getInt(6) != 0;
        enabled = rs.getInt(7) != 0;
        // Privileges are added to the existing set rather than replacing it, so calling read twice
        // merges the privileges of both rows.
        privileges.addAll(Db.enums(ServerPrivilege.class, rs.getString(8)));
    }

    /**
     * @return the SHA-256 hash of a password, as the {@code MT_USER} tables keep it
     */
    static String hash(char[] password) {
        try {
            byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
            // HexFormat.of() gives lowercase hex, so the result is always 64 characters for the
            // 32-byte digest.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // The encoded bytes are zeroed once they have been digested.
            Arrays.fill(bytes, (byte) 0);
            return hash;
        } catch (NoSuchAlgorithmException ex) {
            throw new MTAccessException(ex);
        }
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
        // Missing names count as empty and the joined string is trimmed. So a first name alone
        // gives just that name, and with neither name the user name is returned.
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
    public boolean hasServerPrivileges(ServerPrivilege... wanted) {
        // An administrator passes any check. Otherwise every wanted privilege must be held, and an
        // empty argument list passes for every user.
        return admin || privileges.containsAll(Arrays.asList(wanted));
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
        passwordHash = hash(password);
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
    public boolean equals(Object o) {
        // Any MTUser with the same user name is equal, whatever its class or id, and hashCode
        // follows the user name to match.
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
