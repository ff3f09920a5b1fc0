/*
 * A repository variable is a typed key that stands in texts for a value. Its title and value have
 * setters, save() stores it and remove() deletes it.
 */
package se.pelrabex.extensions.store;

/**
 * A variable of a repository, such as a document root that links are written against.
 */
public interface MTVariable {

    /**
     * @return the kind of variable, such as {@code "mtDocumentRoot"} for a document root
     */
    String getType();

    /**
     * @return the key the variable is written with in a text
     */
    String getKey();

    String getTitle();

    /**
     * @return the value the key stands for in a text, such as the folder or address of a
     *         document root
     */
    String getValue();

    /**
     * The key and the type have no setters; only the title and the value can change.
     */
    void setTitle(String title);

    void setValue(String value);

    /**
     * Stores the variable, a new one or a changed one.
     */
    void save();

    /**
     * Removes the variable from its repository.
     */
    void remove();
}
