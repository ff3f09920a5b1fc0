/*
 * Interns relation types by upper-case id, so every spelling of an id yields the same instance.
 * The script form is derived by lower-casing the stored name.
 */
package se.pelrabex.tpp2.interpreter.generation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of relation between two symbols that a list script follows: the id of an installed edge
 * type. There is a single instance per id (matched without regard to case), so instances compare
 * with {@code ==}.
 */
public final class RelationType {

    /**
     * Declared above FLOW so the map already exists when FLOW is interned during static
     * initialisation.
     */
    private static final Map<String, RelationType> TYPES = new ConcurrentHashMap<String, RelationType>();

    /** The flow edge type. */
    public static final RelationType FLOW = fromString("FLOW");

    private final String name;

    private RelationType(String name) {
        this.name = name;
    }

    /**
     * @param id the id of an edge type, in any case
     * @return its relation type; the same instance for the same id
     */
    public static RelationType fromString(String id) {
        // computeIfAbsent creates at most one instance per key, even when first lookups happen at
        // the same time, so flow and Flow both give the FLOW constant.
        return TYPES.computeIfAbsent(id.toUpperCase(Locale.ENGLISH), RelationType::new);
    }

    /**
     * @return the id of the edge type in upper case
     */
    public String name() {
        return name;
    }

    /**
     * @return the form a script writes this relation in
     */
    public String toScript() {
        return name.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return name;
    }
}
