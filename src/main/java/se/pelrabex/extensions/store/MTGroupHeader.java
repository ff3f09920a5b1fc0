/*
 * The light form of a user group, carrying only its title.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a group of users.
 */
public interface MTGroupHeader {

    String getTitle();
}
