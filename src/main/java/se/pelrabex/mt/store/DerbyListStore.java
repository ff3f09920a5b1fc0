/*
 * Builds and loads the list objects of a store; every list gets the DerbyStore this object was
 * made with, and the Db argument is read only when saved lists are loaded.
 */
package se.pelrabex.mt.store;

import java.util.List;
import se.pelrabex.extensions.store.MTList;

/**
 * The lists of local repositories, kept in {@code MT_LIST} with their titles in {@code MT_TEXT},
 * and run as the SQL their scripts give. Set on its store with
 * {@code store.setListStore(new DerbyListStore(store))}.
 */
public class DerbyListStore implements ListStore {

    private final DerbyStore store;

    /**
     * @param store the store whose current repository, workspace, languages and list listeners
     *              the lists use
     */
    public DerbyListStore(DerbyStore store) {
        this.store = store;
    }

    @Override
    public MTList createList(Db db, boolean isStatic, String uuid) {
        // The Db argument is not used here; the new list is built from the store, the static flag
        // and the UUID alone.
        return new DerbyList(store, isStatic, uuid);
    }

    /**
     * @return the lists, in the order they were first saved
     */
    @Override
    public List<MTList> findLists(Db db) {
        return db.query("SELECT * FROM MT_LIST ORDER BY ID", rs -> new DerbyList(store, rs));
    }
}
