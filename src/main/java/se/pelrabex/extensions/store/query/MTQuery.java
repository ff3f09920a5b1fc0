package se.pelrabex.extensions.store.query;

/**
 * A query on one kind of object of a workspace (models, symbols, documents, categories, ...),
 * made by the {@link MTQueryFactory} of the workspace. A query first selects objects and is then
 * executed; every step returns the query to go on with.
 */
public interface MTQuery {

    /**
     * What a query's result can be sorted by.
     */
    enum SortColumn {
        /** The objects' titles in the query's language. */
        TITLE
    }

    /**
     * Selects every object of the query's kind.
     *
     * @return the query to go on with
     */
    MTQuery selectAll();

    /**
     * Runs the query on the store.
     *
     * @return what the query found
     */
    MTQueryResult execute();
}
