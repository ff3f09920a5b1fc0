/*
 * The full, editable form of a document, built on its header: titles and content per language, the
 * content source, and the document types. Setters change the object and save stores it. For a
 * document from MTRepository.createDocument, the first save adds it to the repository and gives it
 * its id.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A document of the repository (a file, a link or a text) with its stored properties.
 */
public interface MTDocument extends MTDocumentHeader {

    /**
     * Titles and content are held per language, so each language is read and set on its own.
     */
    String getTitle(MTLanguage language);

    void setTitle(MTLanguage language, String title);

    /**
     * @return where the content is kept: {@code "MANAGED"} for a file stored in the repository,
     * otherwise the kind of link
     */
    String getContentSource();

    /**
     * @return the content in a language: the link, or the text; it may hold variables
     */
    String getContent(MTLanguage language);

    void setContent(MTLanguage language, String content);

    /**
     * @return the document types of this document
     */
    List<MTDocumentTypeHeader> getTypes();

    /**
     * Sets the document types of this document; they are stored by {@link #save()}.
     */
    void setTypes(List<? extends MTDocumentTypeHeader> types);

    /**
     * Stores the document; a document made by {@link MTRepository#createDocument} is added to the
     * repository then, and gets its id.
     */
    void save();
}
