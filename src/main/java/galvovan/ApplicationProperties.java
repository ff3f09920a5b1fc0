package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global properties for the application. The properties are loaded on demand
 * from the settings directory and written back with storeProperties.
 */
public class ApplicationProperties {
    
    /**
     * The property key "ataioEnabled" used for storing if ATA IO is enabled or
     * not.
     */
    public static final String ATAIO_ENABLED = "ataioEnabled";
    public static final String FLEXITE_DEMO_LICENSE_NAME = "flexiteDemoLicenseName";
    
    public static final String FLEXITE_DEMO_LICENSE_COMPANY = "flexiteDemoLicenseCompany";
    
    public static final String FLEXITE_DEMO_LICENSE_SERIAL = "flexiteDemoLicenseSerial";
    
    /**
     * The property key "applicationLanguage" for the language of the
     * application.
     */
     public static final String APP_LANGUAGE = "applicationLanguage";    
    /**
     * The property key "applicationProfile" contains the name of the profile
     */
    public static final String APPLICATION_PROFILE = "applicationProfile";
    /**
     * The property key for the default color profile used in the application
     */
    public static final String DEFAULT_COLOR_PROFILE = "defaultColorProfile";
    
    /**
     * The property key for the default web profile used in the application
     */
    public static final String DEFAULT_WEB_PROFILE = "defaultWebProfile";
    /**
     * The property key for the default repository configuration used in the
     * application
     */
    public static final String DEFAULT_REPOSITORY_CONFIGURATION = "defaultRepositoryConfiguration";
    
    /**
     * The property key for the list of the auto-installed plugins
     */
    public static final String AUTO_INSTALLED_PLUGINS = "autoInstalledPlugins";
    /**
     * The property key for the advanced repository dialog is to be switched on
     * or off
     */
    public static final String REP_ADVANCED_VIEW = "repAdvancedView";
    /**
     * The property key for whether the advanced repository warning 2 is to be
     * displayed
     */
    public static final String REP_SHOW_WARNING2 = "repShowWarning2";
    
    /**
     * The default path for a new repository location.
     */
    public static final String REPOSITORIES_PATH = "repositoriesPath";
    
    /**
     * The user home path.
     */
    public static final String USER_HOME = "userHome";
    
    /**
     * The license key used for validating the license.
     */
    public static final String LICENSE_KEY = "licenseKey";
    
    /**
     * The default repository.
     */
    public static final String DEFAULT_REPOSITORY = "defaultRepository";
    
    /**
     * The path used to save/load BPMN xls files.
     */
    public static final String BM_EXP_IMPORT_PATH = "bmExpImportPath";
    
    /**
     * Whether to check for updates.
     */
    public static final String CHECK_FOR_UPDATES = "checkForUpdates";
    
    /**
     * The path used to load flexite (BPMN) xml files.
     */
    public static final String FLEXITE_IMP_PATH = "flexiteImpPath";
    
    /**
     * The path used to save flexite xml files.
     */
    public static final String FLEXITE_EXP_PATH = "flexiteExpPath";

    /**
     * The string representing what version of Flexite that will be exported
    */        
    public static final String FLEXITE_EXP_VERSION = "flexiteExpVersion";
    
    /**
     * The default Flexite 6.3 version for export.
     */
    public static final String FLEXITE_EXP_VERSION_6_3_DEFAULT = "flexiteExpVersion63Default";    
    
    /**
     * Determines if the snap to grid functionality in form editor is switched
     * on or off
     */
    public static final String FORM_EDITOR_SNAP_TO_GRID = "formEditorSnapToGrid";
    
    /**
     * The path used to load/save images.
     */
    public static final String SAVE_AS_IMAGE_PATH = "saveAsImagePath";
    
    /**
     * Property for showing or hiding navigation tree.
     */
    public static final String SHOW_TREE = "showTree";
    
    /**
     * The width of the navigation tree (relative to the table).
     */
    public static final String TREE_WIDTH = "treeWidth";
    
    /**
     * Path used to export xml files.
     */
    public static final String XML_EXPORT_PATH = "xmlExportPath";
    
