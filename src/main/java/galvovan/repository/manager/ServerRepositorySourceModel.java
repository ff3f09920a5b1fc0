/*
 * Backs a repository browser with one server: it holds a single server connection, created closed
 * in the constructor and opened by login, and builds the folder and repository tree from the
 * server's directories and repositories. Create, rename, move and remove requests become server
 * directory and repository calls. Until login succeeds, loadContent yields only an empty root,
 * because it and findDirectories check isConnected first. A per-server properties file keyed by
 * the server UUID keeps the show-folders flag: it is loaded at construction, reapplied after
 * login, and written when the flag changes and on dispose. Connection changes are announced as a
 * "connected" property change posted to the Swing event thread.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.ui.UIProgressBar;

public class ServerRepositorySourceModel extends RepositorySourceModel
{
  private final ResourceBundle langBundle;
  private final DataSourceFactory dataSourceFactory;
  private final MTConnectionFactory connectionFactory;
  private final FolderImpl rootFolder;
  /**
   * Cache of template UUID to configuration XML, refilled by loadConfigurations and read by
   * loadConfigurationContent, so custom templates resolve only after a load.
   */
  private final Map<String, String> customConfigurations = new HashMap<>();
  private MTServerConnection connection;
  private LocalServerSettings serverSettings;

  public ServerRepositorySourceModel(MTStore store, UIProgressBar progress, Server server)
  {
    super(store, progress);

    langBundle = Babel.getInstance().getLanguageBundle();
    dataSourceFactory = ExtensionFramework.getService(DataSourceFactory.class);
    connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);

    //Create connection but don't open it yet.
    connection = connectionFactory.connectToServer(server);
    // The root wraps no directory, so getName is overridden; the inherited FolderImpl.getName
    // would dereference the null directory.
    rootFolder = new FolderImpl(null, true)
    {
      @Override
      public String getName()
      {
        return langBundle.getString("Repositories");
      }
    };

    // Loading creates the settings folder and file if absent; any I/O failure is rethrown
    // unchecked, so construction fails rather than running without settings.
    try {
      serverSettings = new LocalServerSettings(server.getUuid().toString());
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  void dispose()
  {
    // Persists the settings on teardown; a write failure surfaces as a RuntimeException to the
    // caller.
    try {
      serverSettings.save();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  void draftImported(MTModel model, MTRepository repository)
  {
    // Finds the listed repository whose ID matches the imported draft's repository and raises its
    // cached "modelCount" property by one, e.g. 4 becomes 5, without reloading from the server;
    // nothing happens if no entry matches.
    getAllRepositories().stream().
            filter((repo) -> (repo.getRepositoryID() == repository.getID())).findAny().
            ifPresent((repo) -> {
              long count = repo.getModelCount();
              repo.setIntegerProperty("modelCount", (int) count + 1);
            });
  }

  @Override
  public RepositoryFolder getRootFolder()
  {
    return rootFolder;
  }

  @Override
  public boolean isFoldersEnabled()
  {
    return true;
  }

  @Override
  boolean setShowFolders(boolean showFolders)
  {
    // The settings are written only when the value actually changes, so login reapplying the
    // stored value causes no file write; the old value is returned either way.
    boolean oldValue = super.setShowFolders(showFolders);

    if (oldValue != showFolders) {
      serverSettings.setShowFolders(showFolders);

      try {
        serverSettings.save();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    return oldValue;
  }

  @Override
  Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent()
  {
    // Maps each folder to its child folders and its repositories; disconnected, it holds only the
    // root with two empty lists.
    Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result = new HashMap<>();
    loadContent(rootFolder, result);
    return result;
  }

  @Override
  Map<String, String> loadConfigurations()
  {
    // Cleared first so templates removed on the server no longer resolve through
    // loadConfigurationContent.
    customConfigurations.clear();
    Map<String, String> configs = new HashMap<>();
    RepositoryService service = ExtensionFramework.getStore().service(RepositoryService.class);

    // Each template yields a UUID-to-title entry for the caller and a UUID-to-XML entry kept for
    // later content lookups.
    for (ValueMap vm : service.getConfigurationTemplates()) {
      String title = vm.getString("name");
      String uuid = vm.getString("uuid");
      String configXML = vm.getString("configuration");
      configs.put(uuid, title);
      customConfigurations.put(uuid, configXML);
    }

    return configs;
  }

  @Override
  String loadConfigurationContent(String uuid)
  {
    // Server templates are checked before the two built-in identifiers, which map to the standard
    // and extended configurations; any other UUID gives null.
    if (customConfigurations.containsKey(uuid)) {
      return customConfigurations.get(uuid);
    }
    else if ("f486baf0-c231-11de-8a39-0800200c9a66".equals(uuid)) {
      return RepositoryConfigurationFactory.getStandardConfiguration();
    }
    else if ("f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d".equals(uuid)) {
      return RepositoryConfigurationFactory.getExtendedConfiguration();
    }

    return null;
  }

  @Override
  void openRepositoryConnection(MTRepositoryConnection repository, Runnable onOk, Runnable onOkEDT)
  {
    MTServerRepositoryConnection remoteRepo = (MTServerRepositoryConnection) repository;
    // A locked repository only shows a message; neither callback runs.
    if (remoteRepo.isLocked()) {
      JOptionPane.showMessageDialog(null, langBundle.getString("[This_repository_is_locked_by_an_administrator.Please_check_back_later.]"));
      return;
    }

    new SwingWorker<Void, Void>()
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        // An unopened repository is opened behind an indeterminate progress bar (-1); an already
        // open one just refreshes its workspace, with no progress shown.
        if (!repository.isOpen()) {
          ServerRepositorySourceModel.this.getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.connectToRepository"), -1);
          repository.open();
        }
        else {
          repository.updateWorkspace();
        }

        // onOk runs on the worker thread after the open or refresh, so it must not touch Swing
        // components directly.
        if (onOk != null) {
          onOk.run();
        }

        return null;
      }

      @Override
      protected void done()
      {
        // Runs on the event thread; hideProgress is called even when no progress was shown because
        // the repository was already open.
        ServerRepositorySourceModel.this.getProgress().hideProgress();

        // get() rethrows any exception from doInBackground, so a failed open or onOk is reported
        // by ExceptionHandler and onOkEDT is skipped.
        try {
          get();

          if (onOkEDT != null) {
            SwingUtilities.invokeLater(onOkEDT);
          }
        }
        catch (Exception ex) {
          ExceptionHandler.show(ex);
        }
      }

    }.execute();
  }

  @Override
  CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, String configXML)
  {
    MTServerRepositoryConnection repository = null;
    CreateRepositoryResult.Message message = CreateRepositoryResult.Message.OK;

    // A duplicate name returns a result with a null repository and DUPLICATE, without contacting
    // the server.
    if (parent.hasRepository(name)) {
      message = CreateRepositoryResult.Message.DUPLICATE;
    }

    if (message == CreateRepositoryResult.Message.OK) {
      try {
        MTRepository mtRepo;
        MTDirectory mtDir = ((FolderImpl) parent.getFolder()).directory;

        // The root folder wraps no directory, so the repository is created at top level; otherwise
        // it goes under the parent directory's ID.
        if (mtDir == null) {
          mtRepo = getStore().getServer().createRepository(name, configXML);
        }
        else {
          mtRepo = getStore().getServer().createRepository(name, mtDir.getID(), configXML);
        }

        mtRepo.save();
        repository = connectionFactory.connectToServerRepository(mtRepo);
      }
      catch (Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        message = CreateRepositoryResult.Message.UNKNOWN_ERROR;
      }
    }

    return new CreateRepositoryResult(repository, message);
  }

  @Override
  void renameRepositoryImpl(RepositoryNode repositoryNode, String newName)
  {
    ((MTServerRepositoryConnection) repositoryNode.getRepository()).renameTo(newName);
  }

  @Override
  CreateFolderResult createFolderImpl(FolderNode parent, String name)
  {
    RepositoryFolder folder = null;
    CreateFolderResult.Message message = CreateFolderResult.Message.OK;

    // A name already used by a repository is checked before folder names, so a clash with both
    // reports EXISTING_REPOSITORY.
    if (parent.hasRepository(name)) {
      message = CreateFolderResult.Message.EXISTING_REPOSITORY;
    }
    else if (parent.hasFolder(name)) {
      message = CreateFolderResult.Message.EXISTING_FOLDER;
    }
    else {
      FolderImpl parentFolder = (FolderImpl) parent.getFolder();
      // A null parent ID creates the directory at top level, matching the null key used for root
      // children in loadContent.
      Long parentId = parentFolder.isRoot() ? null : parentFolder.getDirectory().getID();

      // Unlike createRepositoryImpl, server failures here propagate to the caller.
      MTDirectory mtDir = getStore().getServer().createDirectory(name, parentId);
      mtDir.save();

      folder = new FolderImpl(mtDir, false);
    }

    return new CreateFolderResult(folder, message);
  }

  @Override
  void removeFolderImpl(FolderNode node)
  {
    // A folder that still holds repositories is left in place without any error.
    if (!node.hasRepositories()) {
      ((FolderImpl) node.getFolder()).directory.remove();
    }
  }

  @Override
  void renameFolderImpl(FolderNode folderNode, String newName)
  {
    MTDirectory mtDir = ((FolderImpl) folderNode.getFolder()).directory;
    // The new name reaches the server only through the save that follows.
    mtDir.setName(newName);
    mtDir.save();
  }

  @Override
  void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent)
  {
    // When the target is the root this directory is null, which is what move receives for a
    // top-level placement.
    MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();

    for (RepositoryNode repoNode : repositories) {
      ((MTServerRepositoryConnection) repoNode.getRepository()).move(mtDir);
    }
  }

  @Override
  void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent)
  {
    MTDirectory mtDir = ((FolderImpl) newParent.getFolder()).getDirectory();

    // Each folder is reparented and saved one at a time, so a failure midway leaves earlier
    // folders already moved.
    for (FolderNode folderNode : folders) {
      MTDirectory directory = ((FolderImpl) folderNode.getFolder()).getDirectory();
      directory.setAncestorDirectory(mtDir);
      directory.save();
    }
  }

  /**
   * Outcome of login: the enum says what happened, and the other fields are set only by the
   * constructor that takes them, staying null otherwise.
   */
  public static class LoginResult
  {
    private Message message;
    private String portVerifierErrorMessage;
    private ServerVersion clientVersion;
    private ServerVersion serverVersion;

    enum Message
    {
      LOGGED_ON,
      ALREADY_LOGGED_ON,
      FAILED_TO_CONNECT,
      INCORRECT_VERSION,
      DISABLED_USER,
      FAILED_CREDENTIALS,
      UNKNOWN_EXCEPTION,
      SERVER_NOT_DEPLOYED,
      MESSAGE_SERVICE_FAILED
    }

    LoginResult(Message message)
    {
      this.message = message;
    }

    /**
     * In this class only the INCORRECT_VERSION path fills the client and server versions.
     */
    LoginResult(Message message, ServerVersion clientVersion, ServerVersion serverVersion)
    {
      this.message = message;
      this.clientVersion = clientVersion;
      this.serverVersion = serverVersion;
    }

    LoginResult(Message message, String portVerifierErrorMessage)
    {
      this.message = message;
      this.portVerifierErrorMessage = portVerifierErrorMessage;
    }

    public Message getMessage()
    {
      return message;
    }

    public ServerVersion getClientVersion()
    {
      return clientVersion;
    }

    public ServerVersion getServerVersion()
    {
      return serverVersion;
    }

    public String getPortVerifierErrorMessage()
    {
      return portVerifierErrorMessage;
    }
  }

  /**
   * Tree node wrapping one server directory; the root has a null directory and the root flag set.
   */
  private class FolderImpl implements RepositoryFolder
  {
    private MTDirectory directory;
    private boolean root;

    public FolderImpl(MTDirectory dir, boolean root)
    {
      directory = dir;
      this.root = root;
    }

    @Override
    public boolean isRoot()
    {
      return root;
    }

    @Override
    public String getName()
    {
      return directory.getName();
    }

    public MTDirectory getDirectory()
    {
      return directory;
    }

    /**
     * Replacing the directory changes the hash, so calling this on an instance held as a hash map
     * key would make it unreachable there.
     */
    public void setFile(MTDirectory dir)
    {
      directory = dir;
    }

    /**
     * Hash and equality use only the wrapped directory, so separate FolderImpl instances for the
     * same directory match as map keys, and the root flag is ignored.
     */
    @Override
    public int hashCode()
    {
      int hash = 7;
      hash = 67 * hash + Objects.hashCode(this.directory);
      return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final FolderImpl other = (FolderImpl) obj;
      if (!Objects.equals(this.directory, other.directory)) {
        return false;
      }
      return true;
    }
  }

  private class LocalServerSettings
  {
    /**
     * If the system property is unset the parent is null and File resolves the child path alone.
     */
    private final File SETTINGS_FOLDER = new File(System.getProperty("2c8.appdata.roaming"), "/settings/servers");
    private final String SHOW_FOLDERS = "showFolders";

    private Properties serverSettings = new Properties();
    private File settingsFile;

    /**
     * Missing folder and file are created first so the load always has a file to read; a new file
     * loads as empty properties.
     */
    public LocalServerSettings(String uuid) throws FileNotFoundException, IOException
    {
      if (!SETTINGS_FOLDER.exists()) {
        SETTINGS_FOLDER.mkdirs();
      }

      settingsFile = new File(SETTINGS_FOLDER, uuid + ".properties");

      if (!settingsFile.exists()) {
        settingsFile.createNewFile();
      }

      try (FileInputStream in = new FileInputStream(settingsFile)) {
        serverSettings.load(in);
      }
    }

    public void save() throws FileNotFoundException, IOException
    {
      // Rewrites the whole file with every property held in memory.
      try (FileOutputStream out = new FileOutputStream(settingsFile)) {
        serverSettings.store(out, "");
      }
    }

    public boolean isShowFolders()
    {
      // Absent or unparsable values read as false, so folders start hidden for a server never seen
      // before.
      return Boolean.parseBoolean(serverSettings.getProperty(SHOW_FOLDERS, "false"));
    }

    public void setShowFolders(boolean showFolders)
    {
      serverSettings.setProperty(SHOW_FOLDERS, String.valueOf(showFolders));
    }
  }

  @Override
  public boolean isConnected()
  {
    return getConnection().isOpen();
  }

  public Server getServer()
  {
    return getConnection().getServer();
  }

  public MTServerConnection getConnection()
  {
    return connection;
  }

  /**
   * Resolves the host first; an unknown host returns FAILED_TO_CONNECT before any credentials are
   * set or progress shown.
   */
  public LoginResult login(String username, String password)
  {
    if (!isConnected()) {
      InetAddress address;

      try {
        String host = getServer().getHostname();
        address = InetAddress.getByName(host);
      }
      catch (UnknownHostException ex) {
        Logger.getLogger(ServerRepositorySourceModel.class.getName()).log(Level.SEVERE, "Failed to connect", ex);
        return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
      }

      if (address != null) {
        try {
          getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.connectToRepository"), -1);
          getConnection().setUsername(username);
          getConnection().setPassword(password);
          // Username and password must be set before open, which does the actual connection.
          getConnection().open();


          // The event is posted to the event thread because login itself may run on another
          // thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              firePropertyChange("connected", false, true);
            }
          });

          // The stored flag is applied only after a successful open, so a failed login leaves the
          // current setting alone.
          setShowFolders(serverSettings.isShowFolders());

          return new LoginResult(LoginResult.Message.LOGGED_ON);
        }
        catch (IOException ex) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
          return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
        }
        catch (VersionException ex) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
          ServerVersion clientVersion = ServerVersion.fromString(ex.getClientVersion());
          ServerVersion serverVersion = ServerVersion.fromString(ex.getServerVersion());
          return new LoginResult(LoginResult.Message.INCORRECT_VERSION, clientVersion, serverVersion);
        }
        catch (DisabledUserException ex) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
          return new LoginResult(LoginResult.Message.DISABLED_USER);
        }
        catch (MessageServiceException ex) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
          return new LoginResult(LoginResult.Message.MESSAGE_SERVICE_FAILED);
        }
        catch (ServiceConnectException ex) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
          if ("Unauthorized".equals(ex.getMessage())) {
            return new LoginResult(LoginResult.Message.FAILED_CREDENTIALS);
          }
          else {
            return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
          }
        }
        catch (Throwable th) {
          Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect", th);
          // An ExceptionInInitializerError is treated as a connection failure; every other
          // unexpected throwable becomes UNKNOWN_EXCEPTION.
          if (th instanceof ExceptionInInitializerError) {
            return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
          }
          return new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
        }
        finally {
          // Runs on every path out of the try, including all error results, so the progress bar
          // never stays up after an attempt.
          getProgress().hideProgress();
        }
      }
      else {
        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to connect, adress is null!");
        return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
      }
    }

    // An already open connection is left as is; the new credentials are ignored.
    return new LoginResult(LoginResult.Message.ALREADY_LOGGED_ON);
  }

  public void logout()
  {
    // A closed connection makes this a no-op, so no spurious "connected" event fires.
    if (isConnected()) {
      getConnection().close();
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run()
        {
          firePropertyChange("connected", true, false);
        }
      });
    }
  }

  private void loadContent(FolderImpl root, Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result)
  {
    if (isConnected()) {
      // Child folders are grouped by parent directory ID, with null meaning top level;
      // repositories below are grouped the same way.
      Map<Long, List<RepositoryFolder>> dirMap = findDirectories();
      Map<Long, List<MTServerRepositoryConnection>> repMap = new HashMap<>();

      for (MTRepository repo : ExtensionFramework.getStore().getServer().findRepositories()) {
        List<MTServerRepositoryConnection> list = repMap.get(repo.getDirectoryId());
        if (list == null) {
          list = new ArrayList<>();
          repMap.put(repo.getDirectoryId(), list);
        }

        //Create connection without opening it
        MTServerRepositoryConnection conn = connectionFactory.connectToServerRepository(repo);

        // Counts are fetched eagerly unless the quickLoadRepositories property is set to true.
        if (!ApplicationProperties.getBoolean("quickLoadRepositories", false)) {
          // Fetch the model count up front so it is available when the list is shown
          conn.getModelCount();
        }

        list.add(conn);
      }

      // The root collects the entries keyed by null, that is, items with no parent directory.
      fillMap(root, dirMap.get(null), repMap.get(null), result);

      // Every server directory gets an entry, even an empty one, so each folder in the tree has a
      // key in the result.
      for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
        long id = dir.getID();
        fillMap(new FolderImpl(dir, false), dirMap.get(id), repMap.get(id), result);
      }
    }
    else {
      fillMap(root, null, null, result);
    }
  }

  private void fillMap(FolderImpl folder, List<RepositoryFolder> dirList, List<MTServerRepositoryConnection> repList,
          Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result)
  {
    // Null lists become empty ones so every value holds two non-null lists; a folder with no
    // children maps to ([], []).
    if (dirList == null) {
      dirList = new ArrayList<>();
    }

    if (repList == null) {
      repList = new ArrayList<>();
    }

    // The raw List cast is needed because a list of server repository connections is not a list of
    // the wider connection type under generics.
    result.put(folder, new AbstractMap.SimpleEntry<>(dirList, (List) repList));
  }

  private Map<Long, List<RepositoryFolder>> findDirectories()
  {
    Map<Long, List<RepositoryFolder>> dirs = new HashMap<>();

    if (isConnected()) {
      for (MTDirectory dir : ExtensionFramework.getStore().getServer().findDirectories()) {
        // Grouped by ancestor ID; top-level directories share the null key, which HashMap allows.
        List<RepositoryFolder> list = dirs.get(dir.getAncestorDirectoryId());
        if (list == null) {
          list = new ArrayList<>();
          dirs.put(dir.getAncestorDirectoryId(), list);
        }

        list.add(new FolderImpl(dir, false));
      }
    }

    return dirs;
  }

  private String readToString(BufferedReader reader) throws IOException
  {
    try {
      StringBuilder builder = new StringBuilder();

      String line;

      while ((line = reader.readLine()) != null) {
        builder.append(line);
        builder.append(System.getProperty("line.separator"));
      }

      return builder.toString();
    }
    finally {
      reader.close();
    }
  }
}
