package se.pelrabex.extensions.store.query;

import java.util.List;

/**
 * A service that offers named queries on documents, models and symbols, registered under this
 * interface's name.
 */
public interface MTQueryProvider {

    /**
     * @return the named queries whose result is documents
     */
    List<MTNamedQuery> getDocumentQueries();

    /**
     * @return the named queries whose result is models
     */
    List<MTNamedQuery> getModelQueries();

    /**
     * @return the named queries whose result is symbols
     */
    List<MTNamedQuery> getSymbolQueries();
}
