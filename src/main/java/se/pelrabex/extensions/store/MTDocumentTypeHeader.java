/*
 * The light form of a document type: a numeric id, a UUID and a title.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a type of document.
 */
public interface MTDocumentTypeHeader {

    long getID();

    String getUUID();

    String getTitle();
}
