package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTIterator;

/**
 * What an executed query found, in the query's order: read as ids, or walked through as objects
 * of the type asked for (headers, the objects themselves, or their complete forms).
 */
public interface MTQueryResult {

    /**
     * Returns the ids of the objects found.
     *
     * @param type the header type of the objects, e.g. {@code MTModelHeader.class}
     * @return the ids
     */
    <T> List<Long> getIDs(Class<T> type);

    /**
     * Returns the objects found, loaded as the given type.
     *
     * @param type the type to load them as, e.g. {@code MTModel.class}
     * @return an iterator over the objects
     */
    <T> MTIterator<T> getIterator(Class<T> type);

    /**
     * Returns the objects found, loaded completely (with their content, e.g. a model's vertices
     * and edges) as the given type.
     *
     * @param type the complete type to load them as, e.g. {@code MTCompleteModel.class}
     * @return an iterator over the objects
     */
    <T> MTIterator<T> getCompleteIterator(Class<T> type);
}
