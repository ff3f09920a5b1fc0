package se.pelrabex.extensions.merge;

/**
 * How an imported object and the stored object it conflicts with differ.
 *
 * @param <T> the type of the objects
 */
public interface MergeDifferences<T> {
}
