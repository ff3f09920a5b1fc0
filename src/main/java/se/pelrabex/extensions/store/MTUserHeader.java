/*
 * Light view of a user: names, admin and enabled flags, and a privilege check in the current
 * repository. It also defines the two kinds of privilege, those held per repository and those held
 * server-wide.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a user of a repository or server.
 */
public interface MTUserHeader {

    String getFirstName();

    String getLastName();

    String getFullName();

    boolean isAdmin();

    boolean isEnabled();

    /**
     * @return true if the user holds all of these privileges in the current repository
     */
    boolean hasPrivileges(RepositoryPrivilege... privileges);

    /**
     * A right a user can hold in one repository.
     */
    enum RepositoryPrivilege {
        EXPORT_DATA,
        LANGUAGE_EDIT,
        MANAGE_LAYERS,
        MANAGE_LISTS,
        MANAGE_USERS,
        THROW_OUT
    }

    /**
     * A right a user can hold on the whole server.
     */
    enum ServerPrivilege {
        /**
         * Server privileges are checked with MTUser.hasServerPrivileges, not by hasPrivileges
         * here.
         */
        ACCEPT_DRAFTS,
        MANAGE_REPOSITORIES
    }
}
