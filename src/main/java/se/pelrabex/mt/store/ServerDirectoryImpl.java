/*
 * Keeps a server's folders as rows of MT_DIRECTORY, each pointing at its parent by id, with null
 * for a top-level folder. all reads every folder at once, the setters change only the object, and
 * save writes it back. remove moves the contents up before deleting the row.
 */
package se.pelrabex.mt.store;

import java.util.List;
import se.pelrabex.extensions.store.MTDirectory;

/**
 * A folder of a repository server ({@code MT_DIRECTORY} of the server's database), holding
 * repositories and other folders.
 */
class ServerDirectoryImpl implements MTDirectory {

    private final ServerConnection c;
    private long id;
    private String name;
    /**
     * Null for a top-level folder, hence a Long rather than a long.
     */
    private Long parentID;

    ServerDirectoryImpl(ServerConnection c, long id, String name, Long parentID) {
        this.c = c;
        this.id = id;
        this.name = name;
        this.parentID = parentID;
    }

    static List<ServerDirectoryImpl> all(ServerConnection c) {
        // getObject keeps a NULL parent as null, where getLong would give 0.
        return c.db().query("SELECT ID, NAME, PARENT_ID FROM MT_DIRECTORY ORDER BY NAME",
                rs -> new ServerDirectoryImpl(c, rs.getLong(1), rs.getString(2), (Long) rs.getObject(3)));
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getAncestorDirectoryId() {
        return parentID;
    }

    @Override
    public void setAncestorDirectory(MTDirectory directory) {
        parentID = directory == null ? null : directory.getID();
    }

    @Override
    public void save() {
        // The id Db.save gives is kept, so a folder made with id 0 gets its stored id here and
        // later saves go to that row.
        id = c.db().save("MT_DIRECTORY", new String[] {"NAME", "PARENT_ID"}, new Object[] {name, parentID}, id);
    }

    /**
     * Removes the folder; what it held moves to the folder it was in.
     */
    @Override
    public void remove() {
        // Folders and repositories move up first, so no row points at the deleted folder; removing
        // a top-level folder passes null, making its contents top-level too.
        c.db().update("UPDATE MT_DIRECTORY SET PARENT_ID = ? WHERE PARENT_ID = ?", parentID, id);
        c.db().update("UPDATE MT_REPOSITORY SET DIRECTORY_ID = ? WHERE DIRECTORY_ID = ?", parentID, id);
        c.db().update("DELETE FROM MT_DIRECTORY WHERE ID = ?", id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by id alone, so two unsaved folders, both with id 0, are equal.
        return o instanceof ServerDirectoryImpl && ((ServerDirectoryImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
