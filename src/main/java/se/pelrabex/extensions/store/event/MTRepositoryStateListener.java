package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * Listens for a repository being opened in the store and about to be closed, and for another
 * workspace of the open repository being opened.
 */
public interface MTRepositoryStateListener {

    /**
     * A repository was opened and is now the store's current repository.
     *
     * @param repository the opened repository
     * @param workspace  the workspace it was opened in
     */
    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    /**
     * The current repository is about to be closed; it is still readable during this call.
     *
     * @param repository the repository being closed
     * @param workspace  its current workspace
     */
    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    /**
     * Another workspace of the current repository was opened and is now the current workspace.
     * Listeners that keep nothing per workspace need not implement it.
     *
     * @param workspace the opened workspace
     */
    default void workspaceOpened(MTWorkspaceHeader workspace) {
    }
}
