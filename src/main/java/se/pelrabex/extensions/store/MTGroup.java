/*
 * An editable group of repository users. Membership changes through addUser and removeUser, while
 * save is documented to store the title.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A group of users of a repository with its stored properties.
 */
public interface MTGroup extends MTGroupHeader {

    /**
     * A new title is stored only by save.
     */
    void setTitle(String title);

    /**
     * @return the users in the group
     */
    List<MTUser> findUsers();

    /**
     * Puts a user of the repository in the group; a member is kept once.
     */
    void addUser(MTUser user);

    /**
     * Takes a user out of the group.
     */
    void removeUser(MTUser user);

    /**
     * Stores the group's title.
     */
    void save();

    /**
     * Removes the group; its users stay users of the repository.
     */
    void remove();
}
