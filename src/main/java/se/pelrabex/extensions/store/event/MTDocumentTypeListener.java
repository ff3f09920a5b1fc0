package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Listens for the document types of a repository being added and removed.
 */
public interface MTDocumentTypeListener {

    /**
     * A document type was added.
     *
     * @param added      the new document type
     * @param repository the repository that holds it
     */
    void documentTypeAdded(MTDocumentType added, MTRepository repository);

    /**
     * A document type was removed.
     *
     * @param removed    the removed document type
     * @param repository the repository that held it
     */
    void documentTypeRemoved(MTDocumentType removed, MTRepository repository);
}
