package se.pelrabex.mt.store;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTUser;

/**
 * What a user of a local repository and a user of a repository server keep alike in their
 * {@code MT_USER} tables: the names, the password's hash, the administrator and enabled flags and
 * the server privileges. Users are equal when their user names are, so a repository's record of
 * a user and the server's are the same user.
 */
abstract class AbstractUser implements MTUser {

    long id;
    final String userName;
    String firstName;
    String lastName;
    String passwordHash;
    boolean admin;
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
        id = rs.getLong(1);
        firstName = rs.getString(3);
        lastName = rs.getString(4);
        passwordHash = rs.getString(5);
        admin = rs.getInt(6) != 0;
        enabled = rs.getInt(7) != 0;
        privileges.addAll(Db.enums(ServerPrivilege.class, rs.getString(8)));
    }

    /** PBKDF2-HMAC-SHA256 rounds, as recommended for password storage. */
    private static final int ITERATIONS = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return a new salted hash of a password, as the {@code MT_USER} tables keep it: a random
     *         16-byte salt and the PBKDF2-HMAC-SHA256 hash of the password with it, in hex, joined
     *         by a colon
     */
    static String hash(char[] password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(pbkdf2(password, salt));
    }

    /**
     * @return whether a password is the one a stored hash was made of; a value without a colon is
     *         an unsalted SHA-256 hash in hex, as a server's data made before salted hashes keeps it
     */
    static boolean matches(char[] password, String stored) {
        int colon = stored.indexOf(':');
        if (colon >= 0) {
            return MessageDigest.isEqual(HexFormat.of().parseHex(stored, colon + 1, stored.length()),
                    pbkdf2(password, HexFormat.of().parseHex(stored, 0, colon)));
        }
        try {
            byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            Arrays.fill(bytes, (byte) 0);
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII),
                    stored.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException ex) {
            throw new MTAccessException(ex);
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            throw new MTAccessException(ex);
        } finally {
            spec.clearPassword();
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
