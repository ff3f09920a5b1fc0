/*
 * The full form of a repository, from which its content and shared settings are reached. Most find
 * methods return lists of light headers or MTIterators over full objects. Some create methods
 * store at once (groups, roles, categories, statuses, document types, attribute types). Others
 * return an object that needs its own save (documents, lists, layer types, variables). Server
 * users and groups are attached to or detached from the repository. Snapshots are read-only copies
 * of the current workspace.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A repository: the store of models, symbols and documents and of the settings they share
 * (languages, attribute types, categories, statuses, lists, colour scheme, plug-in data).
 */
public interface MTRepository extends MTRepositoryHeader {

    /**
     * @return the id of the server folder the repository is in, or null at the top
     */
    Long getDirectoryId();

    /**
     * Stores the repository's own properties; objects made by the create methods are stored
     * through their own save where their docs say so.
     */
    void save();

    /**
     * @return the configuration the repository was created with, as the XML (.mtc) of a
     *         "repository-profile" element, or null if none was stored
     */
    String getConfiguration();

    /**
     * Creates a snapshot of the current workspace: a locked workspace holding a copy of its
     * content as it is now, which the repository can be opened in, read-only.
     *
     * @param title the snapshot's name
     * @return the new snapshot
     */
    MTWorkspaceHeader createSnapshot(String title);

    /**
     * Takes any workspace header, including one returned by createSnapshot.
     */
    void renameWorkspace(MTWorkspaceHeader workspace, String title);

    /**
     * Removes a snapshot with its content.
     */
    void removeSnapshot(MTWorkspaceHeader snapshot);

    /**
     * The light forms of the repository's users; findUsers gives the full MTUser objects.
     */
    List<MTUserHeader> findUserHeaders();

    /**
     * @return the server users that are users of this repository
     */
    List<MTUser> findUsers();

    /**
     * Makes a server user a user of this repository; a user it has already is kept once.
     */
    void addUser(MTUser user);

    /**
     * Takes a user out of this repository, and out of its groups and roles.
     */
    void removeUser(MTUser user);

    /**
     * @return the groups of users of this repository
     */
    List<MTGroup> findGroups();

    /**
     * Creates and stores a group of users in this repository.
     *
     * @param title the group's name
     * @return the new group
     */
    MTGroup createGroup(String title);

    /**
     * @return the roles of this repository
     */
    List<MTRole> findRoles();

    /**
     * Creates and stores a role, with no privilege, in this repository.
     *
     * @param title the role's name
     * @return the new role
     */
    MTRole createRole(String title);

    long findModelCount();

    long findSymbolCount();

    /**
     * @return the ids of all documents, in the order of their titles in the current language
     */
    List<Long> findDocumentIDs();

    /**
     * Iterates over full documents and reports the total through getSize. Of the overloads below,
     * the text search returns ids, and the list-of-ids form turns ids into headers.
     */
    MTIterator<MTDocument> findDocuments();

    /**
     * @return the ids of the documents whose title in a language holds a text
     */
    List<Long> findDocuments(String titlePattern, MTLanguage language);

    /**
     * @return the headers of the documents with those ids
     */
    List<MTDocumentHeader> findDocuments(List<Long> ids);

    /**
     * @param uuid the UUID of the new document
     * @param contentSource where its content is kept (see {@link MTDocument#getContentSource()})
     * @return the new document, not yet stored (see {@link MTDocument#save()})
     */
    MTDocument createDocument(String uuid, String contentSource);

    /**
     * Removes a document with its types, texts and links to objects.
     */
    void removeDocument(MTDocumentHeader document);

    /**
     * Returns a new language to fill in; its save, or save with a source language and a progress
     * callback, stores it.
     */
    MTLanguage createLanguage();

    /**
     * All attribute types of the repository. The SymbolType overload narrows them to those a
     * symbol type shows, and findAttributeTypeHeaders gives the light forms.
     */
    List<MTAttributeType> findAttributeTypes();

