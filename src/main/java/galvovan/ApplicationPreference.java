/*
 * Lists the application's preferences, each tied to the string key under which it is stored, and
 * toString returns that key.
 */
package galvovan;

public enum ApplicationPreference {

    LocalRepository("LocalRepository"),
    LocalRepositoryBackUp("LocalRepositoryBackUp"),
    /**
     * The key differs from the constant name: this preference is stored as repositoriesPath.
     */
    LocalRepositoryPath("repositoriesPath"),
    LocalRepositoryRestore("LocalRepositoryRestore"),
    LocalRepositoryRestoreDemo("LocalRepositoryRestoreDemo"),
    LocalRepositoryFolderView("LocalRepositoryFolderView"),
    LocalRepositoryDefaultUser("LocalRepositoryDefaultUser"),
    LocalRepositoryDefaultUserUsername("localDefaultUsername"),
    ServerRepositories("ServerRepositoryConnection"),
    ApplicationLanguage("applicationLanguage"),
    Shortcut("Shortcut"),
    UseMessenger("UseMessenger"),
    /**
     * The proxy entries share the dotted prefix proxy., unlike most keys here.
     */
    Proxy("proxy.enabled"),
    ProxyHost("proxy.host"),
    ProxyPort("proxy.port"),
    ProxyUser("proxy.user"),
    ProxyPassword("proxy.password"),
    NonProxyHosts("proxy.nonProxyHosts"),
    Grid("Grid"),
    LicenseKey("licenseKey"),
    UserHome("UserHome"),
    SaveSession("saveSession"),
            
    /**
     * The key follows the publish naming rather than the constant: publishSupressOpen.
     */
    SupressOpenBrowser("publishSupressOpen"),
    EmbedConfigurationApplet("publishEmbedConfig"),
    
    InternationalFont("internationalFont"),

    DrawShadows("drawSymbolShadows"),
    DrawNonownedTransparent("drawBorrowedTransparent"),
    CheckApplicationUpdates("checkForUpdates"),
    ApplicationUpdateServer("ApplicationUpdateServer"),

    
    ModelIdentity("ModelIdentity"),
    ObjectIdentity("ObjectIdentity"),
    DocumentIdentity("DocumentIdentity"),
    
    ObjectInfoPanel("ObjectInfoPanel"),
    
    ObjectInfoTitleTab("ObjectInfoTitleTab"),
    ObjectInfoCategoryTab("ObjectInfoCategoryTab"),
    ObjectInfoDescriptionsTab("ObjectInfoDescriptionsTab"),
    ObjectInfoDocumentsTab("ObjectInfoDocumentsTab"),
    ObjectInfoParticipatesInTab("ObjectInfoParticipatesInTab"),
    ObjectInfoPermissionsTab("ObjectInfoPermissionsTab"),
    /**
     * The key has no Tab suffix, unlike its neighbours.
     */
    ObjectInfoPropertiesTab("ObjectInfoProperties"),
    ObjectInfoRelationsTab("ObjectInfoRelationsTab"),
    ObjectInfoResponsibleForDocTab("ObjectInfoResponsibleForDocTab"),
    ObjectInfoRevisionTab("ObjectInfoRevisionTab"),
    ObjectInfoStatusTab("ObjectInfoStatusTab"),
    ObjectInfoListsTab("ObjectInfoListsTab"),
    OrderedObjectTabTypes("ObjectInfoTabOrder"),

    Plugin("Plugin"),
    /**
     * The extension update keys nest, so auto.install and auto.install.everything extend
     * extension.update.auto.
     */
    PluginAutoCheckUpdates("extension.update.auto"),
    PluginAutoInstallUpdates("extension.update.auto.install"),
    PluginAutoInstallExtensions("extension.update.auto.install.everything"),
    PluginUpdateServer("extension.update.server"),
    
    ApplicationFlexite("hideFlexite"),
    ApplicationQlikView("qlikviewEnabled");
    
    /**
     * Never null and fixed per constant, since every constant passes a literal.
     */
    private final String propertyName;
    
    private ApplicationPreference (String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Returns the storage key, so name() and toString() differ: for LocalRepositoryPath,
     * toString() gives "repositoriesPath" while name() gives "LocalRepositoryPath". String
     * concatenation and String.valueOf therefore yield the key.
     */
    @Override
    public String toString() {
        return propertyName;
    }


}
