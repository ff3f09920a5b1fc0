/*
 * The stored form of a symbol, between its header and the complete symbol from load(). It offers
 * revision history and revert, categories, status, the models the symbol breaks down into, and
 * removal.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A symbol of the repository with its stored properties.
 */
public interface MTSymbol extends MTSymbolHeader, MTDataObject {

    int getRevision();

    List<MTRevisionInfo> findRevisions();

    /**
     * Only prepares the operation; nothing changes until performOperation is called on it.
     */
    MTRevisionOperation revertToRevision(MTRevisionInfo revision);

    List<MTCategoryHeader> getCategories();

    /**
     * @return the status of this symbol, or null
     */
    MTStatusHeader getStatus();

    void setStatus(MTStatusHeader status);

    /**
     * @return the models this symbol is broken down into
     */
    List<MTModelHeader> findBreakdownHeaders();

    /**
     * @return this symbol with everything stored on it
     */
    MTCompleteSymbol load();
    /**
     * Removes this symbol from the repository with everything stored on it, its vertices
     * and their edges included; the symbol store listeners are told.
     */
    void remove();
}
