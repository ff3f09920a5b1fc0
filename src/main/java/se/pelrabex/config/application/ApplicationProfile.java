/*
 * Holds a tree of settings that starts with the program's built-in defaults and can then take
 * values from a profile file. The constructor first puts in the servers child, then defineDefaults
 * walks each path of ApplicationSetting XML names from the root and sets a default at its last
 * step, creating nodes on the way. getSettingValue and isSettingDefault walk the same paths with
 * getChild and create nothing. setSettingText, which the parser calls, walks paths of raw names
 * and converts the text to the type of the value already there. The server entries themselves live
 * in a ServersComplexPreference, outside these typed settings.
 */
package se.pelrabex.config.application;

import static se.pelrabex.config.application.xml.ApplicationSetting.*;

import java.util.List;

import se.pelrabex.config.Preference;
import se.pelrabex.config.application.xml.ApplicationSetting;

/**
 * The settings of an application profile (.mtp): what the program starts with and which of them
 * the user may change. A new profile holds the program's built-in defaults for every setting the
 * program reads; a profile file overrides any of them, and a value keeps the type (Boolean,
 * Integer or String) of the default at its place.
 */
public class ApplicationProfile extends Preference {

    /**
     * The name of the root element of a profile file.
     */
    public static final String ROOT_NAME = "application-profile";

    /**
     * Kept as a field as well as a child so the parser can append entries through getServers;
     * flags such as servers/editable are still reached by path from the root.
     */
    private final ServersComplexPreference<Preference> servers;

    /**
     * A profile holding the built-in defaults.
     */
    public ApplicationProfile() {
        super(ROOT_NAME);
        servers = new ServersComplexPreference<>(SERVERS.getXmlName());
        // Put in before defineDefaults runs, whose SERVERS, EDITABLE path starts from the root
        // with the same XML name "servers".
        putChild(servers);
        defineDefaults();
    }

    /**
     * The value of the setting at that path, e.g. (PROXY, EDITABLE), or null when the profile has
     * none there.
     */
    public Object getSettingValue(ApplicationSetting... path) {
        // A null result comes both from a missing step of the path and from a node whose getValue
        // is null, and callers cannot tell the two apart here.
        Preference p = find(path);
        return p == null ? null : p.getValue();
    }

    /**
     * True when the setting at that path still has the built-in default, i.e. no profile file set
     * it (also when there is no such setting).
     */
    public boolean isSettingDefault(ApplicationSetting... path) {
        Preference p = find(path);
        // A path the profile never defined reads as default instead of failing.
        return p == null || p.isDefault();
    }

    /**
     * The repository servers the profile lists.
     */
    public ServersComplexPreference<Preference> getServers() {
        return servers;
    }

    /**
     * Sets the value at a path of XML names from a profile file's text. Where a built-in default
     * exists, the text must be of its type: "true" or "false" for a Boolean, a whole number for an
     * Integer.
     *
     * @throws IllegalArgumentException when the text does not fit the type
     */
    public void setSettingText(List<String> path, String text) {
        // Unlike find, this creates every missing node, so a name the defaults never defined, such
        // as an unknown attribute, still gets a node that holds the text.
        Preference p = this;
        for (String name : path) {
            p = p.getOrCreateChild(name);
        }
        // The type of the value already held decides the conversion, so a file cannot change a
        // setting's type: proxy/default holds Boolean false, so "TRUE" becomes Boolean.TRUE and
        // "yes" is refused.
        Object current = p.getValue();
        if (current instanceof Boolean) {
            // The Boolean text is matched without trimming, so " true" is refused; the parser
            // trims element text but passes attribute values as they stand.
            if ("true".equalsIgnoreCase(text)) {
                p.setValue(Boolean.TRUE);
            } else if ("false".equalsIgnoreCase(text)) {
                p.setValue(Boolean.FALSE);
            } else {
                throw new IllegalArgumentException(String.join("/", path) + ": expected true or false, found '" + text + "'");
            }
        } else if (current instanceof Integer) {
            try {
                // Blanks around the number are trimmed, so " 3 " gives 3, while "3.5" or "" fails;
                // object-info-panel-order/title with "x" throws "object-info-panel-order/title:
                // expected a whole number, found 'x'".
                p.setValue(Integer.valueOf(text.trim()));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(String.join("/", path) + ": expected a whole number, found '" + text + "'", ex);
            }
        } else {
            // Neither Boolean nor Integer: the text is stored unchanged as a String.
            p.setValue(text);
        }
    }

    /**
     * Walks the XML names with getChild and stops at the first missing step; with an empty path it
     * returns the profile itself.
     */
    private Preference find(ApplicationSetting... path) {
        Preference p = this;
        for (ApplicationSetting setting : path) {
            p = p.getChild(setting.getXmlName());
            if (p == null) {
                return null;
            }
        }
        return p;
    }

    /**
     * Creates any missing node along the path and sets the default only at the last step; this
     * call gives the nodes on the way no default of their own.
     */
    private void define(Object value, ApplicationSetting... path) {
        Preference p = this;
        for (ApplicationSetting setting : path) {
            p = p.getOrCreateChild(setting.getXmlName());
        }
        p.setDefaultValue(value);
    }

