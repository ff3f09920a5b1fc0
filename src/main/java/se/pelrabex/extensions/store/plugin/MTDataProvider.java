package se.pelrabex.extensions.store.plugin;

import java.util.Collection;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;

/**
 * A plug-in that keeps its own data in the repository (plug-in data records under its provider
 * UUID): the store asks it whether models, symbols and documents carry its data, has it load or
 * create that data, tells it of vertices and edges being added and removed, and has it rewrite
 * its data when the data is imported or translated from one language to another.
 */
public interface MTDataProvider {

    /**
     * Returns the UUID that the plug-in data records of this provider are stored under.
     *
     * @return the provider UUID
     */
    UUID getProviderUUID();

    /**
     * Called after an import has brought plug-in data of this provider into the repository.
     */
    void imported();

    /**
     * Rewrites binary plug-in data for another language.
     *
     * @param data         the stored data
     * @param fromLangUUID UUID of the language the data is in
     * @param toLangUUID   UUID of the language it is wanted in
     * @return the rewritten content, or null to leave the data as it is
     */
    byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID,
            String toLangUUID);

    /**
     * Rewrites text plug-in data for another language.
     *
     * @param data         the stored data
     * @param fromLangUUID UUID of the language the data is in
     * @param toLangUUID   UUID of the language it is wanted in
     * @return the rewritten content
     */
    String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID,
            String toLangUUID);

    /**
     * Tells whether this provider keeps data for a model.
     *
     * @param model the model
     * @return true if it does
     */
    boolean hasData(MTCompleteModel model);

    /**
     * Loads this provider's data for a model, or creates it.
     *
     * @param store    the store
     * @param model    the model
     * @param existing the plug-in data records already stored for it
     * @return the provider's data object, or null if it has none
     */
    Object createOrLoadData(MTStore store, MTCompleteModel model,
            Collection<MTPluginData> existing);

    /**
     * Tells whether this provider keeps data for a symbol.
     *
     * @param symbol the symbol
     * @return true if it does
     */
    boolean hasData(MTCompleteSymbol symbol);

    /**
     * Loads this provider's data for a symbol, or creates it.
     *
     * @param store    the store
     * @param symbol   the symbol
     * @param existing the plug-in data records already stored for it
     * @return the provider's data object, or null if it has none
     */
    Object createOrLoadData(MTStore store, MTCompleteSymbol symbol,
            Collection<MTPluginData> existing);

    /**
     * Tells whether this provider keeps data for a document.
     *
     * @param document the document
     * @return true if it does
     */
    boolean hasData(MTDocument document);

    /**
     * Loads this provider's data for a document, or creates it.
     *
     * @param store    the store
     * @param document the document
     * @param existing the plug-in data records already stored for it
     * @return the provider's data object, or null if it has none
     */
    Object createOrLoadData(MTStore store, MTDocument document,
            Collection<MTPluginData> existing);

    /**
     * A vertex was added to a model.
     *
     * @param vertex the new vertex
     */
    void vertexAdded(MTCompleteVertex vertex);

    /**
     * A vertex was removed from a model.
     *
     * @param vertex the removed vertex
     */
    void vertexRemoved(MTCompleteVertex vertex);

    /**
     * An edge was added to a model.
     *
     * @param edge the new edge
     */
    void edgeAdded(MTCompleteEdge edge);

    /**
     * An edge was removed from a model.
     *
     * @param edge the removed edge
     */
    void edgeRemoved(MTCompleteEdge edge);
}
