/*
 * Holds one node of a settings tree: its own value, a flag that tells a built-in default from a
 * value a profile set, and its children kept by name in insertion order. setDefaultValue and
 * setValue differ only in the flag they leave.
 */
package se.pelrabex.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One setting in a settings tree such as an application profile: a name, an optional value and
 * the settings below it by name. A value is either the program's built-in default or one that a
 * profile file set.
 */
public class Preference {

    private final String name;
    private Object value;
    /**
     * A new setting counts as default, even before it has any value.
     */
    private boolean defaultValue = true;
    /**
     * Keeps children in the order they were first added; replacing one keeps its place.
     */
    private final Map<String, Preference> children = new LinkedHashMap<>();

    public Preference(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The value, or null when this setting has none of its own (it only groups others).
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the built-in default value; the setting counts as default.
     */
    public void setDefaultValue(Object value) {
        this.value = value;
        this.defaultValue = true;
    }

    /**
     * Sets a value that a profile chose; the setting no longer counts as default.
     */
    public void setValue(Object value) {
        this.value = value;
        this.defaultValue = false;
    }

    /**
     * True while the value is the built-in default.
     */
    public boolean isDefault() {
        return defaultValue;
    }

    /**
     * The setting of that name below this one, or null.
     */
    public Preference getChild(String childName) {
        return children.get(childName);
    }

    /**
     * Puts a setting below this one, replacing one of the same name.
     */
    public void putChild(Preference child) {
        // A replaced child and every setting below it drop out of the tree.
        children.put(child.getName(), child);
    }

    /**
     * The setting of that name below this one, created without a value if there is none.
     */
    public Preference getOrCreateChild(String childName) {
        Preference child = children.get(childName);
        if (child == null) {
            child = new Preference(childName);
            children.put(childName, child);
        }
        return child;
    }

    @Override
    public String toString() {
        // E.g. width=800, or just width when there is no value.
        return name + (value == null ? "" : "=" + value);
    }
}
