/*
 * The light form of a stored list: id, UUID, title, and the kind of object it finds (model, symbol
 * or document).
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a list: a stored query of the repository.
 */
public interface MTListHeader {

    long getID();

    String getUUID();

    String getTitle();

    ResultType getResultType();

    /**
     * The kind of object a list finds.
     */
    enum ResultType {
        MODEL,
        SYMBOL,
        DOCUMENT
    }
}
