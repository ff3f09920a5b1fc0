package se.pelrabex.extensions.store;

/**
 * A variable of a repository, such as a document root that links are written against.
 */
public interface MTVariable {

    /**
     * @return the key the variable is written with in a text
     */
    String getKey();

    String getTitle();

    /**
     * @return the value the key stands for in a text, such as the folder or address of a
     *         document root
     */
    default String getValue() {
        throw new UnsupportedOperationException("This store cannot read variable values");
    }

    default void setTitle(String title) {
        throw new UnsupportedOperationException("This store cannot change variables");
    }

    default void setValue(String value) {
        throw new UnsupportedOperationException("This store cannot change variables");
    }

    /**
     * Stores the variable, a new one or a changed one.
     */
    default void save() {
        throw new UnsupportedOperationException("This store cannot change variables");
    }

    /**
     * Removes the variable from its repository.
     */
    default void remove() {
        throw new UnsupportedOperationException("This store cannot change variables");
    }
}
