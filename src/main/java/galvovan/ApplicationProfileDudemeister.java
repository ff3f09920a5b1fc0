/*
 * Loads an XML application profile from a default profile file, a settings-directory file or a
 * bundled resource, and keeps it in one shared static instance that answers typed preference
 * queries. After construction, buildDefaultMap copies each preference's profile value into an
 * enum-keyed map. Each getter then asks getEditability whether the profile lets the user change
 * that preference: if it does, a value stored in ApplicationProperties wins and the profile value
 * is only the fallback; otherwise the profile value is returned as is. Setters reject non-editable
 * preferences with IllegalStateException, store the new value in ApplicationProperties and fire a
 * property change event to registered listeners. String results pass through substEnv, which
 * expands %NAME% tokens from the environment or system properties.
 */
package galvovan;

import galvovan.gui.objectinfo.OrderedObjectTabType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.application.ApplicationProfile;
import se.pelrabex.config.application.ServersComplexPreference;
import se.pelrabex.config.application.xml.ApplicationProfileParser;
import se.pelrabex.config.application.xml.ApplicationSetting;
import se.pelrabex.mt.tools.beans.WeakPropertyChangeListener;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * This class is responsible for parsing <i>applicationProfile.mtp</i>
 * Parsing uses methods in <i>se.pelrabex.config.application.xml.ApplicationProfileParser</i>
 * and stores the parsed result in <i>Map</i> and <i>Properties</i> structures.
 * Some elements in ApplicationProfile can be changed by the user where the
 * profile marks them as editable.
 */
public class ApplicationProfileDudemeister
{
    /**
     * Created lazily by getActualValues and written to actualValues.properties in the settings
     * directory by storeActualValues. In this class only the local repository path is put into it,
     * once by buildDefaultMap and again by setLocalRepositoryPath.
     */
    private Properties actualValues;
    
    /**
     * Assigned only by the stream constructor, and stays null for an instance built by the
     * no-argument constructor.
     */
    private ApplicationProfileParser parser;
    /**
     * Source of every getSettingValue and isSettingDefault lookup: either the parsed root
     * preference, or an empty ApplicationProfile set by defaultFallback when there is no stream or
     * parsing fails.
     */
    private ApplicationProfile profile;
    /**
     * Created on both construction paths (after a successful parse, or in defaultFallback), so
     * setters can fire events on any instance. Every listener added through this class is wrapped
     * in a WeakPropertyChangeListener first.
     */
    private PropertyChangeSupport changeSupport;
    /**
     * Snapshot of the profile value for each preference, filled by buildDefaultMap straight after
     * construction. LocalRepositoryDefaultUser and ObjectInfoPanel are stored with null, and a
     * preference that buildDefaultMap does not handle gets no entry, so getDefault returns null
     * for it too. The synchronizedMap wrapper makes each single get or put call synchronized.
     */
    private Map<ApplicationPreference, Object> defaultMap = Collections.synchronizedMap(new EnumMap<ApplicationPreference, Object>(ApplicationPreference.class));

    /**
     * Replaced on every init(InputStream) call, so loading another profile drops the old instance
     * together with its listeners and cached defaults. close sets it back to null.
     */
    private static ApplicationProfileDudemeister instance;

    /**
     * Creates an instance on first use. When no profile has been loaded, init() builds one over an
     * empty ApplicationProfile. Because the null check runs first, init() never reaches its
     * "Already initialized" branch from here.
     */
    public static ApplicationProfileDudemeister instance()
    {
        if (instance == null) {
            init();
        }
        return ApplicationProfileDudemeister.instance;
    }

