/*
 * Looks up symbols of the current workspace by id, either one, many or as headers, and lets
 * listeners register for symbol changes.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

/**
 * The symbols of the current workspace: looks them up by id and tells its listeners when symbols
 * change.
 */
public interface MTSymbolStore {

    /**
     * @return the symbol with that id, or null
     */
    MTSymbol findSymbol(long id);

    /**
     * @return the symbols with those ids
     */
    List<MTSymbol> findSymbols(List<Long> ids);

    /**
     * @return the headers of the symbols with those ids, in the order of the ids
     */
    List<MTSymbolHeader> findSymbolHeaders(List<Long> ids);

    /**
     * A listener added here stays registered until the matching remove method is called.
     */
    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);
}
