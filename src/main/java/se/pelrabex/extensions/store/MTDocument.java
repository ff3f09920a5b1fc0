package se.pelrabex.extensions.store;

/**
 * A document of the repository (a file, a link or a text) with its stored properties.
 */
public interface MTDocument extends MTDocumentHeader {

    String getTitle(MTLanguage language);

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

    void save();
}
