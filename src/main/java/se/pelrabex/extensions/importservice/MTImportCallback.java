package se.pelrabex.extensions.importservice;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;

/**
 * Told by a running import of its progress, asked how to settle each conflict with objects the
 * repository already holds, and told of each object it creates.
 */
public interface MTImportCallback {

    /**
     * @param message what the import does now
     * @param indeterminate true if no percentage is known
     * @param percent how much is done, 0 to 100
     */
    void update(String message, boolean indeterminate, int percent);

    /**
     * @param <T> the type of the conflicting object
     * @param merger the merger that met the conflict
     * @param type the type of the conflicting object
     * @param differences how the imported and the stored object differ
     * @return how the conflict is settled
     */
    <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences);

    /**
     * Told after the import created an object; a callback that does not change created objects
     * leaves this as it is.
     * @param <T> the type of the object
     * @param type the type of the object
     * @param entity the created object
     */
    default <T> void entityCreated(Class<T> type, T entity) {
    }
}
