/*
 * Insertion-ordered, so names keep the order in which they were put; getString turns any value
 * into text, so an Integer 5 gives "5".
 */
package se.pelrabex.mt.server;

import java.util.LinkedHashMap;

/**
 * One record as a repository server returns it: values by name, e.g. a configuration template's
 * "uuid", "name" and "configuration".
 */
public class ValueMap extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The value of that name as text, or null when the record has none.
     */
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
