/*
 * The stored form of a user, whose names, password, admin and enabled flags and server privileges
 * are set here; save() stores the user. Groups, the default group and default permissions are kept
 * per repository, so each of those methods takes a repository id.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A user of a repository or server with its stored properties.
 */
public interface MTUser extends MTUserHeader {

    String getUserName();

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setPassword(char[] password);

    boolean hasServerPrivileges(ServerPrivilege... privileges);

    /**
     * @return true if the user holds this privilege in at least one repository of the server
     */
    boolean hasPrivilegesInAnyRepository(RepositoryPrivilege privilege);

    void addPrivilege(ServerPrivilege privilege);

    void removePrivilege(ServerPrivilege privilege);

    void save();

    void setAdmin(boolean admin);

    void setEnabled(boolean enabled);

    /**
     * @return the groups the user is in, in a repository
     */
    List<MTGroupHeader> getGroups(long repositoryID);

    /**
     * @return the group new objects of the user get, in a repository
     */
    MTGroupHeader getDefaultGroup(long repositoryID);

    /**
     * The group set here is the one given to the user's new objects in that repository, as is the
     * permissions value set below.
     */
    void setDefaultGroup(MTGroupHeader group, long repositoryID);

    /**
     * @return the permissions new objects of the user get, in a repository
     */
    MTPermissions getDefaultPermissions(long repositoryID);

    void setDefaultPermissions(MTPermissions permissions, long repositoryID);
}
