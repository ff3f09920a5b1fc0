/*
 * Narrows MTQuery to documents. Both selecting methods return MTDocumentQuery, so calls chain into
 * execute without casts.
 */
package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTList;

/**
 * A query on the documents of a workspace: it selects all documents or the result of a list.
 */
public interface MTDocumentQuery extends MTQuery {

    /**
     * Covariant override: same call as in MTQuery, typed to keep the chain on documents.
     */
    @Override
    MTDocumentQuery selectAll();

    /**
     * Selects the documents that a list (a stored query with documents as its result) gives.
     *
     * @param list the list
     * @return the query to go on with
     */
    MTDocumentQuery select(MTList list);
}
