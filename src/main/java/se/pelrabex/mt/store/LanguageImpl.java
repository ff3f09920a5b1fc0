/*
 * Holds one MT_LANGUAGE row in memory and writes it with Db.save, which hands back the id; store()
 * is the write step that both save methods share. Every save, copy and removal ends by telling the
 * store through languagesChanged, with 1 for a new language, 0 for a changed one and -1 for a
 * removed one. The copying save also duplicates another language's texts, attribute values and
 * label bounds under the new id. remove deletes the rows of those same three tables before the
 * language row.
 */
package se.pelrabex.mt.store;

import java.util.UUID;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A language of the repository. A new language (id 0) is stored by {@link #save()}; the default
 * language can't be removed. Languages are equal when their ids are.
 */
class LanguageImpl implements MTLanguage {

    private final DerbyStore s;
    private long id;
    private String uuid;
    private String title;
    private MTLocale locale;
    private String hyphenation;
    private boolean defaultLanguage;

    /**
     * A new language has a random UUID, id 0 until stored, the Great Britain locale and no title.
     */
    LanguageImpl(DerbyStore s) {
        this.s = s;
        this.uuid = UUID.randomUUID().toString();
        this.locale = MTLocale.FLAG_GREAT_BRITAIN;
    }

    LanguageImpl(DerbyStore s, long id, String uuid, String title, String locale, String hyphenation, boolean dflt) {
        this.s = s;
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        // A null locale name falls back to Great Britain, while a name with no matching constant
        // makes MTLocale.valueOf throw IllegalArgumentException.
        this.locale = locale == null ? MTLocale.FLAG_GREAT_BRITAIN : MTLocale.valueOf(locale);
        this.hyphenation = hyphenation;
        this.defaultLanguage = dflt;
    }

    @Override
    public long getID() {
        return id;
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
        return hyphenation;
    }

    @Override
    public void setHyphenationDictionary(String dictionary) {
        this.hyphenation = dictionary;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    @Override
    public void setAsDefaultLanguage() {
        // The flag can't be unset here; another language stops being the default only when this
        // one is stored, as store() first clears IS_DEFAULT on every row.
        defaultLanguage = true;
    }

    @Override
    public void save() {
        // Passes 1 when store() inserted a new row and 0 when it updated an existing one.
        s.languagesChanged(this, store() ? 1 : 0);
    }

    /**
     * Stores the language's row, the only default one if it is the default.
     *
     * @return true if the language was new
     */
    private boolean store() {
        Db db = s.db();
        boolean added = id == 0;
        // Clearing every row before this one is written leaves at most one default row; with the
        // flag false, the other rows are left alone.
        if (defaultLanguage) {
            db.update("UPDATE MT_LANGUAGE SET IS_DEFAULT = 0");
        }
        // Db.save gets id 0 for a new row, and the id it returns is kept so later saves update
        // that row.
        id = db.save("MT_LANGUAGE", new String[] {"UUID", "TITLE", "LOCALE_NAME", "HYPHENATION", "IS_DEFAULT"},
                new Object[] {uuid, title, locale.name(), hyphenation, defaultLanguage}, id);
        return added;
    }

    /**
     * Stores the new language and copies into it the titles, contents, attribute values and
     * label places of another language.
     */
    @Override
    public void save(ProgressCallback progress, MTLanguage copyFrom) {
        progress.start();
        progress.startProgress(1);
        progress.startStep(0, title, true);
        try {
            // store() runs first because the copies below need the id it assigns.
            boolean added = store();
            if (copyFrom != null) {
                Db db = s.db();
                // Each copy selects the source language's rows and writes them again with the new
                // id in LANGUAGE_ID; for example, a text of language 3 becomes a second row for
                // language 7. A source without rows copies nothing.
                db.update("INSERT INTO MT_TEXT (OBJECT_UUID, FIELD, LANGUAGE_ID, CONTENT) SELECT OBJECT_UUID, FIELD, ?,"
                        + " CONTENT FROM MT_TEXT WHERE LANGUAGE_ID = ?", id, copyFrom.getID());
                db.update("INSERT INTO MT_ATTRIBUTE_VALUE (OBJECT_UUID, ATTRIBUTE_TYPE_ID, LANGUAGE_ID, CONTENT)"
                        + " SELECT OBJECT_UUID, ATTRIBUTE_TYPE_ID, ?, CONTENT FROM MT_ATTRIBUTE_VALUE WHERE LANGUAGE_ID = ?",
                        id, copyFrom.getID());
                db.update("INSERT INTO MT_LABEL_BOUNDS (OBJECT_UUID, LANGUAGE_ID, X, Y, W, H) SELECT OBJECT_UUID, ?,"
                        + " X, Y, W, H FROM MT_LABEL_BOUNDS WHERE LANGUAGE_ID = ?", id, copyFrom.getID());
            }
            s.languagesChanged(this, added ? 1 : 0);
            progress.finished();
        } catch (RuntimeException ex) {
            progress.exception(ex);
        }
    }

    @Override
    public boolean remove() {
        // Refuses the default language and one never stored; nothing is deleted and no listener is
        // told.
        if (defaultLanguage || id == 0) {
            return false;
        }
        Db db = s.db();
        // The dependent rows go first, then the language row, so none of them keeps the id of a
        // language that is gone.
        for (String t : new String[] {"MT_TEXT", "MT_ATTRIBUTE_VALUE", "MT_LABEL_BOUNDS"}) {
            db.update("DELETE FROM " + t + " WHERE LANGUAGE_ID = ?", id);
        }
        db.update("DELETE FROM MT_LANGUAGE WHERE ID = ?", id);
        s.languagesChanged(this, -1);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Two unsaved languages (id 0) are equal only when they are the same object, since &&
        // binds tighter than ||.
        return o instanceof LanguageImpl && ((LanguageImpl) o).id == id && id != 0 || o == this;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
