/*
 * Maps each setting constant to the XML name used in profile paths. ApplicationProfile builds its
 * defaults from paths of these constants, while the parser and setSettingText work with raw names,
 * so the two meet only through getXmlName. XML names are not unique: HOST and PROXY_HOST are both
 * "host", PORT and PROXY_PORT are both "port", and the tab names serve under two parents, so a
 * setting is known only by its whole path. There is no lookup from a name back to a constant.
 */
package se.pelrabex.config.application.xml;

/**
 * The settings an application profile (.mtp) can hold, each with the name of its XML element or
 * attribute. A setting is found by its path from the profile's root, e.g. PROXY, PROXY_HOST; the
 * flags EDITABLE (may the user change it) and DEFAULT (its value) sit below the setting they
 * belong to.
 */
public enum ApplicationSetting {

    /**
     * These two sit at the end of paths under many settings, so on their own they name nothing;
     * they are reached only through a parent.
     */
    EDITABLE("editable"),
    DEFAULT("default"),

    SHORTCUT("shortcut"),
    USE_MESSENGER("use-messenger"),
    USER_HOME("user-home"),
    MODEL_IDENTITY("model-identity"),
    OBJECT_IDENTITY("object-identity"),
    DOCUMENT_IDENTITY("document-identity"),
    LANGUAGE("language"),
    GRID("grid"),
    LICENSE_KEY("license-key"),
    REMEMBER_OPEN_MODELS("remember-open-models"),
    OPEN_BROWSER_PUBLISH("open-browser-publish"),
    INCLUDE_CONF_APPLET("include-conf-applet"),
    INTERNATIONAL_FONT("international-font"),
    DRAW_SHADOWS("draw-shadows"),
    DRAW_NONOWNED_SYMBOLS_TRANSPARENT("draw-nonowned-symbols-transparent"),
    CHECK_UPDATES("check-updates"),
    APP_UPDATE_SERVER("app-update-server"),

    LOCAL_REPOSITORY("local-repository"),
    BACKUP("backup"),
    RESTORE("restore"),
    RESTORE_DEMO("restore-demo"),
    FOLDER_VIEW("folder-view"),
    PATH("path"),
    DEFAULT_USER("default-user"),
    USERNAME("username"),

    SERVERS("servers"),
    /**
     * The element name the parser turns into server list entries, but only under the servers
     * element directly below the root.
     */
    SERVER("server"),
    NAME("name"),
    HOST("host"),
    PORT("port"),

    PROXY("proxy"),
    PROXY_HOST("host"),
    PROXY_PORT("port"),
    PROXY_USER("user"),
    PROXY_PASSWORD("password"),
    NON_PROXY_HOSTS("non-proxy-hosts"),

    PLUGIN("plugin"),
    AUTO_CHECK_UPDATES("auto-check-updates"),
    AUTO_INSTALL_UPDATES("auto-install-updates"),
    AUTO_INSTALL_EXTENSIONS("auto-install-extensions"),
    UPDATE_SERVER("update-server"),
    APPLICATION("application"),
    FLEXITE("flexite"),
    QLIKVIEW("qlikview"),

    OBJECT_INFO_PANEL("object-info-panel"),
    OBJECT_INFO_PANEL_ORDER("object-info-panel-order"),
    /**
     * Each tab name appears under OBJECT_INFO_PANEL as a Boolean and under OBJECT_INFO_PANEL_ORDER
     * as an Integer position.
     */
    OBJECT_INFO_TITLE_TAB("title"),
    OBJECT_INFO_CATEGORY_TAB("category"),
    OBJECT_INFO_STATUS_TAB("status"),
    OBJECT_INFO_DESCRIPTIONS_TAB("descriptions"),
    OBJECT_INFO_DOCUMENTS_TAB("documents"),
    OBJECT_INFO_RESPONSIBLE_FOR_DOC_TAB("responsible-for"),
    OBJECT_INFO_RELATIONS_TAB("relationships"),
    OBJECT_INFO_PARTICIPATES_IN_TAB("participates"),
    OBJECT_INFO_REVISION_TAB("revision"),
    OBJECT_INFO_PROPERTIES_TAB("properties"),
    OBJECT_INFO_PERMISSIONS_TAB("permissions"),
    OBJECT_INFO_LISTS_TAB("lists");

    /**
     * Set once per constant; changing it changes the element or attribute name that profile files
     * must use.
     */
    private final String xmlName;

    ApplicationSetting(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * The name of the setting's XML element or attribute.
     */
    public String getXmlName() {
        return xmlName;
    }
}
