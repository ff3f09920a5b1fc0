/*
 * Light view of a status: its id, UUID and title.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a status that symbols and models can be set to.
 */
public interface MTStatusHeader {

    long getID();

    String getUUID();

    String getTitle();
}
