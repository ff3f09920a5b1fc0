package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTVariable;

/**
 * A variable of the repository: a key written in texts as {@code ${key}} and the value it
 * stands for.
 */
class VariableImpl implements MTVariable {

    final long id;
    private final String key;
    private final String title;
    final String value;

    VariableImpl(long id, String key, String title, String value) {
        this.id = id;
        this.key = key;
        this.title = title;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
