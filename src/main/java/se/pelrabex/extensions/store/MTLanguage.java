/*
 * A repository language with its UUID, title, locale (its flag), hyphenation dictionary and
 * default flag. The plain save stores these settings. The two-argument save creates a language
 * filled from another one and reports progress on the way. remove tells whether the language was
 * removed.
 */
package se.pelrabex.extensions.store;

import java.util.UUID;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A language of a repository that the texts of its objects are written in.
 */
public interface MTLanguage {

    long getID();

    String getUUID();

    void setUUID(UUID uuid);

    String getTitle();

    void setTitle(String title);

    MTLocale getLocale();

    void setLocale(MTLocale locale);

    /**
     * @return the name of the hyphenation dictionary, or null for no hyphenation
     */
    String getHyphenationDictionary();

    void setHyphenationDictionary(String dictionary);

    boolean isDefaultLanguage();

    /**
     * Takes no argument, so the default is moved by calling this on the language that should
     * become the default.
     */
    void setAsDefaultLanguage();

    void save();

    /**
     * Stores a new language and fills it with copies of the texts of another language, a long job
     * that reports its progress.
     *
     * @param progress receives the steps of the job, its end or its failure
     * @param copyFrom the language whose texts are copied
     */
    void save(ProgressCallback progress, MTLanguage copyFrom);

    /**
     * @return true if the language was removed
     */
    boolean remove();
}
