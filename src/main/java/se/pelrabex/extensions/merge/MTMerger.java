package se.pelrabex.extensions.merge;

/**
 * Merges imported objects into the objects a repository already holds, asking how to settle
 * each conflict.
 */
public interface MTMerger {

    /**
     * How a merge conflict was settled.
     */
    enum MergeResult {
        /** The imported object was merged into the stored one. */
        MERGED,
        /** The imported object was skipped; the stored one stays as it is. */
        SKIPPED
    }
}
