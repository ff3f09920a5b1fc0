/*
 * The store holds the connection, either local or remote, and through it the current repository,
 * workspace, user and language. Callers reach stored objects through the model, symbol and
 * document stores. They register listeners to hear when the repository, the language or the shared
 * settings change, and each add method has a remove partner. setDataSourceConnection switches the
 * connection or, given null, closes it. With no open connection getRepositoryConnection returns
 * null, and when working locally getServer returns null, so callers must check both.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTCategoryListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTStatusListener;

/**
 * The store service: the current repository and workspace, the current user and language, and
 * access to the stored objects. It tells its listeners when the repository, the language or the
 * shared settings (lists, categories, statuses, document types, attribute types) change.
 */
public interface MTStore {

    /**
     * @return the connection the store works on (a local repository or a server), or null
     */
    MTConnection getConnection();

    /**
     * Makes the store work on a connection, or on none.
     *
     * @param connection a local repository or a server connection, null to close the current one
     */
    void setDataSourceConnection(MTConnection connection);

    /**
     * @return the connection to the current repository, or null when none is open
     */
    MTRepositoryConnection getRepositoryConnection();

    /**
     * @return true if a connection is open
     */
    boolean isConnected();

    /**
     * @return true if the store works on a local repository
     */
    boolean isLocal();

    /**
     * @return true if the store works on a server
     */
    boolean isRemote();

    /**
     * @return the server the store is connected to, or null when it works locally
     */
    MTServer getServer();

    /**
     * Looks up a service of the server the store is connected to.
     *
     * @param serviceClass the interface of the service
     * @return the service
     */
    <T> T service(Class<T> serviceClass);

    MTRepository getCurrentRepository();

    /**
     * The workspace whose symbols the symbol store looks up.
     */
    MTWorkspace getCurrentWorkspace();

    MTUser getCurrentUser();

    /**
     * @return the language the texts of the stored objects are read and written in
     */
    MTLanguage getCurrentLanguage();

    /**
     * Changes the language that the texts of stored objects are read and written in, and language
     * listeners are told of the change.
     */
    void setCurrentLanguage(MTLanguage language);

    /**
     * @return the languages of the current repository
     */
    List<MTLanguage> getCurrentLanguages();

    /**
     * Rereads the colour scheme of the current repository, after it was set to another one.
     */
    void updateColorScheme();

    /**
     * The sub-stores through which models, symbols and documents are looked up.
     */
    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    MTDocumentStore getDocumentStore();

    /**
     * Runs one SQL statement on the database of the current repository, as typed by a user.
     *
     * @param sql the statement
     * @return one of three shapes: a list holding one String, the error message; a list holding one
     * Integer, the number of rows a change affected; or for a query, a list of lists, the first
     * holding the column names and each further one the values of one row
     */
    List<Object> runUnsafeSQL(String sql);

    /**
     * Each pair works the same way: add registers a listener and remove takes it off. A listener
     * that is never removed keeps being told of changes.
     */
    void addRepositoryStateListener(MTRepositoryStateListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener listener);

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

    void addListListener(MTListListener listener);

    void removeListListener(MTListListener listener);

    /**
     * The category, status, document type and attribute type listener methods carry the MT prefix
     * in their names, unlike the repository state, language and list ones.
     */
    void addMTCategoryListener(MTCategoryListener listener);

    void removeMTCategoryListener(MTCategoryListener listener);

    void addMTStatusListener(MTStatusListener listener);

    void removeMTStatusListener(MTStatusListener listener);

    void addMTDocumentTypeListener(MTDocumentTypeListener listener);

    void removeMTDocumentTypeListener(MTDocumentTypeListener listener);

    void addMTAttributeTypeListener(MTAttributeTypeListener listener);

    void removeMTAttributeTypeListener(MTAttributeTypeListener listener);
}
