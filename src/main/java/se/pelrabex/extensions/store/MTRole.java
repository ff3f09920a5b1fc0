/*
 * A repository role is a title and a set of repository privileges, held by users. The setters
 * change the title and privileges and save() stores them. Membership is managed through addUser
 * and removeUser, and remove() deletes the role while its users stay in the repository.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * A role in a repository: a named set of repository privileges given to users.
 */
public interface MTRole {

    String getTitle();

    void setTitle(String title);

    /**
     * @return the privileges the role gives
     */
    Set<RepositoryPrivilege> getPrivileges();

    void setPrivileges(Set<RepositoryPrivilege> privileges);

    /**
     * @return the users that have the role
     */
    List<MTUser> findUsers();

    /**
     * Gives the role to a user of the repository; a user that has it is kept once.
     */
    void addUser(MTUser user);

    /**
     * Takes the role from a user.
     */
    void removeUser(MTUser user);

    /**
     * Stores the role's title and privileges.
     */
    void save();

    /**
     * Removes the role; its users stay users of the repository.
     */
    void remove();
}
