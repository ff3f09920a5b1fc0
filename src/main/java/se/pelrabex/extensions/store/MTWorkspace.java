/*
 * A workspace is where models and symbols are found and made. It creates and stores new ones under
 * given UUIDs and looks them up by UUID, prefix, reference id or title. Several lookups return id
 * lists, which MTSymbolStore.findSymbols can turn into symbols. Queries are built from
 * createQuery(). findSubset walks breakdowns downward: if model 1 has a symbol broken down into
 * model 2, and model 2 one into model 3, then {1} gives {1,2,3}, and an id that is not a model of
 * this workspace is dropped.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a repository: where models and symbols are looked up, created and queried.
 */
public interface MTWorkspace extends MTWorkspaceHeader {

    /**
     * @return true if the workspace can't be changed
     */
    boolean isLocked();

    /**
     * @return a builder of queries on the objects of this workspace
     */
    MTQueryFactory createQuery();

    /**
     * Creates and stores a new model.
     *
     * @param type the model type
     * @param uuid the UUID of the new model
     * @return the new model
     */
    MTCompleteModel createModel(ModelType type, String uuid);

    /**
     * Creates and stores a new symbol.
     *
     * @param variant the symbol variant
     * @param uuid the UUID of the new symbol
     * @return the new symbol
     */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    /**
     * @return the model with that UUID, or null
     */
    MTModel findModel(String uuid);

    /**
     * @return the model with that prefix, or null
     */
    MTModelHeader findModelByPrefix(String prefix);

    /**
     * @return the model with that reference id, or null
     */
    MTModelHeader findModelByReferenceID(String referenceID);

    /**
     * @return the headers of the models with those UUIDs; a UUID without a model gives none
     */
    MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuids);

    /**
     * Takes no filter, unlike findSymbolIDs, where each null argument matches anything.
     */
    List<Long> findModelIDs();

    /**
     * @param type the symbol type, null for any
     * @param titlePattern a text the title holds, null for any
     * @param language the language of the title, null for the current one
     * @param category a category the symbols are in, null for any
     * @return the ids of the matching symbols
     */
    List<Long> findSymbolIDs(SymbolType type, String titlePattern, MTLanguage language, MTCategoryHeader category);

    /**
     * @return the symbol with that UUID, or null
     */
    MTSymbol findSymbol(String uuid);

    /**
     * @param name the title to look for
     * @param languages the languages whose titles are searched
     * @param exact true to match the whole title, false to match a part
     * @param caseSensitive true to tell upper and lower case apart
     * @return the ids of the matching symbols
     */
    List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exact, boolean caseSensitive);

    /**
     * @return those of the ids that are ids of models of this workspace, with the models they break
     *         down into (through their symbols and edges), all the way down
     */
    Set<Long> findSubset(Set<Long> modelIDs);
}