    /**
     * The built-in defaults; the default profile file that ships with the program holds the same.
     */
    private void defineDefaults() {
        // Each value's Java type (Boolean, String, or Integer by autoboxing) is the type that
        // setSettingText later holds file text to.
        define(true, SHORTCUT);
        define(false, USE_MESSENGER);
        define("%user.home%", USER_HOME);
        define(false, MODEL_IDENTITY);
        define(false, OBJECT_IDENTITY);
        define(false, DOCUMENT_IDENTITY);

        // Settings with flags keep their starting value under DEFAULT; the group above holds its
        // value at the setting's own node and has no editable flag.
        define(true, LOCAL_REPOSITORY, EDITABLE);
        define(true, LOCAL_REPOSITORY, DEFAULT);
        define(true, LOCAL_REPOSITORY, BACKUP);
        define(true, LOCAL_REPOSITORY, RESTORE);
        define(true, LOCAL_REPOSITORY, RESTORE_DEMO);
        define(true, LOCAL_REPOSITORY, FOLDER_VIEW);
        define(true, LOCAL_REPOSITORY, PATH, EDITABLE);
        define("%2c8.appdata.repos%", LOCAL_REPOSITORY, PATH, DEFAULT);
        define(true, LOCAL_REPOSITORY, DEFAULT_USER, EDITABLE);
        define(true, LOCAL_REPOSITORY, DEFAULT_USER, USERNAME, EDITABLE);
        define("%user.name%", LOCAL_REPOSITORY, DEFAULT_USER, USERNAME, DEFAULT);

        define(true, SERVERS, EDITABLE);

        define(true, PROXY, EDITABLE);
        define(false, PROXY, DEFAULT);
        // The proxy's fields default to empty Strings, so a profile's text goes into them without
        // a check, the port included.
        define("", PROXY, PROXY_HOST);
        define("", PROXY, PROXY_PORT);
        define("", PROXY, PROXY_USER);
        define("", PROXY, PROXY_PASSWORD);
        define("", PROXY, NON_PROXY_HOSTS);

        define(true, LANGUAGE, EDITABLE);
        define("en", LANGUAGE, DEFAULT);

        define(true, PLUGIN, EDITABLE);
        define(true, PLUGIN, AUTO_CHECK_UPDATES, EDITABLE);
        define(false, PLUGIN, AUTO_CHECK_UPDATES, DEFAULT);
        define(true, PLUGIN, AUTO_INSTALL_UPDATES, EDITABLE);
        define(false, PLUGIN, AUTO_INSTALL_UPDATES, DEFAULT);
        define(true, PLUGIN, AUTO_INSTALL_EXTENSIONS, EDITABLE);
        define(false, PLUGIN, AUTO_INSTALL_EXTENSIONS, DEFAULT);
        define(true, PLUGIN, UPDATE_SERVER, EDITABLE);
        define("http://extension.vendor.example/", PLUGIN, UPDATE_SERVER, DEFAULT);
        define(true, PLUGIN, APPLICATION, FLEXITE, EDITABLE);
        define(false, PLUGIN, APPLICATION, FLEXITE, DEFAULT);
        define(true, PLUGIN, APPLICATION, QLIKVIEW, EDITABLE);
        define(false, PLUGIN, APPLICATION, QLIKVIEW, DEFAULT);

        define(true, GRID, EDITABLE);
        define(true, GRID, DEFAULT);

        // The order of this array gives each tab's default position.
        ApplicationSetting[] tabs = {
            OBJECT_INFO_TITLE_TAB, OBJECT_INFO_CATEGORY_TAB, OBJECT_INFO_STATUS_TAB,
            OBJECT_INFO_DESCRIPTIONS_TAB, OBJECT_INFO_DOCUMENTS_TAB,
            OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB, OBJECT_INFO_RELATIONS_TAB,
            OBJECT_INFO_PARTICIPATES_IN_TAB, OBJECT_INFO_REVISION_TAB, OBJECT_INFO_PROPERTIES_TAB,
            OBJECT_INFO_PERMISSIONS_TAB, OBJECT_INFO_LISTS_TAB
        };
        define(true, OBJECT_INFO_PANEL, EDITABLE);
        // Each tab gets two defaults: a Boolean under OBJECT_INFO_PANEL and its index, as an
        // Integer, under OBJECT_INFO_PANEL_ORDER. So title gets 0 and lists 11, and a profile file
        // must give whole numbers there.
        for (int i = 0; i < tabs.length; i++) {
            define(true, OBJECT_INFO_PANEL, tabs[i]);
            define(i, OBJECT_INFO_PANEL_ORDER, tabs[i]);
        }

        define(true, LICENSE_KEY, EDITABLE);
        define("", LICENSE_KEY, DEFAULT);
        define(true, REMEMBER_OPEN_MODELS, EDITABLE);
        define(true, REMEMBER_OPEN_MODELS, DEFAULT);
        define(true, OPEN_BROWSER_PUBLISH, EDITABLE);
        define(false, OPEN_BROWSER_PUBLISH, DEFAULT);
        define(true, INCLUDE_CONF_APPLET, EDITABLE);
        define(false, INCLUDE_CONF_APPLET, DEFAULT);
        define(true, INTERNATIONAL_FONT, EDITABLE);
        define(false, INTERNATIONAL_FONT, DEFAULT);
        define(true, DRAW_SHADOWS, EDITABLE);
        define(true, DRAW_SHADOWS, DEFAULT);
        define(true, DRAW_NONOWNED_SYMBOLS_TRANSPARENT, EDITABLE);
        define(false, DRAW_NONOWNED_SYMBOLS_TRANSPARENT, DEFAULT);
        define(true, CHECK_UPDATES, EDITABLE);
        define(false, CHECK_UPDATES, DEFAULT);
        // The only EDITABLE default that is false.
        define(false, APP_UPDATE_SERVER, EDITABLE);
        define("http://www.vendor.example/mt/update/", APP_UPDATE_SERVER, DEFAULT);
    }
}
