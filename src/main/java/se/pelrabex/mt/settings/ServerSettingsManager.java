/*
 * Holds one in-memory list of Server objects shared by every caller and writes its editable
 * entries to an XML properties file. read builds the list lazily on first use, from the
 * application profile's servers and the file. After that only the add, remove and move methods and
 * save change it. Callers edit the Server objects they get from loadServers directly, then call
 * save, which writes the file and notifies listeners of SERVERS_SAVED.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.config.Preference;
import se.pelrabex.config.application.ServersComplexPreference;
import se.pelrabex.extensions.store.connection.Server;

/**
 * Keeps the list of repository servers the client knows, in "servers.xml" in the settings folder.
 * The servers of the application profile come first; where the profile locks the list they
 * can't be edited. The list is read from the file once; the settings dialog changes the servers
 * it returns and then saves, which fires "serversSaved" to the listeners.
 */
public final class ServerSettingsManager {

    /**
     * The property fired after the list was saved.
     */
    public static final String SERVERS_SAVED = "serversSaved";
    private static final String FILE_NAME = "servers.xml";

    private static ServerSettingsManager instance;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final File file;
    /**
     * Null until first loaded; then the single ordered list, guarded by this object's lock.
     */
    private List<Server> servers;

    private ServerSettingsManager(File file) {
        this.file = file;
    }

