/*
 * The server behind the current repository lists and creates repositories, users, folders and
 * colour schemes. It gives the lite repository that drafts are uploaded to and moves imported
 * drafts out of it. A user or colour scheme made here is not yet stored, so the caller must save
 * it. Header lists are light forms that expand to the full object.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The server that the current repository is stored on: its folders, repositories, users, colour schemes and drafts.
 */
public interface MTServer {

    String getName();

    /**
     * @return the log of the server
     */
    String getServerLog();

    /**
     * Light forms of the repositories; findRepositories returns the full ones.
     */
    List<MTRepositoryHeader> findRepositoryHeaders();

    List<MTRepository> findRepositories();

    /**
     * @return every user of the server, the disabled ones too
     */
    List<MTUser> findUsers();

    /**
     * Creates a user, not yet stored; {@link MTUser#save()} stores it.
     *
     * @param userName the name the user logs in with
     * @return the new user
     */
    MTUser createUser(String userName);

    /**
     * This form takes no folder; the other form places the new repository in the folder with that
     * id.
     */
    MTRepository createRepository(String name, String configuration);

    MTRepository createRepository(String name, long directoryID, String configuration);

    /**
     * @return the repository that drafts are uploaded to
     */
    MTRepository findLiteRepository();

    /**
     * Moves an imported draft out of the lite repository.
     *
     * @param draftID the id of the draft model
     * @param code the code the draft was imported with
     */
    void archiveDraft(long draftID, String code);

    List<MTDirectory> findDirectories();

    /**
     * @param parentID the folder to create it in, null for the top
     */
    MTDirectory createDirectory(String name, Long parentID);

    List<MTColorSchemeHeader> findColorSchemes();

    /**
     * @return the colour scheme with that title, or null
     */
    MTColorSchemeHeader findColorScheme(String title);

    /**
     * @return a new colour scheme, not yet stored
     */
    MTColorScheme createColorScheme();

    /**
     * @return the publish template new profiles start from
     */
    MTPublishTemplate getDefaultPublishTemplate();
}
