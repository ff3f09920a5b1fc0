/*
 * Holds the store's connection state: the open connection, the active repository connection, a
 * logged-on server connection, and the repository, workspace, user and language read from them.
 * The data objects reach this state through package-level accessors. A repository connection is
 * made current with activate and then calls fireOpened. On closing it calls fireClosing and then
 * deactivate, which clears the state and falls back to the server connection. Changes made by the
 * data objects go out to the listener lists through the package-level event methods. Background
 * work runs one item at a time on a single daemon thread, and flush and deactivate wait for it.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.function.Supplier;
import galvovan.ApplicationProfileDudemeister;
import galvovan.url.CustomURLStreamHandlerFactory;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTCategoryListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTStatusListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelType;

/**
 * The store service on local repositories and on those of a repository server: the repository of
 * the open connection is the current one, with its workspace, the local user (or the server's user
 * logged on) and the current language; the model, symbol and document stores read and change it,
 * and the listeners are told of what changes.
 */
public class DerbyStore implements MTStore {

    /**
     * Gives the services (model extensions, drawable factories, edge routers) the store looks
     * types and shapes up in.
     */
    public interface ServiceSource {
        <T> List<T> getServices(Class<T> serviceClass);
    }

    /**
     * Default source that returns an empty list for every service class, so lookups still work
     * before setServiceSource is called.
     */
    private ServiceSource services = new ServiceSource() {
        @Override
        public <T> List<T> getServices(Class<T> serviceClass) {
            return Collections.<T>emptyList();
        }
    };
    /**
     * One lookup object shared for the store's whole life; types() refreshes its model extensions
     * each time it is called.
     */
    private final TypeLookup types = new TypeLookup() ;
    /**
     * The default local user name is the profile's default user name, or the user.name system
     * property when that is null or empty. The supplier is called at each activate, not when the
     * store is built.
     */
    private Supplier<String> userName = () -> {
        String name = ApplicationProfileDudemeister.instance().getLocalRepositoryDefaultUserUsername();
        return name == null || name.isEmpty() ? System.getProperty("user.name") : name;
    };
    private File colorProfilesDirectory;
    private ListStore listStore;

    /**
     * connection is the open server or repository connection, repositoryConnection is set from
     * activate to deactivate, and server is set from serverOpened to serverClosed. They are
     * volatile because readers outside the lock copy them into locals first.
     */
    private volatile MTConnection connection;
    private volatile StoreConnection repositoryConnection;
    private volatile ServerConnection server;
    private volatile RepositoryImpl repository;
    /**
     * These are written under the lock in activate and deactivate, but reloadWorkspace,
     * setCurrentLanguage and languagesChanged also replace them without it.
     */
    private WorkspaceImpl workspace;
    private UserImpl user;
    private LanguageImpl language;
    /**
     * This is an empty list, not null, when no repository is active.
     */
    private List<MTLanguage> languages = Collections.emptyList();

    /**
     * Copy-on-write lists let listeners be added or removed while an event loop runs over them;
     * each loop sees a snapshot taken when it starts.
     */
    private final List<MTRepositoryStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final List<MTListListener> listListeners = new CopyOnWriteArrayList<>();
    private final List<MTCategoryListener> categoryListeners = new CopyOnWriteArrayList<>();
    private final List<MTStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<MTDocumentTypeListener> documentTypeListeners = new CopyOnWriteArrayList<>();
    private final List<MTAttributeTypeListener> attributeTypeListeners = new CopyOnWriteArrayList<>();
    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<MTSymbolStoreListener> symbolListeners = new CopyOnWriteArrayList<>();

    /**
     * A single worker thread runs queued work strictly in submission order; because it is a daemon
     * thread it does not keep the JVM alive.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Store queue");
        t.setDaemon(true);
        return t;
    });

    private final MTModelStore modelStore = new ModelStore();
    private final MTSymbolStore symbolStore = new SymbolStore();
    private final MTDocumentStore documentStore = ids -> documents(ids);

    /**
     * Creates the store and has it serve the {@code mt:image/UUID} URLs of the current
     * repository's images.
     */
    public DerbyStore() {
        // The opener copies the volatile repository field into a local on each request, so a
        // concurrent deactivate cannot null it between the check and the call.
        CustomURLStreamHandlerFactory.setStoreResourceOpener(url -> {
            RepositoryImpl repo = repository;
            if (repo == null) {
                throw new java.io.IOException("No repository is open: " + url);
            }
            return repo.openResource(url.toString());
        });
    }