    /**
     * Path used to import xml files.
     */
    public static final String XML_IMPORT_PATH = "xmlImportPath";
    
    /**
     * If set, don't import a revision if it is in state "locked".
     */
    public static final String XML_IMPORT_SKIP_LOCKED_REVS = "xmlImportSkipLockedRevs";
    
    /**
     * If set, don't import a revision if it belongs to a different snapshot
     * than the selected model in Dude Meister when
     * 'XML_IMPORT_SKIP_LOCKED_REVS' is set to 'false'.
     */
    public static final String XML_IMPORT_SKIP_REVS_FROM_OTHER_SNAPSHOT = "xmlImportSkipRevsFromOtherSnapshot";
    
    /**
     * Path used for backups.
     */
    public static final String BACKUP_DIRECTORY = "backupDirectory";
    
    /**
     * If Dude Meister should restore the last session or not.
     */
    public static final String SAVE_SESSION = "saveSession";
    
    /**
     * If the Flexite Group dialog should be shown at app start or not.
     */
    public static final String HIDE_FLEXITE = "hideFlexite";
    
    /**
     * Path used for loading/saving images of single vertices.
     */
    public static final String VERTEX_IMAGE_PATH = "vertexImagePath";
    
    /**
     * Property for if the shadows of the symbols should be drawn.
     */
    public static final String DRAW_SYMBOL_SHADOWS = "drawSymbolShadows";
    
    /**
     * Property for if borrowed symbols should be drawn transparent.
     */
    public static final String DRAW_BORROWED_TRANSPARENT = "drawBorrowedTransparent";
    
    // Printing information / printer profiles
    
    /**
     * Printing property for width.
     */
    public static final String PRINT_WIDTH = "printWidth";
    
    /**
     * Printing property for height.
     */
    public static final String PRINT_HEIGHT = "printHeight";
    
    /**
     * Printing property for imageable width.
     */
    public static final String PRINT_IMAGEABLE_WIDTH = "printImageableWidth";
    
    /**
     * Printing property for imageable height.
     */
    public static final String PRINT_IMAGEABLE_HEIGHT = "printImageableHeight";
    
    /**
     * Printing property for imageable X.
     */
    public static final String PRINT_IMAGEABLE_X = "printImageableX";
    
    /**
     * Printing property for imageable Y.
     */
    public static final String PRINT_IMAGEABLE_Y = "printImageableY";
    
    /**
     * Printing property for Orientation.
     */
    public static final String PRINT_ORIENTATION = "printOrientation";
    
    /**
     * The key for keeping track of the predefined colors.
     */
    public static final String PREDEFINED_COLORS = "predefinedColors";
    
    /**
     * The property that determines whether a view should be opened by default
     * after publishing or not.
     */
    public static final String PUBLISH_SUPRESS_OPEN = "publishSupressOpen";
    
    /**
     * The property that determines whether repository server configurations
     * should be included when publishing a database or not.
     */
    public static final String PUBLISH_EMBED_CONFIG = "publishEmbedConfig";
   
    /**
     * If QlikView is enabled or disabled in the ribbon
     */
    public static final String QLIKVIEW_ENABLED = "qlikviewEnabled";
    
    /**
     * If Dude Meister should start in server mode or client mode.
     */
    public static final String USE_REMOTE_SERVER = "useRemoteServer";
    
    /**
     * Store the server name of the server.
     */
    public static final String REMOTE_SERVER_NAME = "remoteServerName";
    
    /**
     * Store the port of the server.
     */
    public static final String REMOTE_SERVER_PORT = "remoteServerPort";
    
    /**
     * Store the HTTP port of the server.
     */
    public static final String REMOTE_HTTP_PORT = "remoteHTTPPort";
    
    /**
     * The username to be used when connecting to the server.
     */
    public static final String REMOTE_USERNAME = "remoteUsername";
    
    /**
     * The password to be used when connecting to the server.
     */
    public static final String REMOTE_PASSWORD = "remotePassword";
    
    /**
     * If the password should be remembered or not
     */
    public static final String REMOTE_REMEMBER_PASSWORD = "remoteRememberPassword";
    
