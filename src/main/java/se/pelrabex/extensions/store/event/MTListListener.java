package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Listens for the lists (stored queries, static lists and custom relations) of a repository being
 * added, removed and changed.
 */
public interface MTListListener {

    /**
     * A list was added.
     *
     * @param list       the new list
     * @param repository the repository that holds it
     */
    void listAdded(MTList list, MTRepository repository);

    /**
     * A list was removed.
     *
     * @param list       the removed list
     * @param repository the repository that held it
     */
    void listRemoved(MTList list, MTRepository repository);

    /**
     * A list was changed (title, script, result type, ...).
     *
     * @param list the changed list, as it is now
     * @param evt  the change
     */
    void listChanged(MTList list, ListChangeEvent evt);
}
