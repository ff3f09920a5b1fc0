/*
 * Carries both versions of a failed version check. The constructor builds the message from them,
 * and the two getters give them back unchanged.
 */
package se.pelrabex.extensions.store.connection;

/**
 * Thrown when a connection cannot be opened because the client and the repository server are of
 * versions that do not work together. It carries both versions as strings ("major.minor.micro").
 */
public class VersionException extends Exception {

    /**
     * Fixed because Exception is Serializable; leaving it at 1 keeps serialized forms compatible
     * across changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private final String clientVersion;
    private final String serverVersion;

    /**
     * Creates the exception.
     *
     * @param clientVersion the version of this client
     * @param serverVersion the version of the server
     */
    public VersionException(String clientVersion, String serverVersion) {
        // The call to super must come first, so the message is built from the parameters before
        // the fields are set. For example, "1.2.0" and "1.3.0" give "Client version 1.2.0 does not
        // match server version 1.3.0".
        super("Client version " + clientVersion + " does not match server version "
                + serverVersion);
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
    }

    /**
     * @return the version of this client
     */
    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * @return the version of the server
     */
    public String getServerVersion() {
        return serverVersion;
    }
}
