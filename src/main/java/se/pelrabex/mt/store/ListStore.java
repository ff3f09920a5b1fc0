package se.pelrabex.mt.store;

import java.util.List;
import se.pelrabex.extensions.store.MTList;

/**
 * Keeps and runs the lists of a repository (table {@code MT_LIST}, titles in {@code MT_TEXT});
 * written with the list language and set on the store with {@link DerbyStore#setListStore}.
 * A list's {@code execute(Long.class)} gives the ids of the objects it finds.
 */
public interface ListStore {

    /**
     * @param db       the database of the current repository
     * @param isStatic true for a list of the list sidebar, false for a relation list
     * @param uuid     the UUID of the new list
     * @return the new list, not yet stored
     */
    MTList createList(Db db, boolean isStatic, String uuid);

    /**
     * @param db the database of the current repository
     * @return every list of the repository
     */
    List<MTList> findLists(Db db);
}
