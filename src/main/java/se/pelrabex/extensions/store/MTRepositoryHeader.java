/*
 * Light view of a repository: its id, UUID and title, the headers of its workspaces, and expand()
 * to reach the stored repository.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The light form of a repository: its identity and name.
 */
public interface MTRepositoryHeader {

    long getID();

    String getUUID();

    String getTitle();

    List<MTWorkspaceHeader> findWorkspaceHeaders();

    /**
     * @return the stored repository
     */
    MTRepository expand();
}