    /**
     * Used for keeping track on how many ms the model should wait before saving
     * to the repository.
     */
    public static final String MODEL_SAVE_DELAY = "modelSaveDelay";
    
    /**
     * Used for keeping track of how many 'skipped consecutive merges' that are
     * allowed before forcing a save.
     */
    public static final String MODEL_MAX_MERGE_COUNT = "modelMaxMergeCount";
    
    /**
     * Used for keeping track on how many ms the symbol cache should wait before
     * refreshing itself.
     */
    public static final String SYMBOL_CACHE_REFRESH_RATE = "symbolCacheRefreshRate";
    
    /**
     * Used for keeping track of the international font.
     */
    public static final String INTERNATIONAL_FONT = "internationalFont";
    
    /**
     * Used for keeping track of the local default username.
     */
    public static final String LOCAL_DEFAULT_USERNAME = "localDefaultUsername";
    
    /**
     * Used for keeping track of if the local default username is initialized.
     */
    public static final String LOCAL_DEFAULT_INITIALIZED = "localDefaultInitialized";
    
    /**
     * Used for keeping track on when the install properties file was last used.
     */
    public static final String INSTALL_PROPERTY_LAST_MODIFIED = "installPropertyLastModified";
    
    /**
     * Whether the demo repository should be installed.
     */
    public static final String INSTALL_DEMO_REPOSITORY = "installDemoRepository";
    
    /**
     * Used for keeping track on if the information tab in Projects view should
     * show revision history or only the current version.
     */
    public static final String INFO_TAB_SHOW_REVISION_LOG = "infoTabShowRevisionLog";
    
    /**
     * Used to load the Extension repository
     */
    public static final String EXTENSION_UPDATE_SERVER = "extension.update.server";
    
    /**
     * Used for keeping track of auto update
     */
    public static final String EXTENSION_AUTO_UPDATE = "extension.update.auto";
    
    /**
     * Used for keeping track auto update.
     */
    public static final String EXTENSION_AUTO_INSTALL = "extension.update.auto.install";
    
    /**
     * Used for keeping track if user can change auto update settings
     */
    public static final String EXTENSION_CAN_CHANGE_UPDATE_SETTINGS = "extension.update.can.change.settings";

    /**
     * Used for keeping track of whether all extensions are auto installed.
     */
    public static final String EXTENSION_AUTO_INSTALL_ALL = "extension.update.auto.install.everything";
    
    /**
     * Used for keeping track of whether we should warn the user on removing an image
     * from the symbols folder.
     */
    public static final String SHOW_WARNING_ON_REMOVE_IMAGE = "showWarningOnRemoveImage";
    
    /**
     * Property prefix for keeping track of the correct order of the items on
     * the navigation bar.
     */
    public static final String NAVIGATION_BAR_ORDER_PREFIX = "navigation.bar.order.prefix.";
    
    /**
     * Property prefix for keeping track of the visibility status of the items
     * on the navigation bar.
     */
    public static final String NAVIGATION_BAR_VISIBLE_PREFIX = "navigation.bar.visible.prefix.";
    /**
     * A single key, unlike the two prefixes above.
     */
    public static final String NAVIGATION_BAR_PREFERRED_SIZE = "navigation.bar.preferredsize";
    public static final String TRANSPARENT_LAYERS = "transparentLayers";
    
    /**
     * Size of the grid in the glass pane, in pixels.
     */
    public static final String GRID_SIZE = "gridSize";
    
    /**
     * Whether to draw the small document icons in the diagram or not.
     */
    public static final String DRAW_DOCUMENT_ICONS = "drawDocumentIcons";
    
    /**
     * Whether to draw the small description icons in the diagram or not.
     */
    public static final String DRAW_DESCRIPTION_ICONS = "drawDescriptionIcons";
    
    /**
     * Whether to draw the small breakdown icons in the diagram or not.
     */
    public static final String DRAW_BREAKDOWN_ICONS = "drawBreakdownIcons";
    
