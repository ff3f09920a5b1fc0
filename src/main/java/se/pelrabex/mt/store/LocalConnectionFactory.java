/*
 * Creates and opens local repository folders and hands server connections to another factory.
 * Creating a folder writes its properties file, opens a new Derby database through the
 * connection's data source and runs initialize. initialize loads the schema and inserts the first
 * repository, workspace, language and layer type rows, then any attribute types, categories,
 * statuses and document types that the configuration XML defines. A failure while filling the
 * database closes it and deletes the whole folder before the IOException reaches the caller.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;

/**
 * The connection service for local repositories: creates repository folders with their database
 * and connects to them. Connections to servers are handed to the server connection factory set
 * with {@link #setServerConnectionFactory}.
 */
public class LocalConnectionFactory implements MTConnectionFactory {

    /**
     * Takes the uuid attribute of the first repository-profile tag by matching text, without
     * parsing the XML; the \s before uuid keeps an attribute whose name only ends in uuid from
     * matching.
     */
    private static final Pattern CONFIGURATION_UUID = Pattern.compile("<repository-profile[^>]*\\suuid=\"([^\"]*)\"");

    /**
     * The repository settings that a repository configuration defines and that are created with
     * the repository, one row each: the element that lists them, the element of one, its table,
     * then pairs of an attribute of that element and the column the attribute's value goes to.
     */
    private static final String[][] CONFIGURED_KINDS = {
        {"attribute-types", "attribute-type", "MT_ATTRIBUTE_TYPE", "title", "TITLE", "data-type", "DATA_TYPE",
            "refinement", "REFINEMENT", "icon", "ICON_URL"},
        {"categories", "category", "MT_CATEGORY", "title", "TITLE"},
        {"statuses", "status", "MT_STATUS", "title", "TITLE"},
        {"document-types", "document-type", "MT_DOCUMENT_TYPE", "title", "TITLE"},
    };

    private final DerbyStore store;
    /**
     * Null until setServerConnectionFactory is called; until then every server call fails with
     * IllegalStateException.
     */
    private MTConnectionFactory serverConnectionFactory;

    /**
     * @param store the store that opened repositories become current in
     */
    public LocalConnectionFactory(DerbyStore store) {
        this.store = store;
    }

    /**
     * @param factory the factory that makes connections to repository servers
     */
    public void setServerConnectionFactory(MTConnectionFactory factory) {
        this.serverConnectionFactory = factory;
    }

    @Override
    public MTLocalRepositoryConnection connectToLocalRepository(File directory) throws IOException {
        return new LocalRepositoryConnection(directory, store);
    }

    @Override
    public MTLocalRepositoryConnection createLocalRepository(File directory, String configuration)
            throws IOException {
        // Only a folder that doesn't exist yet is accepted, so an existing one is never
        // overwritten.
        if (directory.exists() || !directory.mkdirs()) {
            throw new IOException("Cannot create the repository folder " + directory);
        }
        Map<String, String> props = new HashMap<>();
        props.put("databaseVersion", Integer.toString(DerbyDataSourceFactory.SCHEMA_VERSION));
        props.put("modelCount", "0");
        // The properties file must exist before the connection is built, because its constructor
        // refuses a folder without one; it starts empty and is filled right after.
        java.nio.file.Files.writeString(new File(directory, LocalRepositoryConnection.PROPERTIES_FILE).toPath(), "");
        LocalRepositoryConnection conn = new LocalRepositoryConnection(directory, store);
        conn.storePropertiesForNewRepository(props);
        LocalDataSource ds = conn.getDataSource();
        try {
            // ds.open(true) creates the Derby database in the folder's db subfolder.
            initialize(ds.open(true), directory.getName(), configuration);
        } catch (SQLException | IOException | RuntimeException ex) {
            // The database is closed first so its files are released before conn.delete() removes
            // the folder; the caller sees only the wrapped IOException.
            ds.close();
            conn.delete();
            throw new IOException("Cannot create the repository " + directory, ex);
        }
        // Closed again on success, so the repository is handed back unopened and the connection's
        // open() opens it again.
        ds.close();
        return conn;
    }

