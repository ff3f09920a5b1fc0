/*
 * A server folder that can be renamed, moved under another folder, saved and removed; the parent
 * is read as an id but set as a folder object.
 */
package se.pelrabex.extensions.store;

/**
 * A folder on a server that holds repositories and other folders.
 */
public interface MTDirectory {

    long getID();

    String getName();

    void setName(String name);

    /**
     * @return the id of the folder this one is in, or null at the top
     */
    Long getAncestorDirectoryId();

    void setAncestorDirectory(MTDirectory directory);

    void save();

    void remove();
}