    /**
     * @param source where the store finds model extensions, drawable factories, edge routers and
     *               data providers (in the program: the services of the extension framework);
     *               without it the store finds none
     */
    public void setServiceSource(ServiceSource source) {
        this.services = source;
    }

    /**
     * @param userName gives the user name of the local user that repositories are opened as;
     *                 without it the profile's default user name
     */
    public void setLocalUserName(Supplier<String> userName) {
        this.userName = userName;
    }

    /**
     * @param directory the folder of the colour profiles ({@code .clr} files); without it the
     *                  {@code color profiles} folder of the settings folder
     */
    public void setColorProfilesDirectory(File directory) {
        this.colorProfilesDirectory = directory;
    }

    /**
     * @param listStore keeps and runs the lists of the repositories
     */
    public void setListStore(ListStore listStore) {
        this.listStore = listStore;
    }

    ListStore listStore() {
        return listStore;
    }

    List<MTListListener> listListeners() {
        return listListeners;
    }

    File colorProfilesDirectory() {
        // Without a set folder, this uses a "color profiles" folder under the directory named by
        // the 2c8.appdata.settings system property. If that property is unset, File treats the
        // null parent as absent and resolves the name against the working directory.
        return colorProfilesDirectory != null ? colorProfilesDirectory
                : new File(System.getProperty("2c8.appdata.settings"), "color profiles");
    }

    <T> List<T> services(Class<T> serviceClass) {
        // A source that returns null is treated as having no services of that class.
        List<T> list = services.getServices(serviceClass);
        return list == null ? Collections.<T>emptyList() : list;
    }

    TypeLookup types() {
        // The model extensions are asked for again on every call, so the lookup follows the
        // current service source.
        types.setModelExtensions(services(se.pelrabex.extensions.type.ModelExtension.class));
        return types;
    }

    Db db() {
        // The volatile field is read once so it cannot change between the null check and db(). The
        // method throws instead of returning null, so callers need no check of their own.
        StoreConnection conn = repositoryConnection;
        Db db = conn == null ? null : conn.db();
        if (db == null) {
            throw new MTAccessException("No repository is open");
        }
        return db;
    }

    StoreConnection localConnection() {
        return repositoryConnection;
    }

    /**
     * @return the server connection logged on, or null
     */
    ServerConnection server() {
        return server;
    }

    /**
     * Makes a server connection that logged on the store's connection, with its user the current
     * one until a repository of the server is open.
     */
    synchronized void serverOpened(ServerConnection conn) {
        // The server connection also becomes the store's connection, so getConnection and
        // isConnected report it until activate replaces it with a repository connection.
        connection = conn;
        server = conn;
    }

    /**
     * Forgets a server connection that logs off.
     */
    synchronized void serverClosed(ServerConnection conn) {
        // Only the matching server is forgotten. connection is cleared only when it is still that
        // server, so an active repository connection stays in place.
        if (server == conn) {
            server = null;
            if (connection == conn) {
                connection = null;
            }
        }
    }

    RepositoryImpl repo() {
        return repository;
    }

    WorkspaceImpl ws() {
        return workspace;
    }

    UserImpl user() {
        return user;
    }

    LanguageImpl lang() {
        return language;
    }

