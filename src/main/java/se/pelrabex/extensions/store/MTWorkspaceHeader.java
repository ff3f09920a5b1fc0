/*
 * Light view of a workspace: its id and title.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a workspace: a named view of a repository.
 */
public interface MTWorkspaceHeader {

    long getID();

    String getTitle();
}
