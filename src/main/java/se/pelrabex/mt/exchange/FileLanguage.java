/*
 * Holds one language entry of a .bmt export file in memory behind the MTLanguage interface, so the
 * import can read its UUID, title, locale, hyphenation dictionary and default flag the same way it
 * reads a repository language. The setters only change these fields. Both save methods throw
 * UnsupportedOperationException and remove reports false, so this object never writes anything to
 * the repository.
 */
package se.pelrabex.mt.exchange;

import java.util.UUID;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A language as a .bmt file names it, read before the import maps it onto a repository
 * language; it lives in the file only, so it cannot be saved or removed.
 */
class FileLanguage implements MTLanguage {

    /**
     * Kept as text; setUUID stores the string form of the UUID it is given.
     */
    private String uuid;
    private String title;
    private MTLocale locale;
    private String hyphenationDictionary;
    private boolean defaultLanguage;

    FileLanguage(String uuid, String title, MTLocale locale, String hyphenationDictionary, boolean defaultLanguage) {
        this.uuid = uuid;
        this.title = title;
        this.locale = locale;
        this.hyphenationDictionary = hyphenationDictionary;
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    public long getID() {
        // Always 0, because the object comes from a file rather than a repository row and so has
        // no id of its own.
        return 0;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(UUID uuid) {
        this.uuid = uuid.toString();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public MTLocale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(MTLocale locale) {
        this.locale = locale;
    }

    @Override
    public String getHyphenationDictionary() {
        return hyphenationDictionary;
    }

    @Override
    public void setHyphenationDictionary(String dictionary) {
        this.hyphenationDictionary = dictionary;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Only sets this object's flag and clears no other FileLanguage, so several languages read
     * from one file can each report true.
     */
    @Override
    public void setAsDefaultLanguage() {
        this.defaultLanguage = true;
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("A language of an export file is not stored");
    }

    @Override
    public void save(ProgressCallback progress, MTLanguage copyFrom) {
        throw new UnsupportedOperationException("A language of an export file is not stored");
    }

    @Override
    public boolean remove() {
        // There is nothing stored to remove, so false tells the caller that no removal took place.
        return false;
    }

    @Override
    public String toString() {
        return title;
    }
}
