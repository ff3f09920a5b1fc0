package se.pelrabex.extensions.documentservice;

import java.util.List;

import javax.swing.ImageIcon;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * A folder of a document service: a named node of its tree holding documents and further folders.
 */
public interface DocumentHierarchy {

    /**
     * @return the folder's name
     * @throws DocumentServiceException if the name cannot be read
     */
    String getName() throws DocumentServiceException;

    /**
     * @return the folder's icon, or null for the default folder icon
     * @throws DocumentServiceException if the icon cannot be read
     */
    ImageIcon getIcon() throws DocumentServiceException;

    /**
     * @return what the folder holds, in the order shown: {@link DocumentHierarchy} folders and
     *         {@link Document} documents
     * @throws DocumentServiceException if the content cannot be read
     */
    List<?> getChildren() throws DocumentServiceException;
}