    /**
     * Makes an opened repository connection the current one: reads its repository, workspace,
     * languages and the local user, or on a server the repository's record of the user logged on;
     * a locked workspace's from the schema of that snapshot. The connection then calls
     * {@link #fireOpened}.
     */
    synchronized void activate(StoreConnection conn, long workspaceID) {
        // Both connection fields point at the repository connection from here until deactivate.
        connection = conn;
        repositoryConnection = conn;
        repository = new RepositoryImpl(this);
        // A workspaceID of zero or less, or one for which workspace(...) gives null, falls back to
        // the lowest workspace ID. For example, asking for 7 when only 1 and 3 exist opens 1.
        workspace = workspaceID > 0 ? repository.workspace(workspaceID) : null;
        if (workspace == null) {
            workspace = repository.workspace(db().number("SELECT MIN(ID) FROM MT_WORKSPACE"));
        }
        // A locked workspace is read from its snapshot schema, so the session's default schema is
        // switched before the user and languages are read.
        if (workspace.isLocked()) {
            db().update("SET SCHEMA ?", RepositoryImpl.snapshotSchema(workspace.getID()));
        }
        // On a server, the user is the repository's record for the server user's name; locally,
        // the name comes from the userName supplier at this moment.
        user = UserImpl.local(this, server == null ? userName.get() : server.getUser().getUserName());
        languages = repository.languages();
        // The current language is the first one marked default, else the first in the list, else
        // null when there are none. For example, [en, sv (default)] gives sv.
        language = (LanguageImpl) languages.stream().filter(MTLanguage::isDefaultLanguage).findFirst()
                .orElse(languages.isEmpty() ? null : languages.get(0));
    }

    /**
     * Tells the state listeners that a connection's repository was opened, if it is still the
     * current one; called with no lock held.
     */
    void fireOpened(StoreConnection conn) {
        // The fields are copied into locals before the check because this runs without the lock; a
        // connection that is no longer current fires nothing.
        RepositoryImpl repo = repository;
        WorkspaceImpl ws = workspace;
        if (repositoryConnection == conn && repo != null) {
            for (MTRepositoryStateListener l : stateListeners) {
                l.repositoryOpened(repo, ws);
            }
        }
    }

    /**
     * Runs the queued work and tells the state listeners that a connection's repository is
     * closing, if it is the current one; called with no lock held, while it is still readable.
     */
    void fireClosing(StoreConnection conn) {
        RepositoryImpl repo = repository;
        WorkspaceImpl ws = workspace;
        if (repositoryConnection == conn && repo != null) {
            // The background work finishes before the listeners hear of the close, so they see its
            // results while the repository can still be read.
            flush();
            for (MTRepositoryStateListener l : stateListeners) {
                l.repositoryClosing(repo, ws);
            }
        }
    }

    /**
     * Work queued to run in the background, in the order it was queued.
     */
    interface QueuedWork {
        void run() throws MTRemoteChangeException;
    }

