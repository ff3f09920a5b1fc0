/*
 * Keeps one registry of data types, keyed by kind and upper-case name, which the constructor fills
 * itself, so every instance is found by lookup, whether it is a constant or was made on demand.
 * fromScript tries the fixed language words first, then a prefixed id, then a bare id. It hands
 * typed ids to fromString, which returns the registered instance or creates one under a lock.
 */
package se.pelrabex.tpp2.interpreter.generation;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of object a list script names: a symbol type, a model type, documents, or one of the
 * words of the list language for the list's action object ({@code static},
 * {@code selection@model}, {@code actionobject}). Any installed symbol or model type has one;
 * there is a single instance per kind and id, so instances compare with {@code ==}.
 */
public final class DataType {

    /**
     * What a data type stands for.
     */
    private enum Kind {
        /**
         * STATIC, MODEL_SELECTION, ACTION_OBJECT and DOCUMENT each back exactly one constant.
         * SYMBOL and MODEL cover every installed type, and GENERAL_MODEL is also of kind MODEL.
         */
        SYMBOL, MODEL, DOCUMENT, STATIC, MODEL_SELECTION, ACTION_OBJECT
    }

    /**
     * This map must be declared above the constants. Static fields initialise in order and each
     * constructor call writes into this map, so a later declaration would leave it null while the
     * constants are built.
     */
    private static final Map<String, DataType> TYPES = new ConcurrentHashMap<String, DataType>();

    /** The action object of a list that starts from nothing. */
    public static final DataType STATIC = new DataType(Kind.STATIC, "STATIC", "static");
    /** The action object of a list that starts from the models selected. */
    public static final DataType MODEL_SELECTION = new DataType(Kind.MODEL_SELECTION, "SELECTION@MODEL", "selection@model");
    /** The object a relation list is run for, as a target in a script. */
    public static final DataType ACTION_OBJECT = new DataType(Kind.ACTION_OBJECT, "ACTION_OBJECT", "actionobject");
    /** Documents. */
    public static final DataType DOCUMENT = new DataType(Kind.DOCUMENT, "DOCUMENT", "document");
    /** Models of any type. */
    public static final DataType GENERAL_MODEL = new DataType(Kind.MODEL, "MODEL", "model");
    /** The process symbol type. */
    public static final DataType PROCESS = named(Kind.SYMBOL, "PROCESS");
    /** The business object symbol type. */
    public static final DataType BUSINESS_OBJECT = named(Kind.SYMBOL, "BUSINESS_OBJECT");
    /** The process model type. */
    public static final DataType PROCESS_MODEL = named(Kind.MODEL, "PROCESS_MODEL");

    private final Kind kind;
    private final String name;
    private final String script;

    private DataType(Kind kind, String name, String script) {
        this.kind = kind;
        this.name = name;
        this.script = script;
        TYPES.put(key(kind, name), this);
    }

    private static DataType named(Kind kind, String id) {
        // A named constant's script form is the bare lower-case id: PROCESS_MODEL gives
        // process_model, with no s@ or m@ prefix. The fixed English locale keeps case mapping
        // independent of the default locale.
        return new DataType(kind, id, id.toLowerCase(Locale.ENGLISH));
    }

    private static String key(Kind kind, String name) {
        // SYMBOL and PROCESS give SYMBOL:PROCESS, so a symbol type and a model type with the same
        // id stay distinct.
        return kind.name() + ":" + name;
    }

    /**
     * Gives the data type of a symbol or model type id, matched without regard to case.
     *
     * @param prefix {@code "s@"} for a symbol type, {@code "m@"} for a model type
     * @param id     the id of the type
     * @return the data type; the same instance for the same prefix and id
     */
    public static DataType fromString(String prefix, String id) {
        // Any prefix other than m@, in any case, means a symbol type.
        Kind kind = "m@".equalsIgnoreCase(prefix) ? Kind.MODEL : Kind.SYMBOL;
        String name = id.toUpperCase(Locale.ENGLISH);
        // GENERAL_MODEL is registered under MODEL:MODEL, so a request with m@ and model returns
        // that constant.
        DataType type = TYPES.get(key(kind, name));
        if (type == null) {
            synchronized (TYPES) {
                // Looks up again under the lock because another thread may have created the type
                // in between. Without this second lookup, two instances could exist and ==
                // comparisons would fail.
                type = TYPES.get(key(kind, name));
                if (type == null) {
                    // The new type registers itself, and its script keeps the id's own case: m@
                    // with Foo gives name FOO and script m@Foo. Later calls with other spellings
                    // get this first instance.
                    type = new DataType(kind, name, prefix.toLowerCase(Locale.ENGLISH) + id);
                }
            }
        }
        return type;
    }

    /**
     * Gives the data type a word of a script names: a word of the language ({@code static},
     * {@code selection@model}, {@code actionobject}, {@code document}, {@code model}), a type id
     * with its {@code s@} or {@code m@} prefix, or a bare type id, which names a model type when a
     * model type of that id has a data type already (as the ones named here) and a symbol type
     * otherwise.
     *
     * @param word the word, in any case
     * @return the data type
     */
    public static DataType fromScript(String word) {
        String lower = word.toLowerCase(Locale.ENGLISH);
        // Language words win over type ids, so Static resolves to STATIC even when some symbol
        // type has that id.
        for (DataType t : new DataType[]{STATIC, MODEL_SELECTION, ACTION_OBJECT, DOCUMENT, GENERAL_MODEL}) {
            if (t.script.equals(lower)) {
                return t;
            }
        }
        if (lower.startsWith("s@") || lower.startsWith("m@")) {
            return fromString(word.substring(0, 2), word.substring(2));
        }
        // A bare id is a model type only if one is already registered: process_model gives
        // PROCESS_MODEL, while process gives the symbol type PROCESS.
        if (TYPES.containsKey(key(Kind.MODEL, word.toUpperCase(Locale.ENGLISH)))) {
            return fromString("m@", word);
        }
        return fromString("s@", word);
    }

    /**
     * @return the id of the type in upper case (such as {@code PROCESS}), or the name of the word
     *         of the language ({@code STATIC}, {@code SELECTION@MODEL}, ...)
     */
    public String name() {
        return name;
    }

    /**
     * @return the form a script writes this type in
     */
    public String toScript() {
        return script;
    }

    public boolean isSymbol() {
        return kind == Kind.SYMBOL;
    }

    public boolean isModel() {
        return kind == Kind.MODEL;
    }

    public boolean isDocument() {
        return kind == Kind.DOCUMENT;
    }

    /**
     * @return true for {@link #GENERAL_MODEL}, models of any type
     */
    public boolean isAnyModel() {
        return this == GENERAL_MODEL;
    }

    /**
     * @return the name, as stored for a list's action object
     */
    @Override
    public String toString() {
        return name;
    }
}
