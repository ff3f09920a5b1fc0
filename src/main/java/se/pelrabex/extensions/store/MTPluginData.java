/*
 * Raw bytes that a plug-in keeps on a repository, read and replaced as a whole and stored by save.
 */
package se.pelrabex.extensions.store;

/**
 * Data that a plug-in stores on a repository under a key.
 */
public interface MTPluginData {

    byte[] getBinaryContent();

    void setBinaryContent(byte[] content);

    void save();
}
