/*
 * Lets code written against MTServer list, find and create colour schemes in a local store, which
 * has no repository server. The schemes come from the store's colour profiles folder, which is
 * read afresh on every call, so ids and titles always match the folder at that moment. Every user,
 * repository, folder, draft, log and template request throws an UnsupportedOperationException
 * built by serverOnly.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import galvovan.language.Babel;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUser;

/**
 * What a local store offers in place of a server: the colour schemes, which are the
 * {@code .clr} files of the colour profiles folder, listed by title with ids from 1 in that
 * order. Repositories, folders, drafts and templates live only on repository servers.
 */
class LocalServer implements MTServer {

    /**
     * Store that supplies the colour profiles folder.
     */
    private final DerbyStore s;

    LocalServer(DerbyStore s) {
        this.s = s;
    }

    @Override
    public String getName() {
        // The name is read from the current language bundle, so it follows the user's chosen
        // language.
        return Babel.getInstance().getLanguageBundle().getString("se.pelrabex.mt.store.localServer");
    }

    @Override
    public List<MTColorSchemeHeader> findColorSchemes() {
        File dir = s.colorProfilesDirectory();
        // File.list returns null when the folder is missing or cannot be read; that case gives an
        // empty list rather than an error.
        String[] names = dir.list((d, n) -> n.endsWith(".clr"));
        List<MTColorSchemeHeader> list = new ArrayList<>();
        if (names != null) {
            // Ids follow the sorted position, so adding or removing a file can shift the ids of
            // later schemes: "b.clr" and "A.clr" become A with id 1 and b with id 2.
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < names.length; i++) {
                // Drops the four characters of ".clr", so "Dark.clr" gets the title "Dark".
                list.add(new FileColorScheme(dir, i + 1, names[i].substring(0, names[i].length() - 4)));
            }
        }
        return list;
    }

    @Override
    public MTColorSchemeHeader findColorScheme(String title) {
        // Scans the folder again on each call and compares titles exactly, case included; no match
        // gives null.
        for (MTColorSchemeHeader h : findColorSchemes()) {
            if (h.getTitle().equals(title)) {
                return h;
            }
        }
        return null;
    }

    @Override
    public MTColorScheme createColorScheme() {
        // Id 0 and a null title mark a scheme that has no file in the folder yet.
        return new FileColorScheme(s.colorProfilesDirectory(), 0, null);
    }

    /**
     * Returns the exception instead of throwing it, so that each method can end with "throw
     * serverOnly()" and still compile.
     */
    private static UnsupportedOperationException serverOnly() {
        return new UnsupportedOperationException("A local store has no repository server");
    }

    @Override
    public String getServerLog() {
        throw serverOnly();
    }

    @Override
    public List<MTUser> findUsers() {
        throw serverOnly();
    }

    @Override
    public MTUser createUser(String userName) {
        throw serverOnly();
    }

    @Override
    public List<MTRepositoryHeader> findRepositoryHeaders() {
        throw serverOnly();
    }

    @Override
    public List<MTRepository> findRepositories() {
        throw serverOnly();
    }

    @Override
    public MTRepository createRepository(String name, String configuration) {
        throw serverOnly();
    }

    @Override
    public MTRepository createRepository(String name, long directoryID, String configuration) {
        throw serverOnly();
    }

    @Override
    public MTRepository findLiteRepository() {
        throw serverOnly();
    }

    @Override
    public void archiveDraft(long draftID, String code) {
        throw serverOnly();
    }

    @Override
    public List<MTDirectory> findDirectories() {
        throw serverOnly();
    }

    @Override
    public MTDirectory createDirectory(String name, Long parentID) {
        throw serverOnly();
    }

    @Override
    public MTPublishTemplate getDefaultPublishTemplate() {
        throw serverOnly();
    }
}
