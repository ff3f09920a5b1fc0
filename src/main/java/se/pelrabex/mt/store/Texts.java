/*
 * Keeps an object's per-language texts in MT_TEXT rows keyed by object UUID, field name and
 * language id. read loads one field into a map by language id. write deletes and reinserts only
 * the languages present in the given map. pick chooses one text for display from such a map.
 */
package se.pelrabex.mt.store;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts an object has per language (titles, contents), kept in {@code MT_TEXT} under the
 * object's UUID and a field name.
 */
final class Texts {

    /**
     * Values for the FIELD column, which callers pass to read and write.
     */
    static final String TITLE = "TITLE";
    static final String CONTENT = "CONTENT";

    private Texts() {
    }

    /**
     * @return the texts of a field, by language id
     */
    static Map<Long, String> read(Db db, String uuid, String field) {
        Map<Long, String> map = new HashMap<>();
        db.query("SELECT LANGUAGE_ID, CONTENT FROM MT_TEXT WHERE OBJECT_UUID = ? AND FIELD = ?",
                rs -> map.put(rs.getLong(1), rs.getString(2)), uuid, field);
        return map;
    }

    /**
     * Replaces the texts of a field with those given; a null text removes it.
     */
    static void write(Db db, String uuid, String field, Map<Long, String> texts) {
        // Only languages that are keys of texts are touched, so stored texts of other languages
        // stay. Each language is deleted before the insert, so this method leaves at most one row
        // per language.
        for (Map.Entry<Long, String> e : texts.entrySet()) {
            db.update("DELETE FROM MT_TEXT WHERE OBJECT_UUID = ? AND FIELD = ? AND LANGUAGE_ID = ?",
                    uuid, field, e.getKey());
            if (e.getValue() != null) {
                db.update("INSERT INTO MT_TEXT (OBJECT_UUID, FIELD, LANGUAGE_ID, CONTENT) VALUES (?,?,?,?)",
                        uuid, field, e.getKey(), e.getValue());
            }
        }
    }

    /**
     * @return the text in a language, else in the default language, else any, else ""
     */
    static String pick(DerbyStore s, Map<Long, String> texts, Long languageID) {
        // Example: texts {1="Hej", 2="Hello"} with languageID 3 and default language 2 give
        // "Hello". With no default text, the first non-null value in the map's iteration order is
        // used.
        String t = languageID == null ? null : texts.get(languageID);
        if (t == null) {
            for (se.pelrabex.extensions.store.MTLanguage l : s.getCurrentLanguages()) {
                if (l.isDefaultLanguage()) {
                    t = texts.get(l.getID());
                }
            }
        }
        if (t == null) {
            t = texts.values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return t == null ? "" : t;
    }

    static Long id(se.pelrabex.extensions.store.MTLanguage language) {
        return language == null ? null : language.getID();
    }
}