    /**
     * The list of repositories that has been marked for quick loading (i.e. 'minimized loading')
     */
    public static final String QUICKLOAD_REPOSITORIES = "quickLoadRepositories";
    
    /**
     * The list of most recently used repositories. Persists between sessions.
     */
    public static final String RECENT_REPOSITORIES = "recentRepositories";
    
    /**
     * The list of deactivated 'decorators' properties i.e. which shadow decorators that
     * are active in the bpmn diagram.
     */
    public static final String DEACTIVATED_DECORATORS = "deactivatedDecorators";
    
    /**
     * Indicates that the application is behind a proxy for internet access.
     * 
     */
    public static final String PROXY_ENABLED = "proxy.enabled";
    /**
     * Host name of the proxy.
     */
    public static final String PROXY_HOST = "proxy.host";
    /**
     * Port to use for proxy.
     */
    public static final String PROXY_PORT = "proxy.port";
    /**
     * Proxy user name.
     */
    public static final String PROXY_USER = "proxy.user";
    /**
     * Proxy password.
     */
    public static final String PROXY_PASSWORD = "proxy.password";
    /**
     * Property for a list of hosts that should be reached directly, bypassing
     * the proxy.
     */
    public static final String NON_PROXY_HOSTS = "proxy.nonProxyHosts";
    /**
     * The properties.
     */
    private static Properties mProperties;
    private static Properties mConfig;
    /**
     * The path to the global property file.
     */
    private static String GLOBAL_PATH;
    
    /**
     * Notifies registered listeners when a property changes.
     */
    private static PropertyChangeSupport pcs = new PropertyChangeSupport(new Object());
    
    /**
     * Listeners are shared by every caller. Events come only from setProperty, and only when the
     * stored string actually changes. The event source is a private placeholder object, not this
     * class.
     */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
    
