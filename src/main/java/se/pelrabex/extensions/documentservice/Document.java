package se.pelrabex.extensions.documentservice;

import javax.swing.ImageIcon;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * A document of a document service, a leaf of its tree.
 */
public interface Document {

    /**
     * @return the document's name
     * @throws DocumentServiceException if the name cannot be read
     */
    String getName() throws DocumentServiceException;

    /**
     * @return the document's icon, or null for the default document icon
     * @throws DocumentServiceException if the icon cannot be read
     */
    ImageIcon getIcon() throws DocumentServiceException;
}
