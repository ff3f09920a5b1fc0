/*
 * Declared abstract although every method has a body, so it can only be used through a subclass.
 * Each method gives an empty list of named queries.
 */
package se.pelrabex.extensions.store.query;

import java.util.Collections;
import java.util.List;

/**
 * A query provider that offers no queries of any kind, to extend where a provider offers only
 * some kinds.
 */
public abstract class MTQueryProviderAdapter implements MTQueryProvider {

    @Override
    public List<MTNamedQuery> getDocumentQueries() {
        // Collections.emptyList() is immutable, so a caller that tries to add to the result gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<MTNamedQuery> getModelQueries() {
        return Collections.emptyList();
    }

    @Override
    public List<MTNamedQuery> getSymbolQueries() {
        return Collections.emptyList();
    }
}