    /**
     * @return the attribute types that symbols of a type show
     */
    List<MTAttributeType> findAttributeTypes(SymbolType type);

    List<MTAttributeTypeHeader> findAttributeTypeHeaders();

    /**
     * These headers are what MTModel.getCategories returns and MTModel.setStatus takes.
     */
    List<MTCategoryHeader> findCategoryHeaders();

    List<MTStatusHeader> findStatusHeaders();

    /**
     * Unlike categories and statuses, document type headers come as an iterator; findDocumentTypes
     * gives the full types.
     */
    MTIterator<MTDocumentTypeHeader> findDocumentTypeHeaders();

    /**
     * Creates and stores a category (the import of an export file creates those the repository
     * lacks).
     */
    MTCategory createCategory(String uuid, String title);

    /**
     * Creates and stores a status.
     */
    MTStatus createStatus(String uuid, String title);

    /**
     * Creates and stores a document type.
     */
    MTDocumentType createDocumentType(String uuid, String title);

    /**
     * Creates and stores an attribute type, shown on no model and no symbol type.
     *
     * @param dataType   the id of the data type its values have, such as {@code se.pelrabex.text}
     * @param refinement the data type's refinement, or null
     * @param iconURL    the address of its icon, or null
     */
    MTAttributeType createAttributeType(String uuid, String title, String dataType, String refinement,
            String iconURL);

    /**
     * @param isStatic true for a list shown in the list sidebar, false for a relation list
     * @param uuid the UUID of the new list
     * @return the new list, not yet stored
     */
    MTList createList(boolean isStatic, String uuid);

    /**
     * @param modelType the model type the layer belongs to
     * @param uuid      the UUID of the new layer type
     * @return the new layer type, not yet stored (see {@link MTLayerType#save()})
     */
    MTLayerType createLayerType(ModelType modelType, String uuid);

    List<MTList> findLists();

    List<MTList> findStaticLists();

    List<MTList> findRelativeLists();

    /**
     * @param actionObject the kind of object a list starts from, such as a symbol type
     * @return the relation lists that start from that kind of object
     */
    List<MTList> findListsFor(String actionObject);

    /**
     * @return the colour scheme the repository is set to
     */
    MTColorSchemeHeader findColorScheme();

    /**
     * @return the colour scheme models of the repository are drawn with
     */
    MTColorScheme getCurrentColorScheme();

    /**
     * Takes a header like the one findColorScheme returns; getCurrentColorScheme gives the full
     * scheme used for drawing.
     */
    void setColorScheme(MTColorSchemeHeader colorScheme);

    /**
     * Returns an image to name, fill and store with its own save.
     */
    MTImage createImage(String uuid);

    /**
     * @param uuid the UUID of the new timestamp
     * @param type what the timestamp marks, such as {@code "mt-exp-imp"} for an import
     */
    MTTimestamp createTimestamp(String uuid, String type);

    /**
     * Returns variables of one kind, given as the same type string createVariable takes, such as
     * mtDocumentRoot.
     */
    List<MTVariable> findVariables(String type);

    /**
     * Creates a variable of this repository; it is stored when it is saved.
     * @param type the kind of variable, such as {@code "mtDocumentRoot"} for a document root
     * @param key the key the variable is written with in a text, as {@code ${key}}
     * @return the new variable
     */
    MTVariable createVariable(String type, String key);

    MTVariableSubstitution createVariableSubstitution();

    /**
     * @return the data that a plug-in stored under a key
     */
    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key);

    /**
     * Creates data under a provider and a key; findPluginData returns a collection for that same
     * pair, so more than one entry can come back.
     */
    MTPluginData createPluginData(MTDataProvider provider, String key);

    /**
     * The full document types, the counterpart of findDocumentTypeHeaders.
     */
    MTIterator<MTDocumentType> findDocumentTypes();
}
