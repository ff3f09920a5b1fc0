package se.pelrabex.mt.ui.table;

/**
 * Classifies a header or a cell value of a web table; the renderer picks the icon for it by its
 * hash.
 */
@FunctionalInterface
public interface Classifier {

    /**
     * The key that tells this kind of value from the others, e.g. "user" or "locked".
     *
     * @return the key, never <code>null</code>
     */
    String hash();
}
