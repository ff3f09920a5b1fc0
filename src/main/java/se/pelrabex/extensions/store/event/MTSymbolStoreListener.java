package se.pelrabex.extensions.store.event;

import java.util.Collection;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Listens for the symbols of a workspace being added, changed and removed, and for their
 * revisions being locked, created and changed.
 */
public interface MTSymbolStoreListener {

    /**
     * A symbol was added.
     *
     * @param symbol    the new symbol
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo);

    /**
     * A symbol was changed.
     *
     * @param symbol the changed symbol
     * @param event  what changed
     */
    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    /**
     * A symbol was removed.
     *
     * @param symbol    the removed symbol
     * @param workspace the workspace that held it
     * @param repo      the repository of that workspace
     */
    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo);

    /**
     * A revision of a symbol was created.
     *
     * @param symbol            the symbol
     * @param newModelRevisions the models that got a new revision with it
     * @param workspace         the workspace that holds the symbol
     * @param repo              the repository of that workspace
     */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions,
            MTWorkspace workspace, MTRepository repo);

    /**
     * The revision of a symbol was locked.
     *
     * @param symbol    the symbol
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo);

    /**
     * The revision of a symbol was changed (opened for change again or reverted).
     *
     * @param symbol    the symbol
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo);
}