    /**
     * Runs work in the background after the work queued before it; a failed remote change goes
     * to the handler.
     */
    void queue(QueuedWork work, MTRemoteChangeHandler handler) {
        // Each task catches its own exceptions, so one failure does not stop later tasks. A
        // remote-change failure goes to the handler and is dropped when the handler is null; any
        // other runtime failure is logged at SEVERE.
        queue.execute(() -> {
            try {
                work.run();
            } catch (MTRemoteChangeException ex) {
                if (handler != null) {
                    handler.remoteChangeException(ex);
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(DerbyStore.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
    }

    /**
     * Waits until the work queued so far has run.
     */
    void flush() {
        try {
            // An empty task is submitted and awaited; because the queue runs in order, its
            // completion means all earlier work has run. If the wait is interrupted, the thread's
            // interrupt flag is set again and the method returns without waiting longer.
            queue.submit(() -> {
            }).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            Logger.getLogger(DerbyStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs the work queued since {@link #fireClosing} and forgets the current repository; on a
     * server the store goes back to the server connection.
     */
    synchronized void deactivate(StoreConnection conn) {
        // If a connection closes after another one became current, the current state is left
        // alone.
        if (repositoryConnection != conn) {
            return;
        }
        flush();
        // The connection falls back to the logged-on server, or to null when working locally, so
        // getConnection and isConnected report the server session again.
        connection = server;
        repositoryConnection = null;
        repository = null;
        workspace = null;
        user = null;
        language = null;
        // The languages are reset to an empty list rather than null, so getCurrentLanguages can
        // still copy them.
        languages = Collections.emptyList();
    }

    /**
     * Rereads the current workspace and tells the state listeners it was opened again.
     */
    void reloadWorkspace() {
        // This needs an active repository and workspace; the reread object replaces the field and
        // is what workspaceOpened receives.
        workspace = repository.workspace(workspace.getID());
        for (MTRepositoryStateListener l : stateListeners) {
            l.workspaceOpened(workspace);
        }
    }

    @Override
    public MTConnection getConnection() {
        return connection;
    }

    @Override
    public void setDataSourceConnection(MTConnection newConnection) {
        // The old connection is closed only when a different one replaces it; passing the same
        // connection again neither closes nor reopens it.
        MTConnection old = connection;
        if (old != null && old != newConnection) {
            old.close();
            connection = null;
        }
        if (newConnection != null && !newConnection.isOpen()) {
            try {
                // Any failure to open is wrapped in MTAccessException. connection is then null if
                // an old connection was just closed, and unchanged otherwise.
                newConnection.open();
            } catch (Exception ex) {
                throw new MTAccessException(ex);
            }
        }
        connection = newConnection;
    }

    @Override
    public MTRepositoryConnection getRepositoryConnection() {
        return repositoryConnection;
    }

    @Override
    public boolean isConnected() {
        return connection != null && connection.isOpen();
    }

    @Override
    public boolean isLocal() {
        // This is true only for a LocalRepositoryConnection; a server connection or null gives
        // false.
        return connection instanceof LocalRepositoryConnection;
    }

    @Override
    public boolean isRemote() {
        return server != null;
    }

    @Override
    public MTServer getServer() {
        ServerConnection sc = server;
        // Without a server, each call returns a new LocalServer that wraps this store.
        return sc == null ? new LocalServer(this) : sc.getMTServer();
    }

    /**
     * @return the service of the server logged on, or null when there is none or no server
     */
    @Override
    public <T> T service(Class<T> serviceClass) {
        ServerConnection sc = server;
        return sc == null ? null : sc.service(serviceClass);
    }

    @Override
    public MTRepository getCurrentRepository() {
        return repository;
    }

    @Override
    public MTWorkspace getCurrentWorkspace() {
        return workspace;
    }

    @Override
    public MTUser getCurrentUser() {
        ServerConnection sc = server;
        // The logged-on server's user takes precedence over the repository's user record.
        return sc == null ? user : sc.getUser();
    }

    @Override
    public MTLanguage getCurrentLanguage() {
        return language;
    }

    @Override
    public void setCurrentLanguage(MTLanguage newLanguage) {
        // Listeners get the old and new values even when the two are the same. The cast accepts
        // only a LanguageImpl or null.
        MTLanguage old = language;
        language = (LanguageImpl) newLanguage;
        for (MTLanguageListener l : languageListeners) {
            l.languageChanged(old, newLanguage);
        }
    }

    @Override
    public List<MTLanguage> getCurrentLanguages() {
        // A copy is returned, so callers cannot change the store's list.
        return new ArrayList<>(languages);
    }

    @Override
    public void updateColorScheme() {
        if (repository != null) {
            // This does nothing when no repository is open.
            repository.reloadColorScheme();
        }
    }

    @Override
    public MTModelStore getModelStore() {
        return modelStore;
    }

    @Override
    public MTSymbolStore getSymbolStore() {
        return symbolStore;
    }

    @Override
    public MTDocumentStore getDocumentStore() {
        return documentStore;
    }

    @Override
    public List<Object> runUnsafeSQL(String sql) {
        // The SQL runs on the active repository's Db, so it throws MTAccessException when no
        // repository is open.
        return db().runUnsafe(sql);
    }

    private List<MTDocumentHeader> documents(List<Long> ids) {
        return new ArrayList<>(DocumentImpl.load(this, ids));
    }

    // Events, fired by the data objects.

    /**
     * Rereads the languages after one was added (kind 1), edited (0) or removed (-1) and tells
     * the listeners; when the current language was removed the default one becomes current.
     */
    void languagesChanged(LanguageImpl changed, int kind) {
        // The list is reread first, and the current language is then matched by ID against the
        // fresh objects. For example, editing the current language swaps in its reloaded object.
        languages = repository.languages();
        LanguageImpl current = null;
        LanguageImpl dflt = null;
        for (MTLanguage l : languages) {
            if (language != null && l.getID() == language.getID()) {
                current = (LanguageImpl) l;
            }
            if (l.isDefaultLanguage()) {
                dflt = (LanguageImpl) l;
            }
        }
        // Listeners hear of the add, edit or removal before the current language is updated below.
        for (MTLanguageListener l : languageListeners) {
            if (kind > 0) {
                l.languageAdded(changed);
            } else if (kind < 0) {
                l.languageRemoved(changed);
            } else {
                l.languageEdited(changed);
            }
        }
        // A surviving current language is replaced without an event. Otherwise setCurrentLanguage
        // fires languageChanged with the default language, or with null when no language is marked
        // default.
        if (current != null) {
            language = current;
        } else {
            setCurrentLanguage(dflt);
        }
    }

    void modelAdded(MTModel model) {
        // The modelCount property is recomputed from the repository and the connection is touched
        // before the listeners are told.
        repositoryConnection.setIntegerProperty("modelCount", (int) repository.findModelCount());
        repositoryConnection.touch();
        for (MTModelStoreListener l : modelListeners) {
            l.modelAdded(model, workspace, repository);
        }
    }

    void modelChanged(MTModel model) {
        for (MTModelStoreListener l : modelListeners) {
            l.modelChanged(model, workspace, repository);
        }
    }

    void modelRemoved(String uuid, ModelType type) {
        // Removal recounts the models the same way as an addition, so the property follows the
        // current count.
        repositoryConnection.setIntegerProperty("modelCount", (int) repository.findModelCount());
        repositoryConnection.touch();
        for (MTModelStoreListener l : modelListeners) {
            l.modelRemoved(uuid, type, workspace, repository);
        }
    }

    void modelRevision(MTModel model, RevisionOperationImpl.Kind kind) {
        for (MTModelStoreListener l : modelListeners) {
            // LOCKED and CREATED have their own callbacks; every other kind is reported as
            // revisionChanged.
            switch (kind) {
                case LOCKED:
                    l.revisionLocked(model, workspace, repository);
                    break;
                case CREATED:
                    l.revisionCreated(model, workspace, repository);
                    break;
                default:
                    l.revisionChanged(model, workspace, repository);
            }
        }
    }

    void symbolAdded(MTSymbol symbol) {
        for (MTSymbolStoreListener l : symbolListeners) {
            l.symbolAdded(symbol, workspace, repository);
        }
    }

    /**
     * Tells the listeners that a symbol itself was changed and saved (event type 1).
     */
    void symbolChanged(MTSymbol symbol) {
        // Unlike symbolAdded and symbolRemoved, this touches the connection before the listeners
        // are told.
        repositoryConnection.touch();
        SymbolChangeEvent event = new SymbolChangeEvent(1);
        for (MTSymbolStoreListener l : symbolListeners) {
            l.symbolChanged(symbol, event);
        }
    }

    void symbolRemoved(MTSymbol symbol) {
        for (MTSymbolStoreListener l : symbolListeners) {
            l.symbolRemoved(symbol, workspace, repository);
        }
    }

    void symbolRevision(MTSymbol symbol, RevisionOperationImpl.Kind kind) {
        for (MTSymbolStoreListener l : symbolListeners) {
            switch (kind) {
                case LOCKED:
                    l.revisionLocked(symbol, workspace, repository);
                    break;
                case CREATED:
                    // Created symbol revisions are reported with an empty model list.
                    l.revisionCreated(symbol, Collections.<MTModel>emptyList(), workspace, repository);
                    break;
                default:
                    l.revisionChanged(symbol, workspace, repository);
            }
        }
    }

    void documentTypeChanged(MTDocumentType type, boolean added) {
        for (MTDocumentTypeListener l : documentTypeListeners) {
            // When added is false, the type was removed.
            if (added) {
                l.documentTypeAdded(type, repository);
            } else {
                l.documentTypeRemoved(type, repository);
            }
        }
    }

    @Override
    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }

    @Override
    public void addListListener(MTListListener listener) {
        listListeners.add(listener);
    }

    @Override
    public void removeListListener(MTListListener listener) {
        listListeners.remove(listener);
    }

    @Override
    public void addMTCategoryListener(MTCategoryListener listener) {
        categoryListeners.add(listener);
    }

    @Override
    public void removeMTCategoryListener(MTCategoryListener listener) {
        categoryListeners.remove(listener);
    }

    @Override
    public void addMTStatusListener(MTStatusListener listener) {
        statusListeners.add(listener);
    }

    @Override
    public void removeMTStatusListener(MTStatusListener listener) {
        statusListeners.remove(listener);
    }

    void attributeTypeChanged(MTAttributeType type) {
        for (MTAttributeTypeListener l : attributeTypeListeners) {
            l.attributeTypeChanged(type);
        }
    }

    @Override
    public void addMTDocumentTypeListener(MTDocumentTypeListener listener) {
        documentTypeListeners.add(listener);
    }

    @Override
    public void removeMTDocumentTypeListener(MTDocumentTypeListener listener) {
        documentTypeListeners.remove(listener);
    }

    @Override
    public void addMTAttributeTypeListener(MTAttributeTypeListener listener) {
        attributeTypeListeners.add(listener);
    }

    @Override
    public void removeMTAttributeTypeListener(MTAttributeTypeListener listener) {
        attributeTypeListeners.remove(listener);
    }

    /**
     * The models of the current workspace.
     */
    private class ModelStore implements MTModelStore {

        @Override
        public MTModel findModel(long id) {
            // The outer store is passed on, so the objects read through its current Db.
            return ModelImpl.byId(DerbyStore.this, id);
        }

        @Override
        public List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
            return new ArrayList<>(EdgeImpl.headers(DerbyStore.this, ids));
        }

        @Override
        public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
            breakdown(symbol.getUUID(), model, true);
        }

        @Override
        public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
            breakdown(((EdgeImpl) edge).getUUID(), model, true);
        }

        @Override
        public void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
            breakdown(symbol.getUUID(), model, false);
        }

        @Override
        public void removeBreakdown(MTModelHeader model, MTEdgeHeader edge) {
            breakdown(((EdgeImpl) edge).getUUID(), model, false);
        }

        private void breakdown(String objectUUID, MTModelHeader model, boolean add) {
            // Deleting before inserting means creating a breakdown twice still leaves one row,
            // while removing deletes without inserting.
            db().update("DELETE FROM MT_BREAKDOWN WHERE OBJECT_UUID = ? AND MODEL_ID = ?", objectUUID, model.getID());
            if (add) {
                db().update("INSERT INTO MT_BREAKDOWN (OBJECT_UUID, MODEL_ID) VALUES (?,?)", objectUUID, model.getID());
            }
        }

        @Override
        public void addMTModelStoreListener(MTModelStoreListener listener) {
            modelListeners.add(listener);
        }

        @Override
        public void removeMTModelStoreListener(MTModelStoreListener listener) {
            modelListeners.remove(listener);
        }
    }

    /**
     * The symbols of the current workspace.
     */
    private class SymbolStore implements MTSymbolStore {

        @Override
        public MTSymbol findSymbol(long id) {
            return SymbolImpl.byId(DerbyStore.this, id);
        }

        @Override
        public List<MTSymbol> findSymbols(List<Long> ids) {
            // findSymbols and findSymbolHeaders use the same byIds lookup and copy the result into
            // a new list of the interface type.
            return new ArrayList<>(SymbolImpl.byIds(DerbyStore.this, ids));
        }

        @Override
        public List<MTSymbolHeader> findSymbolHeaders(List<Long> ids) {
            return new ArrayList<>(SymbolImpl.byIds(DerbyStore.this, ids));
        }

        @Override
        public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
            symbolListeners.add(listener);
        }

        @Override
        public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
            symbolListeners.remove(listener);
        }
    }
}
