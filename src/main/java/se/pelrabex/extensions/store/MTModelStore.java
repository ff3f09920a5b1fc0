/*
 * Looks up models and edges of the current workspace by id, ties models to symbols and edges as
 * their breakdowns, and keeps listeners told of model changes.
 */
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

/**
 * The models of the current workspace: looks them up by id, keeps the breakdowns of symbols
 * and edges, and tells its listeners when models change.
 */
public interface MTModelStore {

    /**
     * @return the model with that id, or null
     */
    MTModel findModel(long id);

    /**
     * @return the headers of the edges with those ids
     */
    List<MTEdgeHeader> findEdgeHeaders(List<Long> ids);

    /**
     * Makes a model the breakdown of a symbol.
     */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    /**
     * Makes a model the breakdown of an edge.
     */
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    /**
     * Undoes createBreakdown for a symbol; the form below does the same for an edge.
     */
    void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void removeBreakdown(MTModelHeader model, MTEdgeHeader edge);

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);
}
