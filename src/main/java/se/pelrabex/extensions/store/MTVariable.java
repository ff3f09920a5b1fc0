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
}