    /**
     * The method used to parse <i>applicationprofile.mtp</i>.
     */
    public static void initProfile() {
        // Runs the startup sequence: pick a profile file, parse it if it exists, then publish the
        // license key and user home as system properties. The steps from the license key on sit
        // inside the try, so an IOException while opening the profile skips them.
        Logger.getLogger(Application.class.getName()).log(Level.INFO, "Parsing application profile.");
        // The system property naming the settings directory must be set before this runs, because
        // new File with a null path throws NullPointerException.
        File settingsDir = new File(System.getProperty("2c8.appdata.settings"));
        InputStream profileStream = null;
        try {
            File profileFile;
            // A profile returned by DefaultProfiles takes precedence, and the settings directory
            // is consulted only when it returns null.
            profileFile = (new DefaultProfiles()).getDefaultProfile(DefaultProfiles.ProfileType.APPLICATION_PROFILE);
            if (profileFile == null) {
               profileFile = new File(settingsDir, "applicationProfile.mtp");
               if (profileFile.exists())
                   Logger.getLogger(ApplicationProfileDudemeister.class.getName())
                           .log(Level.INFO, String.format("Attempting to use '%s' as application profile", profileFile.getName()));
            }
            // When neither candidate file exists, no stream is parsed and the instance() call
            // below builds the empty fallback profile instead.
            if (profileFile.exists()) {
                 profileStream = new FileInputStream(profileFile);
                 // Replaces any earlier instance and recreates ApplicationProperties before the
                 // new defaults are built.
                 init(profileStream);
            } else {
                Logger.getLogger(Application.class.getName()).log(Level.INFO, "No explicitly constructed profile found. Using default.");
            }
            // getLicenseKey returns the stored user value only if the profile marks LICENSE_KEY
            // editable, and the profile value otherwise. A null result falls back to the
            // licenseKey application property. An empty key is never published.
            String lic =  instance().getLicenseKey();
            if (lic == null) {
                lic = ApplicationProperties.getProperty("licenseKey");
            }
            if (lic != null && !lic.isEmpty()) {
                System.setProperty("mt.profile-license-key", lic);
            }

            // The raw value is used so the literal placeholder "%user.home%" can still be
            // recognized here. The fallback applies both to that placeholder and to null, and the
            // chosen value is expanded with StringUtil instead of substEnv.
            String userHome = instance().getRawUserHome();
            if (userHome == null || userHome.equals("%user.home%"))
                userHome = ApplicationProperties.getProperty("userHome");
            if (userHome != null && !userHome.isEmpty()) {
                userHome = StringUtil.substituteEnviromentVariables(userHome);
                // This runs after the instance is built, so substitutions already done during
                // buildDefaultMap, such as the local repository path written to actualValues, saw
                // the earlier user.home value.
                System.setProperty("user.home", userHome);
                File file = new File(userHome);
                // Creates the home directory together with any missing parent directories.
                if (!file.exists())
                    file.mkdirs();
            }
        } catch (IOException ex) {
            // FileNotFoundException from FileInputStream lands here, because it is a subclass of
            // IOException.
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            // The stream is closed once init has returned, so everything that reads the profile
            // has to do so while the instance is being constructed.
            try {
                if (profileStream != null)
                    profileStream.close();
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    
    /**
     * Chooses between the two bundled demo profiles. Like useUsbProfile, it goes through
     * initResource and so replaces the current instance only when the resource is found.
     */
    public static void useDemoProfile(boolean usbMode) {
        if (usbMode)
            initResource("/usb/usb_demo_app_profile.mtp", "Attempting to use USB DEMO Profile as application profile");
        else    
            initResource("/demo/demo_app_profile.mtp", "Attempting to use DEMO Profile as application profile");
    }

    public static void useUsbProfile() {
        initResource("/usb/usb_app_profile.mtp", "Attempting to use USB Profile as application profile");
    }

    /**
     * getResourceAsStream returns null for a missing resource. In that case the log message is
     * still written, but nothing is initialized and the current instance stays in place. No
     * IOException is caught here, because init(InputStream) declares none.
     */
    private static void initResource(String res, String logMessage) {
        InputStream profileStream = null;
        try {
            profileStream =  ApplicationProfileDudemeister.class.getResourceAsStream(res);
            Logger.getLogger(Application.class.getName()).log(Level.INFO, logMessage);
            if (profileStream != null)
                init(profileStream);
        }
        finally {
            try {
                if (profileStream != null)
                    profileStream.close();
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    
    /**
     * Builds the fallback instance, backed by an empty ApplicationProfile, and its default map. A
     * second call while an instance exists throws IllegalStateException. Unlike init(InputStream),
     * it does not call ApplicationProperties.createProperties.
     */
    static void init() {
        if (ApplicationProfileDudemeister.instance == null) {
            ApplicationProfileDudemeister.instance = new ApplicationProfileDudemeister();
            ApplicationProfileDudemeister.instance.buildDefaultMap();
        } else {
            throw new IllegalStateException("Already initialized");
        }
    }

    /**
     * Has no "already initialized" guard, so every call replaces the shared instance.
     * buildDefaultMap also writes actualValues.properties, so each profile load rewrites that
     * file.
     */
    static void init(InputStream profileStream) {
        ApplicationProperties.createProperties();
        ApplicationProfileDudemeister.instance = new ApplicationProfileDudemeister(profileStream);
        ApplicationProfileDudemeister.instance.buildDefaultMap();
    }

    /**
     * After this, the next instance() call builds a fresh fallback instance.
     */
    static void close() {
        ApplicationProfileDudemeister.instance = null;
    }

    /**
     * Add listener for application profile preferences
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Every listener is wrapped, with this object as the second argument.
        // removePropertyChangeListener relies on that wrapping when it casts each registered entry
        // and compares its get() result with the caller's listener.
        WeakPropertyChangeListener prop = new WeakPropertyChangeListener(listener, this);
        changeSupport.addPropertyChangeListener(prop);
    }

    /**
     * Remove listener for application profile preferences
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // A caller usually passes its own unwrapped listener, so the registered wrappers are
        // searched for the one whose get() equals it. The cast holds because
        // addPropertyChangeListener always wraps. The loop stops after the first match, so a
        // listener that was added twice has to be removed twice.
        if (!(listener instanceof WeakPropertyChangeListener)) {
            List<PropertyChangeListener> listenersRef = Arrays.asList(changeSupport.getPropertyChangeListeners());
            for (PropertyChangeListener l : listenersRef) {
                WeakPropertyChangeListener weakListener = (WeakPropertyChangeListener) l;
                if (listener.equals(weakListener.get())) {
                    changeSupport.removePropertyChangeListener(weakListener);
                    break;
                }
            }
        } else {
            // An already wrapped listener is removed directly by PropertyChangeSupport.
            changeSupport.removePropertyChangeListener(listener);
        }
    }

    /**
     * Returns a fixed classification that never looks at the profile. The fifteen listed
     * preferences report false. ServerRepositories, LocalRepository and Proxy report true, and so
     * does every preference that falls to the default branch. Compare getEditability, which reads
     * the profile's EDITABLE flags.
     */
    public boolean hasEditability(ApplicationPreference pref)
    {

        switch (pref)
        {
            case Shortcut:
            case LocalRepositoryBackUp:
            case LocalRepositoryRestore:
            case LocalRepositoryRestoreDemo:
            case LocalRepositoryFolderView:
            case UseMessenger:
            case UserHome:
            case ProxyHost:
            case ProxyPort:
            case ProxyUser:
            case ProxyPassword:
            case NonProxyHosts:
            case ModelIdentity:
            case ObjectIdentity:
            case DocumentIdentity:
                return false;

            case ServerRepositories:
            case LocalRepository:
            case Proxy:
                return true;

            default:
                return true;
        }
    }

    /**
     * Reads the EDITABLE flag for the preference's setting path in the profile, and this flag
     * decides whether a getter consults stored user values and whether a setter is allowed. Each
     * flag must come back as a Boolean, because a null value fails when it is unboxed. Preferences
     * not listed, such as Shortcut, UserHome, UseMessenger and the three identity flags, fall to
     * false, so their getters always return the profile value.
     */
    public boolean getEditability(ApplicationPreference pref)
    {
        switch (pref)
        {
            // All five proxy details and Proxy itself share the single PROXY editable flag. For
            // example, getProxyHost returns the stored "ProxyHost" user value whenever
            // PROXY/EDITABLE is true.
            case ProxyHost:
            case ProxyPort:
            case ProxyUser:
            case ProxyPassword:
            case NonProxyHosts:
            case Proxy:
                Object value = profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.EDITABLE);
                return (Boolean)value;

            case ApplicationLanguage:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LANGUAGE, ApplicationSetting.EDITABLE);

            case Plugin:
                return (Boolean)profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.EDITABLE);
            case PluginAutoCheckUpdates:
                // The plugin options each have their own nested EDITABLE flag under PLUGIN, so
                // they can be locked independently of the Plugin entry.
                return (Boolean)profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_CHECK_UPDATES, ApplicationSetting.EDITABLE);
            case PluginAutoInstallUpdates:
                return (Boolean)profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_UPDATES, ApplicationSetting.EDITABLE);
            case PluginAutoInstallExtensions:
                return (Boolean)profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_EXTENSIONS, ApplicationSetting.EDITABLE);
            case PluginUpdateServer:
                return (Boolean)profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.UPDATE_SERVER, ApplicationSetting.EDITABLE);

            case LocalRepository:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.EDITABLE);

