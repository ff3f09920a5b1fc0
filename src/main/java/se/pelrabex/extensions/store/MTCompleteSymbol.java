/*
 * Full symbol with everything stored on it. This covers titles with and without the prefix in each
 * language, attributes, categories, documents, permissions and revisions. It also covers the
 * models the symbol takes part in or breaks down into. Unlike edges, which queue their saves, save
 * is a direct call that throws MTRemoteChangeException when another user changed or locked the
 * symbol meanwhile. The owner model decides whether a vertex of this symbol is drawn as its own or
 * as a reference.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

/**
 * A symbol together with everything stored on it: attributes, categories, revisions.
 */
public interface MTCompleteSymbol extends MTSymbol {

    /**
     * @return the title without the prefix
     */
    String getRawTitle();

    /**
     * @return the title in a language, without the prefix
     */
    String getRawTitle(MTLanguage language);

    /**
     * Counterpart of getRawTitle(MTLanguage), which leaves the prefix out.
     */
    String getTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title);

    /**
     * @return the prefix shown before the title, or null
     */
    String getPrefix();

    /**
     * @return the id that ties this symbol to the model it breaks down into
     */
    String getReferenceID();

    /**
     * @return the ids of the edges this symbol is an end of
     */
    List<Long> findEdgeIDs();

    /**
     * All attribute values on this symbol; getAttribute picks the one of a single attribute type.
     */
    List<MTAttribute> getAttributes();

    /**
     * @return the value of an attribute type on this symbol
     */
    MTAttribute getAttribute(MTAttributeType type);

    void addCategory(MTCategoryHeader category);

    void removeCategory(MTCategoryHeader category);

    /**
     * Owner, group, creator and last modifier come in their light header forms.
     */
    MTUserHeader getOwner();

    MTGroupHeader getGroup();

    MTUserHeader getCreatedBy();

    MTUserHeader getLastModifiedBy();

    MTPermissions getPermissions();

    boolean canUserRead(MTUser user);

    boolean canUserWrite(MTUser user);

    MTEditState getEditState();

    boolean isRevisionLocked();

    List<MTRevisionLogEntry> getRevisionLog();

    MTRevisionOperation createRevision();

    MTRevisionOperation lockRevision();

    /**
     * The third kind of revision operation, beside creating and locking one.
     */
    MTRevisionOperation changeRevision();

    /**
     * Stores the changes made to this symbol.
     *
     * @throws MTRemoteChangeException if another user changed or locked it meanwhile
     */
    void save() throws MTRemoteChangeException;

    /**
     * @return true if the title is written in the current language
     */
    boolean isTranslated();

    /**
     * The language-specific form of isTranslated, which setTranslated sets.
     */
    boolean isTranslated(MTLanguage language);

    /**
     * @return the models that have a vertex of this symbol
     */
    List<MTModelHeader> findParticipatesInModels();

    /**
     * @return the UUIDs of the models this symbol is broken down into
     */
    Collection<String> getBreakdownUUIDs();

    /**
     * @return the documents linked to this symbol
     */
    List<MTDocumentHeader> getDocuments();

    /**
     * Links a document to this symbol.
     */
    void addDocument(MTDocumentHeader document);

    /**
     * Takes the link of a document to this symbol away; the document stays.
     */
    void removeDocument(MTDocumentHeader document);

    /**
     * @return the ids of the plug-ins that link documents of their own to this symbol
     */
    Collection<String> getExtensionDocumentProviders();

    /**
     * @return the documents that a plug-in links to this symbol
     */
    List<MTDocumentHeader> getExtensionDocuments(String providerID);

    /**
     * @param translated true if the title is written in that language
     */
    void setTranslated(MTLanguage language, boolean translated);

    /**
     * @return the model that owns this symbol: its vertices there are drawn as the symbol's own,
     *         those in other models as references; null if no model owns it
     */
    MTModelHeader getOwnerModel();

    /**
     * Sets the model that getOwnerModel returns, so the symbol's vertices there are drawn as its
     * own.
     */
    void setOwnerModel(MTModelHeader model);
}
