/*
 * An immutable version of three ints, read leniently from text and ordered by major first, then
 * minor, then micro.
 */
package se.pelrabex.mt.server;

/**
 * The version of a repository server or of the client's server protocol, as major.minor.micro.
 * Versions compare part by part; 0.0 stands for a version that is not known.
 */
public final class ServerVersion implements Comparable<ServerVersion> {

    private final int major;
    private final int minor;
    private final int micro;

    public ServerVersion(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    /**
     * Reads "5", "5.2" or "5.2.1"; anything after the numbers (e.g. "-SNAPSHOT") is ignored. A null
     * or unreadable text gives 0.0.0, the unknown version.
     */
    public static ServerVersion fromString(String text) {
        int[] parts = new int[3];
        if (text != null) {
            String[] tokens = text.trim().split("\\.");
            for (int i = 0; i < tokens.length && i < parts.length; i++) {
                // Keeps only a part's leading digits: "2-SNAPSHOT" gives "2", so "5.2-SNAPSHOT"
                // reads as 5.2.0.
                String digits = tokens[i].replaceFirst("^(\\d*).*$", "$1");
                // A part with no leading digit ends the parse and leaves it and every later part
                // at 0: "5.x.3" gives 5.0.0 and "abc" gives 0.0.0.
                if (digits.isEmpty()) {
                    break;
                }
                try {
                    parts[i] = Integer.parseInt(digits);
                } catch (NumberFormatException ex) {
                    break;
                }
            }
        }
        return new ServerVersion(parts[0], parts[1], parts[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int compareTo(ServerVersion other) {
        if (major != other.major) {
            return Integer.compare(major, other.major);
        }
        if (minor != other.minor) {
            return Integer.compare(minor, other.minor);
        }
        return Integer.compare(micro, other.micro);
    }

    @Override
    public boolean equals(Object obj) {
        // Two versions are equal exactly when compareTo gives 0, and hashCode uses the same three
        // parts, so equals and hashCode stay consistent.
        return obj instanceof ServerVersion && compareTo((ServerVersion) obj) == 0;
    }

    @Override
    public int hashCode() {
        return (major * 31 + minor) * 31 + micro;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro;
    }
}