            case LocalRepositoryPath:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.PATH, ApplicationSetting.EDITABLE);

            case LocalRepositoryDefaultUser:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT_USER, ApplicationSetting.EDITABLE);

            case LocalRepositoryDefaultUserUsername:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT_USER, ApplicationSetting.USERNAME, ApplicationSetting.EDITABLE);

            case ServerRepositories:
                return (Boolean)profile.getSettingValue(ApplicationSetting.SERVERS, ApplicationSetting.EDITABLE);

            case Grid:
                return (Boolean)profile.getSettingValue(ApplicationSetting.GRID, ApplicationSetting.EDITABLE);


            // Every object info tab, and the stored tab order, shares the panel-level flag, so tab
            // visibility and order are either all editable or all fixed.
            case ObjectInfoPanel:
            case ObjectInfoCategoryTab:
            case ObjectInfoDescriptionsTab:
            case ObjectInfoDocumentsTab:
            case ObjectInfoParticipatesInTab:
            case ObjectInfoPermissionsTab:
            case ObjectInfoPropertiesTab:
            case ObjectInfoRelationsTab:
            case ObjectInfoResponsibleForDocTab:
            case ObjectInfoRevisionTab:
            case ObjectInfoStatusTab:
            case ObjectInfoTitleTab:
            case ObjectInfoListsTab:
            case OrderedObjectTabTypes:
                return (Boolean)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.EDITABLE);

            case LicenseKey:
                return (Boolean)profile.getSettingValue(ApplicationSetting.LICENSE_KEY, ApplicationSetting.EDITABLE);

            case SaveSession:
                return (Boolean)profile.getSettingValue(ApplicationSetting.REMEMBER_OPEN_MODELS, ApplicationSetting.EDITABLE);

            case SupressOpenBrowser:
                return (Boolean) profile.getSettingValue(ApplicationSetting.OPEN_BROWSER_PUBLISH, ApplicationSetting.EDITABLE);

            case EmbedConfigurationApplet:
                return (Boolean) profile.getSettingValue(ApplicationSetting.INCLUDE_CONF_APPLET, ApplicationSetting.EDITABLE);
            case InternationalFont:
                return (Boolean) profile.getSettingValue(ApplicationSetting.INTERNATIONAL_FONT, ApplicationSetting.EDITABLE);
            case DrawShadows:
                return (Boolean) profile.getSettingValue(ApplicationSetting.DRAW_SHADOWS, ApplicationSetting.EDITABLE);
            case DrawNonownedTransparent:
                return (Boolean) profile.getSettingValue(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT, ApplicationSetting.EDITABLE);
            case ApplicationFlexite:
                return (Boolean) profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.FLEXITE, ApplicationSetting.EDITABLE);
            case ApplicationQlikView:
                return (Boolean) profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.QLIKVIEW, ApplicationSetting.EDITABLE);

            case CheckApplicationUpdates:
                return (Boolean) profile.getSettingValue(ApplicationSetting.CHECK_UPDATES, ApplicationSetting.EDITABLE);
            case ApplicationUpdateServer:
                return (Boolean) profile.getSettingValue(ApplicationSetting.APP_UPDATE_SERVER, ApplicationSetting.EDITABLE);

            default:
                return false;
        }
    }

    /**
     * Delegates to profile.isSettingDefault for most preferences, using mostly the same setting
     * paths that buildDefaultMap reads. UserHome is the exception: here it adds DEFAULT to the
     * path, while buildDefaultMap reads USER_HOME alone. Preferences that are not listed,
     * including ServerRepositories, Plugin, LocalRepositoryDefaultUser, ObjectInfoPanel,
     * ObjectInfoListsTab and OrderedObjectTabTypes, return true.
     */
    public boolean isProfileDefault(ApplicationPreference pref)
    {
        switch (pref)
        {
            case Shortcut:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.SHORTCUT);

                case LocalRepositoryBackUp:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.BACKUP);

                case LocalRepositoryRestore:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.RESTORE);

                case LocalRepositoryRestoreDemo:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.RESTORE_DEMO);

                case LocalRepositoryFolderView:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.FOLDER_VIEW);

                case UseMessenger:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.USE_MESSENGER);

                case UserHome:
                    return profile.isSettingDefault(ApplicationSetting.USER_HOME, ApplicationSetting.DEFAULT);

                case ProxyHost:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.PROXY_HOST);

                case ProxyPort:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.PROXY_PORT);

                case ProxyUser:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.PROXY_USER);

                case ProxyPassword:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.PROXY_PASSWORD);

                case NonProxyHosts:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.NON_PROXY_HOSTS);

                case ModelIdentity:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.MODEL_IDENTITY);

                case ObjectIdentity:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_IDENTITY);

                case DocumentIdentity:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.DOCUMENT_IDENTITY);

                case ApplicationLanguage:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LANGUAGE, ApplicationSetting.DEFAULT);

            case PluginAutoCheckUpdates:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_CHECK_UPDATES, ApplicationSetting.DEFAULT);
            case PluginAutoInstallUpdates:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_UPDATES, ApplicationSetting.DEFAULT);
            case PluginAutoInstallExtensions:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_EXTENSIONS, ApplicationSetting.DEFAULT);
            case PluginUpdateServer:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.UPDATE_SERVER, ApplicationSetting.DEFAULT);

                case LocalRepository:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT);

                case LocalRepositoryPath:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.PATH, ApplicationSetting.DEFAULT);


                case LocalRepositoryDefaultUserUsername:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT_USER, ApplicationSetting.USERNAME, ApplicationSetting.DEFAULT);


                case Grid:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.GRID, ApplicationSetting.DEFAULT);


                case ObjectInfoCategoryTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_CATEGORY_TAB);

                case ObjectInfoDescriptionsTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB);

                case ObjectInfoDocumentsTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB);

                case ObjectInfoParticipatesInTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB);

                case ObjectInfoPermissionsTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB);

                case ObjectInfoPropertiesTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB);

                case ObjectInfoRelationsTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_RELATIONS_TAB);

                case ObjectInfoResponsibleForDocTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB);

                case ObjectInfoRevisionTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_REVISION_TAB);

                case ObjectInfoStatusTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_STATUS_TAB);

                case ObjectInfoTitleTab:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_TITLE_TAB);


                case LicenseKey:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.LICENSE_KEY, ApplicationSetting.DEFAULT);

                case SaveSession:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.REMEMBER_OPEN_MODELS, ApplicationSetting.DEFAULT);

                case SupressOpenBrowser:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.OPEN_BROWSER_PUBLISH, ApplicationSetting.DEFAULT);

            case EmbedConfigurationApplet:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.INCLUDE_CONF_APPLET, ApplicationSetting.DEFAULT);
            case InternationalFont:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.INTERNATIONAL_FONT, ApplicationSetting.DEFAULT);
            case DrawShadows:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.DRAW_SHADOWS, ApplicationSetting.DEFAULT);
            case DrawNonownedTransparent:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT, ApplicationSetting.DEFAULT);
            case ApplicationFlexite:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.FLEXITE, ApplicationSetting.DEFAULT);
            case ApplicationQlikView:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.QLIKVIEW, ApplicationSetting.DEFAULT);
            case CheckApplicationUpdates:
                return (Boolean) profile.isSettingDefault(ApplicationSetting.CHECK_UPDATES, ApplicationSetting.DEFAULT);
            case ApplicationUpdateServer:
                return (Boolean) profile.isSettingDefault(ApplicationSetting.APP_UPDATE_SERVER, ApplicationSetting.DEFAULT);
            case Proxy:
                return (Boolean)profile.isSettingDefault(ApplicationSetting.PROXY, ApplicationSetting.DEFAULT);


                case ServerRepositories:
            default:
                return true;
        }
    }

    /**
     * The boolean getters below share one pattern: the profile value from defaultMap is the
     * fallback, and getBoolean swaps in the stored user value only when getEditability allows it.
     * The cached default has to be a non-null Boolean whenever it is used, because it is unboxed.
     */
    public boolean isLocalRepositoryEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.LocalRepository), ApplicationPreference.LocalRepository);
    }

    public boolean isLocalRepositoryBackupEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.LocalRepositoryBackUp), ApplicationPreference.LocalRepositoryBackUp);
    }

    public boolean isLocalRepositoryRestoreEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.LocalRepositoryRestore), ApplicationPreference.LocalRepositoryRestore);
    }

    public boolean isLocalRepositoryRestoreDemoEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.LocalRepositoryRestoreDemo), ApplicationPreference.LocalRepositoryRestoreDemo);
    }

    public boolean isLocalRepositoryFolderViewEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.LocalRepositoryFolderView), ApplicationPreference.LocalRepositoryFolderView);
    }
    public boolean isPluginAutoCheckUpdates()
    {
        return getBoolean(getDefault(ApplicationPreference.PluginAutoCheckUpdates), ApplicationPreference.PluginAutoCheckUpdates);
    }
    public boolean isPluginAutoInstallUpdates()
    {
        return getBoolean(getDefault(ApplicationPreference.PluginAutoInstallUpdates), ApplicationPreference.PluginAutoInstallUpdates);
    }
    public boolean isPluginAutoInstallExtensions()
    {
        return getBoolean(getDefault(ApplicationPreference.PluginAutoInstallExtensions), ApplicationPreference.PluginAutoInstallExtensions);
    }
    /**
     * When the server list is not editable, repositories count as enabled only if the profile
     * supplies at least one server. When it is editable, the answer is always true, whatever the
     * list contains.
     */
    public boolean isServerRepositoryEnabled()
    {
        if (!getEditability(ApplicationPreference.ServerRepositories))
        {
            ServersComplexPreference<Preference> servers = (ServersComplexPreference<Preference>)getDefault(ApplicationPreference.ServerRepositories);
            return !servers.getList().isEmpty();
        }
        return true;
    }

    public boolean isGrid()
    {
        return getBoolean(getDefault(ApplicationPreference.Grid), ApplicationPreference.Grid);
    }

    public boolean isShortcuts()
    {
        return getBoolean(getDefault(ApplicationPreference.Shortcut), ApplicationPreference.Shortcut);
    }

    public boolean isUseMessenger()
    {
        return getBoolean(getDefault(ApplicationPreference.UseMessenger), ApplicationPreference.UseMessenger);
    }

    public boolean isUseModelIdentity()
    {
        return getBoolean(getDefault(ApplicationPreference.ModelIdentity), ApplicationPreference.ModelIdentity);
    }

    public boolean isUseObjectIdentity()
    {
        return getBoolean(getDefault(ApplicationPreference.ObjectIdentity), ApplicationPreference.ObjectIdentity);
    }

    public boolean isUseDocumentIdentity()
    {
        return getBoolean(getDefault(ApplicationPreference.DocumentIdentity), ApplicationPreference.DocumentIdentity);
    }

    public boolean isProxyEnabled()
    {
        return getBoolean(getDefault(ApplicationPreference.Proxy), ApplicationPreference.Proxy);
    }

    /**
     * The string getters use getString, so a stored or profile value such as "%HOME%/proxy.pac"
     * comes back with its %NAME% tokens expanded.
     */
    public String getProxyHost()
    {
        return getString(getDefault(ApplicationPreference.ProxyHost), ApplicationPreference.ProxyHost);
    }

    public String getProxyPort()
    {
        return getString(getDefault(ApplicationPreference.ProxyPort), ApplicationPreference.ProxyPort);
    }

    public String getProxyUser()
    {
        return getString(getDefault(ApplicationPreference.ProxyUser), ApplicationPreference.ProxyUser);
    }

    public String getProxyPassword()
    {
        return getString(getDefault(ApplicationPreference.ProxyPassword), ApplicationPreference.ProxyPassword);
    }

    public String getNonProxyHosts()
    {
        return getString(getDefault(ApplicationPreference.NonProxyHosts), ApplicationPreference.NonProxyHosts);
    }

    public boolean isSaveSession()
    {
        return getBoolean(getDefault(ApplicationPreference.SaveSession), ApplicationPreference.SaveSession);
    }

    public boolean isSupressOpenBrowser()
    {
        // The explicit cast makes no difference, since getBoolean takes an Object and casts again.
        return getBoolean((Boolean) getDefault(ApplicationPreference.SupressOpenBrowser), ApplicationPreference.SupressOpenBrowser);
    }

    public boolean isEmbedConfigurationApplet()
    {
        return getBoolean(getDefault(ApplicationPreference.EmbedConfigurationApplet), ApplicationPreference.EmbedConfigurationApplet);
    }

    public boolean isInternationalFont()
    {
        return getBoolean(getDefault(ApplicationPreference.InternationalFont), ApplicationPreference.InternationalFont);
    }

    public boolean isDrawShadows()
    {
        return getBoolean(getDefault(ApplicationPreference.DrawShadows), ApplicationPreference.DrawShadows);
    }

    public boolean isDrawNonownedTransparent()
    {
        return getBoolean(getDefault(ApplicationPreference.DrawNonownedTransparent), ApplicationPreference.DrawNonownedTransparent);
    }
    public boolean isApplicationFlexite()
    {
        return getBoolean(getDefault(ApplicationPreference.ApplicationFlexite), ApplicationPreference.ApplicationFlexite);
    }
    public boolean isApplicationQlikview()
    {
        return getBoolean(getDefault(ApplicationPreference.ApplicationQlikView), ApplicationPreference.ApplicationQlikView);
    }
    public boolean isCheckApplicationUpdates()
    {
        return getBoolean(getDefault(ApplicationPreference.CheckApplicationUpdates), ApplicationPreference.CheckApplicationUpdates);
    }
    public String getApplicationUpdateServer()
    {
        return getString(getDefault(ApplicationPreference.ApplicationUpdateServer), ApplicationPreference.ApplicationUpdateServer);
    }

    /**
     * Builds the object info tab list from one of two sources, then sorts it by order and appends
     * any tab type still missing. A stored string is used only if one exists and the panel is
     * editable. Otherwise order numbers and visibility flags come from the profile.
     */
    public List<OrderedObjectTabType> getOrderedObjectTabTypes(){
        List<OrderedObjectTabType> retVal = new ArrayList<OrderedObjectTabType>();

        String orderList = ApplicationProperties.getProperty(ApplicationPreference.OrderedObjectTabTypes.toString());
        if (orderList != null && getEditability(ApplicationPreference.ObjectInfoPanel)){
            // The stored format is "Type/flag" entries joined by '#'. For example,
            // "Title/1#Status/0#Lists" gives Title visible at order 0, Status hidden at order 1,
            // and Lists visible at order 2, because a missing flag means visible. Only "0" hides a
            // tab. An empty stored value splits into one empty name, which TabType.valueOf rejects
            // with IllegalArgumentException, as it does any unknown name.
            String[] visibility = orderList.split("#");
            for (int i = 0; i < visibility.length; i++){
                String vis = visibility[i];
                String[] tabTypeAndVis = vis.split("/");
                String tabType = tabTypeAndVis[0];
                // if no visibility setting is set just activate the tab
                String isVisible;
                if (tabTypeAndVis.length > 1){
                    isVisible = tabTypeAndVis[1];
                } else {
                    isVisible = "1";
                }
                // A Summary entry is skipped, but its index is still used up, so the tabs after it
                // keep a gap in their order numbers.
                if (!"Summary".equals(tabType))
                    retVal.add(new OrderedObjectTabType(OrderedObjectTabType.TabType.valueOf(tabType), !isVisible.equals("0"), i));
            }
        } else {
            // The profile's OBJECT_INFO_PANEL_ORDER integers give each tab's position, and the tab
            // flags cached in defaultMap decide visibility.
            Map<OrderedObjectTabType.TabType,Integer> orderMap = new HashMap<OrderedObjectTabType.TabType, Integer>();
            orderMap.put(OrderedObjectTabType.TabType.Title, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_TITLE_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Category, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_CATEGORY_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Status, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_STATUS_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Descriptions, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Documents, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB));
            orderMap.put(OrderedObjectTabType.TabType.ResponsibleFor, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Relationships, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_RELATIONS_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Participates, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Revision, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_REVISION_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Properties, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Permissions, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB));
            orderMap.put(OrderedObjectTabType.TabType.Lists, (Integer)profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL_ORDER, ApplicationSetting.OBJECT_INFO_LISTS_TAB));

            List<OrderedObjectTabType.TabType> visible = new ArrayList<OrderedObjectTabType.TabType>();
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoTitleTab)){
                visible.add(OrderedObjectTabType.TabType.Title);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoCategoryTab)){
                visible.add(OrderedObjectTabType.TabType.Category);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoStatusTab)){
                visible.add(OrderedObjectTabType.TabType.Status);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoDescriptionsTab)){
                visible.add(OrderedObjectTabType.TabType.Descriptions);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoDocumentsTab)){
                visible.add(OrderedObjectTabType.TabType.Documents);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoResponsibleForDocTab)){
                visible.add(OrderedObjectTabType.TabType.ResponsibleFor);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoRelationsTab)){
                visible.add(OrderedObjectTabType.TabType.Relationships);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoParticipatesInTab)){
                visible.add(OrderedObjectTabType.TabType.Participates);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoRevisionTab)){
                visible.add(OrderedObjectTabType.TabType.Revision);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoPropertiesTab)){
                visible.add(OrderedObjectTabType.TabType.Properties);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoPermissionsTab)){
                visible.add(OrderedObjectTabType.TabType.Permissions);
            }
            if ((Boolean)getDefault(ApplicationPreference.ObjectInfoListsTab)){
                visible.add(OrderedObjectTabType.TabType.Lists);
            }

            // Every TabType is added on this branch, so the append loop after sorting finds
            // nothing missing here.
            for (OrderedObjectTabType.TabType type:OrderedObjectTabType.TabType.values()){
                retVal.add(new OrderedObjectTabType(type, visible.contains(type), orderMap.get(type)));
            }
        }
        // make sure all entries are sorted
        Collections.sort(retVal,new Comparator<OrderedObjectTabType>() {
            @Override
            public int compare(OrderedObjectTabType o1, OrderedObjectTabType o2) {
                Integer a =  o1.getOrder();
                Integer b = o2.getOrder();;
                return a.compareTo(b);
            }
        });
        // append every tab type missing from the list as a hidden tab at the end
        for (OrderedObjectTabType.TabType possiblyNewType:OrderedObjectTabType.TabType.values()){
            boolean found = false;
            for (OrderedObjectTabType oldType:retVal){
                if (oldType.getType().equals(possiblyNewType)){
                    found = true;
                    break;
                }
            }
            if (!found){
                retVal.add(new OrderedObjectTabType(possiblyNewType, false, retVal.size()));
            }

        }
         return retVal;
    }


    /**
     * LicenseKey is editable only through the profile's LICENSE_KEY flag. initProfile reads this
     * value to publish the license system property.
     */
    public String getLicenseKey()
    {
        return getString(getDefault(ApplicationPreference.LicenseKey), ApplicationPreference.LicenseKey);
    }

    /**
     * UserHome is never editable in getEditability, so this is always the profile value with
     * %NAME% tokens expanded.
     */
    public String getUserHome() {
        return getString(getDefault(ApplicationPreference.UserHome), ApplicationPreference.UserHome);
    }

    // Get preference without substitution of variables
    private String getRawUserHome() {
        // Returns the value before substitution, so initProfile can recognize the "%user.home%"
        // placeholder.
        return getRawString(getDefault(ApplicationPreference.UserHome), ApplicationPreference.UserHome);
    }

    public String getApplicationLanguage()
    {
        return getString(getDefault(ApplicationPreference.ApplicationLanguage), ApplicationPreference.ApplicationLanguage);
    }

    public String getLocalRepositoryPath()
    {
        return getString(getDefault(ApplicationPreference.LocalRepositoryPath), ApplicationPreference.LocalRepositoryPath);
    }

    public String getLocalRepositoryDefaultUserUsername()
    {
        return getString(getDefault(ApplicationPreference.LocalRepositoryDefaultUserUsername), ApplicationPreference.LocalRepositoryDefaultUserUsername);
    }

    /**
     * The value must be non-null, because contains is called on it. Each of the two checks
     * rewrites one host name inside the URL to the same replacement host, leaving the rest of the
     * URL unchanged.
     */
    public String getPluginUpdateServer()
    {
        String server = getString(getDefault(ApplicationPreference.PluginUpdateServer), ApplicationPreference.PluginUpdateServer);
        if (server.contains("extension.oldvendor.example"))
            server = server.replace("extension.oldvendor.example", "extension.vendor.example");
        if (server.contains("lic.vendor.example"))
            server = server.replace("lic.vendor.example", "extension.vendor.example");

        return server;
    }
    // #####################    SETTERS    #######################################


    public void setApplicationLanguage(String lang){
        // The setters below share one pattern: check the profile's EDITABLE flag, throw
        // IllegalStateException if it is false, and otherwise store through setString or
        // setBoolean, which fire a change event.
        if (getEditability(ApplicationPreference.ApplicationLanguage))
        {
            setString(ApplicationPreference.ApplicationLanguage, lang);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }

    }


    public void setLocalRepositoryPath(String absolutePath)
    {
        // Both the repository flag and its path flag must allow editing. Unlike the other setters,
        // this one also records the path in actualValues and rewrites actualValues.properties
        // straight away.
        if (getEditability(ApplicationPreference.LocalRepositoryPath) && getEditability(ApplicationPreference.LocalRepository))
        {
        	setString(ApplicationPreference.LocalRepositoryPath, absolutePath);
        	setActualValue(ApplicationPreference.LocalRepositoryPath.toString(), absolutePath);
            storeActualValues();
        }

        else
        {
            throw new IllegalStateException("Not editable");
        }
    }
    
    /**
     * Sorts the caller's list in place by order, then stores it in the format that
     * getOrderedObjectTabTypes parses. For example, Title visible at order 0 and Status hidden at
     * order 1 become "Title/1#Status/0". The old list is read before the property is overwritten,
     * so the event carries the before and after lists.
     */
    public void setOrderedObjectTabTypes(List<OrderedObjectTabType> tabs){
        if (getEditability(ApplicationPreference.ObjectInfoPanel))
        {
            List<OrderedObjectTabType> old = getOrderedObjectTabTypes();
            // sort the tabs by their order before storing them
            Collections.sort(tabs, new Comparator<OrderedObjectTabType>() {
                @Override
                public int compare(OrderedObjectTabType o1, OrderedObjectTabType o2) {
                    Integer a =  o1.getOrder();
                    Integer b = o2.getOrder();;
                    return a.compareTo(b);
                }
            });
            // The list must not be empty: with no entries the buffer length is 0, and replace(-1,
            // 0, ...) throws StringIndexOutOfBoundsException.
            StringBuffer buf = new StringBuffer();
            for (OrderedObjectTabType tabType : tabs) {
                buf.append(tabType.getType().name()+"/"+(tabType.isVisible()?"1":"0")+"#");
            }
            // delete last #
            buf.replace(buf.length()-1, buf.length(), "");
            ApplicationProperties.setProperty(ApplicationPreference.OrderedObjectTabTypes.toString(), buf.toString());

            // PropertyChangeSupport fires nothing when the two lists are equal by List.equals.
            changeSupport.firePropertyChange(ApplicationPreference.OrderedObjectTabTypes.toString(), old, tabs);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setPluginAutoCheckUpdates(boolean check)
    {
        if (getEditability(ApplicationPreference.PluginAutoCheckUpdates))
        {
            setBoolean(ApplicationPreference.PluginAutoCheckUpdates, check);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setPluginAutoInstallUpdates(boolean install)
    {
        if (getEditability(ApplicationPreference.PluginAutoInstallUpdates))
        {
            setBoolean(ApplicationPreference.PluginAutoInstallUpdates, install);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setPluginAutoInstallExtensions(boolean install)
    {
        if (getEditability(ApplicationPreference.PluginAutoInstallExtensions))
        {
            setBoolean(ApplicationPreference.PluginAutoInstallExtensions, install);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setPluginUpdateServer(String url)
    {
        if (getEditability(ApplicationPreference.PluginUpdateServer))
        {
            setString(ApplicationPreference.PluginUpdateServer, url);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setLocalRepositoryDefaultUserUsername(String name)
    {
        if (getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername))
        {
            setString(ApplicationPreference.LocalRepositoryDefaultUserUsername, name);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setLocalRepositoryEnabled(boolean isEnabled)
    {
        if (getEditability(ApplicationPreference.LocalRepository))
        {
            setBoolean(ApplicationPreference.LocalRepository, isEnabled);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setGrid(boolean on)
    {
        if (getEditability(ApplicationPreference.Grid))
        {
            setBoolean(ApplicationPreference.Grid, on);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setSaveSession(boolean save)
    {
        if (getEditability(ApplicationPreference.SaveSession))
        {
            setBoolean(ApplicationPreference.SaveSession, save);
        }
        else
        {
            throw new IllegalStateException("Not editable");
        }
    }

    public void setSupressOpenBrowser(boolean supress)
    {
        if (getEditability(ApplicationPreference.SupressOpenBrowser))
            setBoolean(ApplicationPreference.SupressOpenBrowser, supress);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setEmbedConfigurationApplet(boolean embed)
    {
        if (getEditability(ApplicationPreference.EmbedConfigurationApplet))
            setBoolean(ApplicationPreference.EmbedConfigurationApplet, embed);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setInternationalFont(boolean useInternational)
    {
        if (getEditability(ApplicationPreference.InternationalFont))
            setBoolean(ApplicationPreference.InternationalFont, useInternational);
        else
            throw new IllegalStateException("Not editable");
    }
    public void setDrawShadows(boolean draw)
    {
        if (getEditability(ApplicationPreference.DrawShadows))
            setBoolean(ApplicationPreference.DrawShadows, draw);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setDrawNonownedTransparent(boolean draw)
    {
        if (getEditability(ApplicationPreference.DrawNonownedTransparent))
            setBoolean(ApplicationPreference.DrawNonownedTransparent, draw);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setApplicationFlexite(boolean showFlexite)
    {
        if (getEditability(ApplicationPreference.ApplicationFlexite))
            setBoolean(ApplicationPreference.ApplicationFlexite, showFlexite);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setApplicationQlikview(boolean showQlikview)
    {
        if (getEditability(ApplicationPreference.ApplicationQlikView))
            setBoolean(ApplicationPreference.ApplicationQlikView, showQlikview);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setCheckApplicationUpdates(boolean checkForUpdates)
    {
        if (getEditability(ApplicationPreference.CheckApplicationUpdates))
            setBoolean(ApplicationPreference.CheckApplicationUpdates, checkForUpdates);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setProxyEnabled(boolean isEnabled)
    {
        if (getEditability(ApplicationPreference.Proxy))
        	setBoolean(ApplicationPreference.Proxy, isEnabled);
        else
            throw new IllegalStateException("Not editable");
    }

    /**
     * Checks Proxy rather than ProxyHost, but getEditability maps both to the same PROXY editable
     * flag, so the result is the same. The other proxy setters do the same.
     */
    public void setProxyHost(String host)
    {
        if (getEditability(ApplicationPreference.Proxy))
        {
        	setString(ApplicationPreference.ProxyHost, host);
        }
        else
            throw new IllegalStateException("Not editable");
    }

    public void setProxyPort(String port)
    {
        if (getEditability(ApplicationPreference.Proxy))
            setString(ApplicationPreference.ProxyPort, port);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setProxyUser(String username)
    {
        if (getEditability(ApplicationPreference.Proxy))
            setString(ApplicationPreference.ProxyUser, username);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setProxyPassword(String password)
    {
        if (getEditability(ApplicationPreference.Proxy))
            setString(ApplicationPreference.ProxyPassword, password);
        else
            throw new IllegalStateException("Not editable");
    }

    public void setNonProxyHosts(String nonProxyHosts)
    {
        if (getEditability(ApplicationPreference.Proxy))
            setString(ApplicationPreference.NonProxyHosts, nonProxyHosts);
        else
            throw new IllegalStateException("Not editable");
    }

    // ######################## GETTERS AND SETTERS #################################

    public Object getDefault(ApplicationPreference pref)
    {
        // Returns null for preferences stored with null (LocalRepositoryDefaultUser,
        // ObjectInfoPanel) and for any preference that buildDefaultMap does not handle.
        return defaultMap.get(pref);
    }
    /**
     * When the preference is editable, the stored user value is returned, with the profile value
     * as the fallback when none is stored. Otherwise the profile value is returned directly. No
     * %NAME% expansion happens here.
     */
    private String getRawString(Object profileValue, ApplicationPreference pref) {
        String s = (String)profileValue;
        if (getEditability(pref))
            return ApplicationProperties.getProperty(pref.toString(), s);
        return s;
    }

    private String getString(Object profileValue, ApplicationPreference pref)
    {
        // Substitution runs after the lookup, so user-entered values are expanded too. For
        // example, a stored "%HOME%/repo" with HOME=/home/u becomes "/home/u/repo".
        String s = getRawString(profileValue, pref);
        return (s == null)?s:substEnv(s);
    }

    /**
     * Follows the same editable-then-fallback rule as getBoolean. The profile value is unboxed, so
     * it must be a non-null Integer.
     */
    private int getInt(Object profileValue, ApplicationPreference pref)
    {
        if (getEditability(pref))
            return ApplicationProperties.getInt(pref.toString(), (Integer)profileValue);
        return (Integer)profileValue;
    }

    /**
     * When the preference is editable, the stored boolean wins and the profile Boolean is the
     * fallback. Otherwise the profile Boolean is unboxed and returned.
     */
    private boolean getBoolean(Object profileValue, ApplicationPreference pref)
    {
        if (getEditability(pref))
            return ApplicationProperties.getBoolean(pref.toString(), (Boolean)profileValue);
        return (Boolean)profileValue;
    }

    private void setString(ApplicationPreference pref, String newValue)
    {
        String oldValue;
        // The old value for the event is the stored value if one exists, otherwise the profile
        // default. The newValue fallback in getProperty is never used, because contains was
        // checked first.
        if (ApplicationProperties.contains(pref.toString()))
        {
            oldValue = ApplicationProperties.getProperty(pref.toString(), newValue);
        }
        else
            oldValue = (String)getDefault(pref);

        ApplicationProperties.setProperty(pref.toString(), newValue);
        // No event is fired when the old and new strings are equal and non-null.
        changeSupport.firePropertyChange(pref.toString(), oldValue, newValue);
    }

    private void setBoolean(ApplicationPreference pref, boolean value)
    {
        boolean old;
        // If nothing is stored yet, the profile default is unboxed, so it must be a non-null
        // Boolean. PropertyChangeSupport fires nothing when old equals value, for example when
        // setting true over a default of true.
        if (ApplicationProperties.contains(pref.toString()))
            old = ApplicationProperties.getBoolean(pref.toString(), value);
        else
            old = (Boolean)getDefault(pref);

        ApplicationProperties.setBoolean(pref.toString(), value);
        changeSupport.firePropertyChange(pref.toString(), old, value);
    }

    private void setInt(ApplicationPreference pref, int value)
    {
        // Same rule as setBoolean: the old value comes from the stored int or the profile default,
        // and an unchanged value fires no event.
        int old;
        if (ApplicationProperties.contains(pref.toString()))
            old = ApplicationProperties.getInt(pref.toString(), value);
        else
            old = (Integer)getDefault(pref);

        ApplicationProperties.setInt(pref.toString(), value);
        changeSupport.firePropertyChange(pref.toString(), old, value);
    }



    // ######################## CONSTRUCTORS ########################################

    private ApplicationProfileDudemeister()
    {
        // Used by init(); the profile is empty and parser stays null.
        defaultFallback();
    }

    private ApplicationProfileDudemeister(InputStream profileStream)
    {
        // Any parse failure is logged and replaced by the empty fallback profile, so construction
        // never fails on a bad profile. On success, changeSupport is created here, because
        // defaultFallback is not called.
        try
        {
            parser = new ApplicationProfileParser(profileStream);
            // The root preference is cast to ApplicationProfile, so the parser's root must be of
            // that type.
            profile = (ApplicationProfile)parser.getRootPreference();
            changeSupport = new PropertyChangeSupport(this);
        }
        catch (SAXException ex)
        {
            Logger.getLogger(ApplicationProfileDudemeister.class.getName()).log(Level.SEVERE, null, ex);
            defaultFallback();
        }
        catch (ParserConfigurationException ex)
        {
            Logger.getLogger(ApplicationProfileDudemeister.class.getName()).log(Level.SEVERE, null, ex);
            defaultFallback();
        }
        catch (IOException ex)
        {
            Logger.getLogger(ApplicationProfileDudemeister.class.getName()).log(Level.SEVERE, null, ex);
            defaultFallback();
        }
    }

    private void defaultFallback()
    {
        // The empty profile supplies whatever values ApplicationProfile has when nothing is
        // parsed, and buildDefaultMap reads all its defaults from it.
        profile = new ApplicationProfile();
        changeSupport = new PropertyChangeSupport(this);
    }

    
    /**
     * Replaces each %NAME% token with the environment variable NAME, then with the system property
     * NAME, then, for user.documents only, with the platform's default documents directory. A
     * token whose name matches none of these is dropped. For example, "%nope%/x" becomes "/x".
     * Null and empty input are returned as they are.
     */
    private static String substEnv(String str) {
        if (str == null)
            return null;
        
        if (str.length() == 0)
            return str;
        
        StringBuilder output = new StringBuilder();
        // The default documents directory comes from Swing's FileSystemView and is computed up
        // front, ready for the user.documents fallback.
        String defaultDir = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
        // The lazy pattern pairs each '%' with the next one. For example, "%a%b%c%" yields the
        // tokens a and c with a literal "b" between them. A single '%' with no closing partner
        // stays in the output as is.
        Pattern pattern = Pattern.compile("%(.*?)%");
        Matcher matcher = pattern.matcher(str);
        int previous = 0;

        // previous marks the end of the last token. The text between tokens is copied unchanged,
        // and the final append adds whatever follows the last match.
        while (matcher.find()) {
            output.append(str.substring(previous, matcher.start()));
            String key = matcher.group(1);
            String env = System.getenv(key);
            if (env == null)
                env = System.getProperty(key);
            if (env == null && key.equals("user.documents"))
                env = defaultDir;
            
            if (env != null)
                output.append(env);
            previous = matcher.end();
        }

        output.append(str.substring(previous));
        
        return output.toString();
    }

    /**
     * Fills defaultMap with one profile lookup per preference, publishes the three identity values
     * as system properties, and finally records the local repository path in actualValues and
     * writes the file. Both init methods call it right after construction.
     */
    private void buildDefaultMap() {
		for (ApplicationPreference pref : ApplicationPreference.values()) {
			switch (pref) {
			case Shortcut:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.SHORTCUT));
				break;

			case LocalRepositoryBackUp:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.BACKUP));
				break;

			case LocalRepositoryRestore:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.RESTORE));
				break;

			case LocalRepositoryRestoreDemo:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.RESTORE_DEMO));
				break;

			case LocalRepositoryFolderView:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.FOLDER_VIEW));
				break;

			case UseMessenger:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.USE_MESSENGER));
				break;

            case UserHome:
                defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.USER_HOME));
                break;

			case ProxyHost:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.PROXY_HOST));
				break;

			case ProxyPort:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.PROXY_PORT));
				break;

			case ProxyUser:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.PROXY_USER));
				break;

			case ProxyPassword:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.PROXY_PASSWORD));
				break;

			case NonProxyHosts:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.NON_PROXY_HOSTS));
				break;

			case ModelIdentity:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.MODEL_IDENTITY));
				// The identity settings must be present in the profile, because toString on a null
				// value throws NullPointerException. The same holds for the object and document
				// identity below.
				System.setProperty("applicationprofile.modelidentity", defaultMap.get(pref).toString());
				break;

			case ObjectIdentity:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_IDENTITY));
				System.setProperty("applicationprofile.objectidentity", defaultMap.get(pref).toString());
				break;

			case DocumentIdentity:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.DOCUMENT_IDENTITY));
				System.setProperty("applicationprofile.documentidentity", defaultMap.get(pref).toString());
				break;

			case ApplicationLanguage:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LANGUAGE, ApplicationSetting.DEFAULT));
				break;

			case PluginAutoCheckUpdates:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_CHECK_UPDATES, ApplicationSetting.DEFAULT));
				break;
			case PluginAutoInstallUpdates:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_UPDATES, ApplicationSetting.DEFAULT));
				break;
			case PluginAutoInstallExtensions:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.AUTO_INSTALL_EXTENSIONS, ApplicationSetting.DEFAULT));
				break;
			case PluginUpdateServer:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.UPDATE_SERVER, ApplicationSetting.DEFAULT));
				break;

			case LocalRepository:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT));
				break;

			case LocalRepositoryPath:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.PATH, ApplicationSetting.DEFAULT));
				break;

			case LocalRepositoryDefaultUser:
				// Has no profile value of its own. getEditability still reads its DEFAULT_USER
				// editable flag.
				defaultMap.put(pref, null);
				break;

			case LocalRepositoryDefaultUserUsername:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LOCAL_REPOSITORY, ApplicationSetting.DEFAULT_USER, ApplicationSetting.USERNAME, ApplicationSetting.DEFAULT));
				break;

			case ServerRepositories:
				// The server list object itself is cached, and isServerRepositoryEnabled reads it
				// when the list is not editable.
				defaultMap.put(pref, profile.getServers());
				break;

			case Grid:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.GRID, ApplicationSetting.DEFAULT));
				break;

			case ObjectInfoPanel:
				// Stands only for the panel-level editable flag and has no value. The individual
				// tab flags and the order string are separate entries.
				defaultMap.put(pref, null);
				break;

			case ObjectInfoCategoryTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_CATEGORY_TAB));
				break;

			case ObjectInfoDescriptionsTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_DESCRIPTIONS_TAB));
				break;

			case ObjectInfoDocumentsTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_DOCUMENTS_TAB));
				break;

			case ObjectInfoParticipatesInTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PARTICIPATES_IN_TAB));
				break;

			case ObjectInfoPermissionsTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PERMISSIONS_TAB));
				break;

			case ObjectInfoPropertiesTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_PROPERTIES_TAB));
				break;

			case ObjectInfoRelationsTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_RELATIONS_TAB));
				break;

			case ObjectInfoResponsibleForDocTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB));
				break;

			case ObjectInfoRevisionTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_REVISION_TAB));
				break;

			case ObjectInfoStatusTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_STATUS_TAB));
				break;

			case ObjectInfoTitleTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_TITLE_TAB));
				break;

			case ObjectInfoListsTab:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OBJECT_INFO_PANEL, ApplicationSetting.OBJECT_INFO_LISTS_TAB));
				break;

			case OrderedObjectTabTypes:
				// The tab order is not read from the profile. getOrderedObjectTabTypes reads the
				// stored property or the panel's order settings instead.
				defaultMap.put(pref, "");
				break;

			case SaveSession:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.REMEMBER_OPEN_MODELS, ApplicationSetting.DEFAULT));
				break;

			case LicenseKey:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.LICENSE_KEY, ApplicationSetting.DEFAULT));
				break;

			case SupressOpenBrowser:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.OPEN_BROWSER_PUBLISH, ApplicationSetting.DEFAULT));
				break;

			case EmbedConfigurationApplet:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.INCLUDE_CONF_APPLET, ApplicationSetting.DEFAULT));
				break;
			case InternationalFont:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.INTERNATIONAL_FONT, ApplicationSetting.DEFAULT));
				break;
			case DrawShadows:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.DRAW_SHADOWS, ApplicationSetting.DEFAULT));
				break;
			case DrawNonownedTransparent:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.DRAW_NONOWNED_SYMBOLS_TRANSPARENT, ApplicationSetting.DEFAULT));
				break;
			case ApplicationFlexite:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.FLEXITE, ApplicationSetting.DEFAULT));
				break;
			case ApplicationQlikView:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PLUGIN, ApplicationSetting.APPLICATION, ApplicationSetting.QLIKVIEW, ApplicationSetting.DEFAULT));
				break;
			case CheckApplicationUpdates:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.CHECK_UPDATES, ApplicationSetting.DEFAULT));
				break;
			case ApplicationUpdateServer:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.APP_UPDATE_SERVER, ApplicationSetting.DEFAULT));
				break;
			case Proxy:
				defaultMap.put(pref, profile.getSettingValue(ApplicationSetting.PROXY, ApplicationSetting.DEFAULT));
				break;
			default:
				break;
			}
		}
		// getLocalRepositoryPath already applies the user override and %NAME% expansion. A null
		// path would fail here, because Properties.setProperty rejects null values with
		// NullPointerException.
		setActualValue(ApplicationPreference.LocalRepositoryPath.toString(), getLocalRepositoryPath());
		storeActualValues();
	}

	private Properties getActualValues() {
		if (actualValues == null)
			actualValues = new Properties();
		return actualValues;
	}

    /**
     * Rewrites actualValues.properties in the settings directory with every entry currently held.
     * Any exception, including a missing settings property, is logged as a warning and not
     * rethrown, so a failed write does not stop initialization or a setter.
     */
    private void storeActualValues() {
        try {
            File settingsDir = new File(System.getProperty("2c8.appdata.settings"));
            File file = new File(settingsDir, "actualValues.properties");
            // try-with-resources closes the writer even when store throws.
            try (FileWriter writer = new FileWriter(file)) {
                getActualValues().store(writer, "");
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

	/**
	 * Changes only the in-memory Properties. Callers follow it with storeActualValues to write the
	 * change to disk.
	 */
	private void setActualValue(String key, String value)
	{
		getActualValues().setProperty(key, value);
	}
}
