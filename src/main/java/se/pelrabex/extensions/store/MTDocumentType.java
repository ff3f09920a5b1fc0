package se.pelrabex.extensions.store;

/**
 * A type of document of the repository, with its stored properties.
 */
public interface MTDocumentType extends MTDocumentTypeHeader {
}