    /**
     * Events are matched by exact key name, so pass one of the key constants above. For the
     * navigation bar prefixes, pass the full composed key.
     */
    public static void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(property, listener);
    }
    
    public static void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    public static void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(property, listener);
    }
    
    /**
     * Gets a property, loading the properties first if needed.
     *
     * @param aKey The key.
     * @return The value of the property, or null if not set.
     */
    public static String getProperty(String aKey) {
        // Loads on first access, so callers never need to call createProperties themselves.
        if (mProperties == null) {
            createProperties();
        }
        return mProperties.getProperty(aKey);
    }
    
    /**
     * Tries to retrieve the property. If it doesn't exist it returns a default
     * value.
     *
     * @param key The key of the property.
     * @param def The default value.
     * @return The property or the default value if not set.
     */
    public static String getProperty(String key, String def) {
        // An empty string counts as set and is returned instead of def.
        String value = getProperty(key);
        return value != null ? value : def;
    }
    
    /**
     * Stores the value and notifies listeners with the old and new strings. Writing the same value
     * again does nothing and fires no event. Only memory changes; call storeProperties to persist.
     */
    public static void setProperty(String key, String value) {
        if (mProperties == null) {
            createProperties();
        }
        // Read before the write so the event carries the previous value, which is null when the
        // key was absent.
        String oldValue = getProperty(key);
        if (oldValue == null || !oldValue.equals(value)) {
            mProperties.setProperty(key, value);
            pcs.firePropertyChange(key, oldValue, value);
        }
    }
    
    /**
     * Get a boolean property.
     *
     * @param key The key.
     * @param def The default value.
     * @return The value of the property or the default value if not set.
     */
    public static boolean getBoolean(String key, boolean def) {
        // Only "1" reads as true. "0", "true" and any other non-empty text read as false, while
        // null or "" give def.
        return getBooleanImpl(getProperty(key), def);
    }
    
    /**
     * Set a boolean property.
     *
     * @param aKey The key.
     * @param aValue The value.
     */
    public static void setBoolean(String aKey, boolean aValue) {
        // Stored as "1" or "0", the form getBoolean expects, so setBoolean(k, true) followed by
        // getBoolean(k, false) gives true.
        setProperty(aKey, booleanString(aValue));
    }
    
    /**
     * Returns a property, converted to an int, with a default value.
     *
     * @param key The key of the property.
     * @param defaultValue The default value to be returned if the property is
     * not set.
     * @return The value of the property.
     */
    public static int getInt(String key, int defaultValue) {
        // Anything Integer.parseInt rejects falls back to defaultValue. That includes null, "", "
        // 42" with a leading space, "4.5", and "3000000000", which is beyond int range. "-7"
        // returns -7.
        return getIntImpl(getProperty(key), defaultValue);
    }
    
    /**
     * Set an int property.
     *
     * @param key The key.
     * @param value The value.
     */
    public static void setInt(String key, int value) {
        // Stored as decimal text, so 1500 becomes "1500".
        setProperty(key, intString(value));
    }
    
    /**
     * True for any stored key, including one whose value is the empty string.
     */
    public static boolean contains(String key) {
        if (mProperties == null) {
            createProperties();
        }
        return mProperties.containsKey(key);
    }
    
    public static String getConfigProperty(String aKey) {
        if (mProperties == null) {
            createProperties();
        }
        return mProperties.getProperty(aKey);
    }
    
    /**
     * Replaces the whole in-memory map with the given object itself. No events fire, no file is
     * read, and the file path stays as createProperties left it.
     */
    static void loadProperties(Properties props) {
        mProperties = props;
    }
    
    /**
     * Loads the settings file, creating its directory and an empty file on a first run, then
     * merges install.properties. Calling it again builds a new map, so unsaved changes are
     * dropped.
     */
    public static void createProperties() {
        // Without the "2c8.appdata.settings" system property, nothing is read and GLOBAL_PATH
        // stays unset. install.properties is not applied on this path either.
        if (System.getProperty("2c8.appdata.settings") == null) {
            // No settings directory, keep the properties in memory only
            mProperties = new Properties();
            return;
        }
        File settingsDir = new File(System.getProperty("2c8.appdata.settings"));
        GLOBAL_PATH = new File(settingsDir, "2conciliate.properties").getAbsolutePath();
        
        try {
            File propFile = new File(GLOBAL_PATH);
            if (!propFile.getParentFile().exists()) {
                propFile.getParentFile().mkdirs();
            }
            // Creates an empty file only when none exists, so the input stream below opens even on
            // a first run.
            propFile.createNewFile();
            InputStream stream = new FileInputStream(propFile);
            mProperties = new Properties();
            mProperties.load(stream);
            stream.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Must run after mProperties is assigned, because installed values go through setProperty,
        // which would otherwise start another load. Listeners already registered get events for
        // them. When the install file was applied, the map is saved at once so its recorded
        // timestamp persists and the same file is not applied again next start.
        if (InstallProperties.checkProperties(mProperties)) {
            storeProperties(false);
        }
    }
    
    /**
     * Overwrites the whole settings file with the in-memory map. Keys removed in memory disappear
     * from the file.
     */
    public static void storeProperties() {
        storeProperties(true);
    }
    
    /**
     * Removes the key without firing a change event and without saving.
     */
    public static void removeProperty(String key) {
        if (mProperties == null) {
            createProperties();
        }
        mProperties.remove(key);
    }
    
    /**
     * Does nothing if no map was loaded or it is kept in memory only. Write errors are only
     * logged, and the method returns normally either way.
     */
    private static void storeProperties(boolean storeShortcuts) {
        if (mProperties != null && GLOBAL_PATH != null) {
            try {
                OutputStream stream = new FileOutputStream(GLOBAL_PATH);
                mProperties.store(stream, "");
                stream.close();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ApplicationProperties.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    private static boolean getBooleanImpl(String aValue, boolean aDefault) {
        if (aValue == null || aValue.length() == 0) {
            return aDefault;
        }
        return ("1".equals(aValue) ? true : false);
    }
    
    private static String booleanString(boolean aValue) {
        return (aValue ? "1" : "0");
    }
    
    private static int getIntImpl(String aValue, int aDefault) {
        try {
            return Integer.parseInt(aValue);
        } catch (Exception e1) {
            return aDefault;
        }
    }
    
    private static String intString(int aValue) {
        return "" + aValue;
    }
    
}
