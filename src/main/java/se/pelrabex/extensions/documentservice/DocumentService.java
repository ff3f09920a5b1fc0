package se.pelrabex.extensions.documentservice;

import javax.swing.Icon;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * A source of documents outside the repository (a document system, a folder, ...), shown as a
 * sidebar of its own from which documents are dragged onto objects.
 */
public interface DocumentService {

    /**
     * @return the service's name, the sidebar's title
     */
    String getServiceName();

    /**
     * @param size the icon's size in pixels, 16 or 24
     * @return the service's icon of that size
     */
    Icon getIcon(int size);

    /**
     * Reads the service's documents; called off the event dispatch thread.
     * @return the top of the hierarchy of documents
     * @throws DocumentServiceException if the documents cannot be read
     */
    DocumentHierarchy createHierarchy() throws DocumentServiceException;
}
