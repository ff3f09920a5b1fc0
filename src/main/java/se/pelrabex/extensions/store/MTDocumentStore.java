package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The documents of the current workspace, looked up by id.
 */
public interface MTDocumentStore {

    /**
     * @return the headers of the documents with those ids, in the order of the ids
     */
    List<MTDocumentHeader> findDocumentHeaders(List<Long> ids);
}
