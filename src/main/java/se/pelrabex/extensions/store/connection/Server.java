/*
 * Keeps the settings of one repository server as a mutable bean of paired getters and setters,
 * with no checks on any value. Its identity is its UUID. The no-argument constructor draws a fresh
 * random one. The copy constructor keeps the source's UUID, so a copy and its original carry the
 * same id. Because the class declares no equality of its own, two such instances are still
 * distinct objects under Java's default equality.
 */
package se.pelrabex.extensions.store.connection;

import java.util.UUID;

/**
 * The settings of one repository server as the client keeps them: its name and description, the
 * host and HTTP port it is reached at (over SSL or not), the user that logs on to it, and whether
 * the user may edit these settings.
 */
public class Server {

    private UUID uuid;
    private String name;
    private String description;
    private String hostname;
    /**
     * Stays 0 until set, and setHttpPort stores any int as given, negative or above 65535
     * included.
     */
    private int httpPort;
    private boolean ssl;
    private String username;
    private String password;
    /**
     * Starts true, so a server made with either constructor can be edited unless the flag is
     * cleared or copied as false.
     */
    private boolean editable = true;

    /**
     * Creates settings for a new server, with an id of its own and nothing else set.
     */
    public Server() {
        // Each new instance gets its own random UUID, so two servers made this way never start
        // with the same id.
        uuid = UUID.randomUUID();
    }

    /**
     * Creates a copy of other settings, id included.
     *
     * @param other the settings to copy
     */
    public Server(Server other) {
        // Takes over the source's UUID instead of drawing a new one, so the copy keeps the
        // original's identity by id even after its other fields are changed.
        uuid = other.uuid;
        name = other.name;
        description = other.description;
        hostname = other.hostname;
        httpPort = other.httpPort;
        ssl = other.ssl;
        username = other.username;
        password = other.password;
        // The flag travels with the copy, so copying a server whose settings may not be changed
        // gives another one that may not be changed.
        editable = other.editable;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        // Replaces the identity given by the constructors; nothing here rejects null or an id
        // another server already has.
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return false for a server that came with the installation's profile, whose settings the
     *         user may not change or remove
     */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
