/*
 * Holds one MT_VARIABLE row in memory. The setters change only the title and value, and save
 * either inserts the row or updates those two columns.
 */
package se.pelrabex.mt.store;

import java.util.UUID;
import se.pelrabex.extensions.store.MTVariable;

/**
 * A variable of the repository: a key written in texts as {@code ${key}} and the value it
 * stands for.
 */
class VariableImpl implements MTVariable {

    private final DerbyStore s;
    /**
     * Zero means the row is not stored yet: save then inserts, and remove resets it to zero.
     */
    long id;
    private final String kind;
    private final String key;
    private String title;
    String value;

    VariableImpl(DerbyStore s, long id, String kind, String key, String title, String value) {
        this.s = s;
        this.id = id;
        this.kind = kind;
        this.key = key;
        this.title = title;
        this.value = value;
    }

    @Override
    public String getType() {
        return kind;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Inserts a new variable under a new UUID, or updates the stored one.
     */
    @Override
    public void save() {
        if (id == 0) {
            // Kind and key are written only on insert, and later saves update only the title and
            // value, so kind and key never change once stored.
            id = s.db().insert("INSERT INTO MT_VARIABLE (UUID, KIND, VAR_KEY, TITLE, VAR_VALUE) VALUES (?,?,?,?,?)",
                    UUID.randomUUID().toString(), kind, key, title, value);
        } else {
            s.db().update("UPDATE MT_VARIABLE SET TITLE = ?, VAR_VALUE = ? WHERE ID = ?", title, value, id);
        }
    }

    @Override
    public void remove() {
        s.db().update("DELETE FROM MT_VARIABLE WHERE ID = ?", id);
        // With the id back at zero, a later save inserts the variable again under a new UUID.
        id = 0;
    }
}