    /**
     * Gives a new, empty repository database its schema, its repository row with the
     * configuration, the default workspace, a language and a layer type.
     *
     * @param db            the database
     * @param title         the repository's title
     * @param configuration the repository configuration (XML), or null
     * @throws IOException if the schema is missing from the program
     */
    static void initialize(Db db, String title, String configuration) throws IOException {
        // The schema has to run first, since every insert below needs its tables.
        db.runScript(readSchema("schema.sql"));
        String configurationUUID = null;
        if (configuration != null) {
            Matcher m = CONFIGURATION_UUID.matcher(configuration);
            // Without a repository-profile uuid, CONFIGURATION_UUID stays null, but the full XML
            // is still stored.
            configurationUUID = m.find() ? m.group(1) : null;
        }
        // The repository row takes the fixed RepositoryImpl.LOCAL_ID, the same value that
        // LocalRepositoryConnection.getRepositoryID reports.
        db.update("INSERT INTO MT_REPOSITORY (ID, UUID, TITLE, CONFIGURATION_UUID, CONFIGURATION) VALUES (?,?,?,?,?)",
                RepositoryImpl.LOCAL_ID, UUID.randomUUID().toString(), title, configurationUUID, configuration);
        db.insert("INSERT INTO MT_WORKSPACE (TITLE) VALUES (?)",
                Babel.getInstance().getLanguageBundle().getString("se.pelrabex.mt.store.defaultWorkspace"));
        MTLocale locale = MTLocale.FLAG_GREAT_BRITAIN;
        // Picks the locale whose ISO language code matches the JVM's default language, with the
        // last match winning, or else keeps Great Britain; with default language sv, a constant
        // whose code is sv is chosen.
        for (MTLocale l : MTLocale.values()) {
            if (l.getLanguageISOCode().equals(Locale.getDefault().getLanguage())) {
                locale = l;
            }
        }
        // The title is the English name of that language code, and this row is the one marked
        // default.
        db.insert("INSERT INTO MT_LANGUAGE (UUID, TITLE, LOCALE_NAME, IS_DEFAULT) VALUES (?,?,?,1)",
                UUID.randomUUID().toString(),
                new Locale(locale.getLanguageISOCode()).getDisplayLanguage(Locale.ENGLISH), locale.name());
        // With Z_ORDER 0 and the lowest id, this is the first layer type that LayerTypeImpl.all
        // reads back.
        db.insert("INSERT INTO MT_LAYER_TYPE (UUID, TITLE, Z_ORDER) VALUES (?,?,0)",
                UUID.randomUUID().toString(),
                Babel.getInstance().getLanguageBundle().getString("se.pelrabex.mt.store.defaultLayer"));
        // Runs last, after the built-in rows; its IllegalArgumentException makes
        // createLocalRepository delete the folder and throw IOException.
        createConfiguredKinds(db, configuration);
    }

    /**
     * Creates the attribute types, categories and statuses that a configuration defines, each
     * with a new UUID.
     *
     * @param configuration the configuration XML, or null for none
     * @throws IllegalArgumentException if the configuration cannot be read
     */
    static void createConfiguredKinds(Db db, String configuration) {
        if (configuration == null) {
            return;
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Turns on secure processing limits and leaves entity references unexpanded while the
            // configuration is parsed.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(configuration)))
                    .getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new IllegalArgumentException("Cannot read the repository configuration", ex);
        }
        // For example, <category title="Draft"/> inside <categories> becomes an MT_CATEGORY row
        // with a new UUID and TITLE Draft; attributes an element lacks are left out of its insert.
        for (String[] kind : CONFIGURED_KINDS) {
            NodeList lists = root.getElementsByTagName(kind[0]);
            for (int i = 0; i < lists.getLength(); i++) {
                // getElementsByTagName searches every descendant, so items nested anywhere under a
                // list element are created.
                NodeList items = ((Element) lists.item(i)).getElementsByTagName(kind[1]);
                for (int j = 0; j < items.getLength(); j++) {
                    Element item = (Element) items.item(j);
                    List<String> columns = new ArrayList<>(List.of("UUID"));
                    List<Object> values = new ArrayList<>(List.of(UUID.randomUUID().toString()));
                    // Attribute and column names come in pairs from index 3; for attribute types,
                    // k runs 3, 5, 7, 9 over title, data-type, refinement and icon.
                    for (int k = 3; k < kind.length; k += 2) {
                        if (item.hasAttribute(kind[k])) {
                            columns.add(kind[k + 1]);
                            values.add(item.getAttribute(kind[k]));
                        }
                    }
                    // Id 0 makes Db.save insert a new row.
                    db.save(kind[2], columns.toArray(new String[0]), values.toArray(), 0);
                }
            }
        }
    }

    /**
     * @param name the file name of a schema beside this class: {@code schema.sql} of a
     *             repository, {@code server-schema.sql} of a repository server's own database
     */
    static String readSchema(String name) throws IOException {
        // The schema is a resource beside this class, read whole as UTF-8; a missing one is
        // reported as IOException, not a null stream.
        try (InputStream in = LocalConnectionFactory.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("The store schema " + name + " is missing from the program");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        return serverFactory().connectToServer(server);
    }

    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        return serverFactory().connectToServerRepository(repository);
    }

    private MTConnectionFactory serverFactory() {
        if (serverConnectionFactory == null) {
            throw new IllegalStateException("No repository server support is installed");
        }
        return serverConnectionFactory;
    }
}