    /**
     * @return the manager of the settings folder named by the "2c8.appdata.settings" property
     */
    public static synchronized ServerSettingsManager getInstance() {
        if (instance == null) {
            // With the property unset the parent is null, and the file is just "servers.xml"
            // relative to the working folder.
            instance = new ServerSettingsManager(new File(System.getProperty("2c8.appdata.settings"), FILE_NAME));
        }
        return instance;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * @return the servers in their order; the same server objects on every call, so changes to
     *         them are what {@link #save()} stores
     * @throws IOException when the file can't be read
     */
    public synchronized List<Server> loadServers() throws IOException {
        // A failed read throws and leaves the list null, so the next call tries the file again.
        if (servers == null) {
            servers = read();
        }
        // A new list on each call: adding to it or removing from it doesn't change the manager's
        // list; createServer and removeServer do that.
        return new ArrayList<>(servers);
    }

    /**
     * Adds a new, empty server at the end of the list; it is stored with the next save.
     */
    public synchronized Server createServer() {
        ensureLoaded();
        Server server = new Server();
        servers.add(server);
        return server;
    }

    public synchronized void removeServer(Server server) {
        ensureLoaded();
        // Removes the first entry equal to the server; a server not in the list is ignored.
        servers.remove(server);
    }

    public synchronized void moveUpServer(Server server) {
        ensureLoaded();
        int index = servers.indexOf(server);
        // Swaps the entry with the one above it, so [A, B, C] with C moved up gives [A, C, B]; the
        // first entry, or one not found (-1), stays where it is.
        if (index > 0) {
            Collections.swap(servers, index, index - 1);
        }
    }

    public synchronized void moveDownServer(Server server) {
        ensureLoaded();
        int index = servers.indexOf(server);
        // The last entry, or one not found, stays where it is.
        if (index >= 0 && index < servers.size() - 1) {
            Collections.swap(servers, index, index + 1);
        }
    }

    /**
     * Stores the list (the profile's locked servers are not stored: they come from the profile)
     * and fires "serversSaved".
     *
     * @throws IOException when the file can't be written
     */
    public void save() throws IOException {
        synchronized (this) {
            ensureLoaded();
            Properties props = new Properties();
            int n = 0;
            for (Server server : servers) {
                // Only editable servers are numbered, so the numbers have no gaps: with [P
                // (locked), A, B], A becomes server.0, B becomes server.1 and count is 2.
                if (!server.isEditable()) {
                    continue;
                }
                String prefix = "server." + n++ + ".";
                props.setProperty(prefix + "uuid", server.getUuid().toString());
                // Properties rejects null values, so null fields are left out, and read falls back
                // to its defaults for them.
                put(props, prefix + "name", server.getName());
                put(props, prefix + "description", server.getDescription());
                put(props, prefix + "hostname", server.getHostname());
                props.setProperty(prefix + "port", Integer.toString(server.getHttpPort()));
                props.setProperty(prefix + "ssl", Boolean.toString(server.isSsl()));
                put(props, prefix + "username", server.getUsername());
                put(props, prefix + "password", server.getPassword());
            }
            props.setProperty("count", Integer.toString(n));
            // Creates the settings folder on the first save.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                props.storeToXML(out, "Repository servers");
            }
        }
        // Fired outside the lock, and only after a successful write, since an exception skips it;
        // with null old and new values PropertyChangeSupport always delivers the event.
        pcs.firePropertyChange(SERVERS_SAVED, null, null);
    }

    private void ensureLoaded() {
        if (servers == null) {
            try {
                servers = read();
            } catch (IOException ex) {
                Logger.getLogger(ServerSettingsManager.class.getName()).log(Level.SEVERE, null, ex);
                servers = new ArrayList<>();
            }
        }
    }

    private List<Server> read() throws IOException {
        List<Server> result = new ArrayList<>();
        // Whether the profile lets the user change the server list.
        boolean editable = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.ServerRepositories);
        // The profile's servers are always listed where it locks the list, and seed it the first
        // time otherwise.
        if (!editable || !file.exists()) {
            // Profile servers take the editable flag. Locked ones are skipped by save and come
            // back from the profile on every read. Editable ones are saved with the list, and once
            // the file exists they come only from it, so they are never listed twice.
            result.addAll(profileServers(editable));
        }
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            }
            // A missing count reads as 0, which gives no servers from the file.
            int count = Integer.parseInt(props.getProperty("count", "0"));
            for (int i = 0; i < count; i++) {
                String prefix = "server." + i + ".";
                Server server = new Server();
                // An entry without a uuid gets a new random one on each read until it is saved.
                server.setUuid(UUID.fromString(props.getProperty(prefix + "uuid", UUID.randomUUID().toString())));
                server.setName(props.getProperty(prefix + "name", ""));
                server.setDescription(props.getProperty(prefix + "description"));
                server.setHostname(props.getProperty(prefix + "hostname", ""));
                // The port defaults to 80; a missing ssl value parses as false.
                server.setHttpPort(Integer.parseInt(props.getProperty(prefix + "port", "80")));
                server.setSsl(Boolean.parseBoolean(props.getProperty(prefix + "ssl")));
                server.setUsername(props.getProperty(prefix + "username"));
                server.setPassword(props.getProperty(prefix + "password"));
                // Everything in the file is editable, since save writes only editable servers.
                server.setEditable(true);
                result.add(server);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Server> profileServers(boolean editable) {
        List<Server> result = new ArrayList<>();
        Object value = ApplicationProfileDudemeister.instance().getDefault(ApplicationPreference.ServerRepositories);
        // Any other kind of profile value gives no profile servers.
        if (value instanceof ServersComplexPreference) {
            for (Preference entry : ((ServersComplexPreference<Preference>) value).getList()) {
                Server server = new Server();
                server.setName(childValue(entry, "name"));
                server.setHostname(childValue(entry, "host"));
                String port = childValue(entry, "port");
                // An empty or missing port means 80; the profile sets no uuid, SSL or credentials.
                server.setHttpPort(port.isEmpty() ? 80 : Integer.parseInt(port));
                server.setEditable(editable);
                result.add(server);
            }
        }
        return result;
    }

    private static String childValue(Preference entry, String name) {
        Preference child = entry.getChild(name);
        // A missing child or a null value gives "", never null, so the port check above can call
        // isEmpty.
        return child == null || child.getValue() == null ? "" : child.getValue().toString().trim();
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
