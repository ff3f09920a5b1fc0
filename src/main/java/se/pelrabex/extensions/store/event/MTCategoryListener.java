package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTCategory;

/**
 * Listens for the categories of the current repository being added, removed and changed.
 */
public interface MTCategoryListener {

    /**
     * A category was added.
     *
     * @param category the new category
     */
    void categoryAdded(MTCategory category);

    /**
     * A category was removed.
     *
     * @param categoryID the id of the removed category
     */
    void categoryRemoved(long categoryID);

    /**
     * A category was changed.
     *
     * @param category the changed category
     */
    void categoryChanged(MTCategory category);
}
