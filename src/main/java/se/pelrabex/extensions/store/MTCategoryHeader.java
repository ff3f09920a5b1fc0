/*
 * Light form of a category: its numeric id, UUID and title.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a category that symbols and models can be sorted into.
 */
public interface MTCategoryHeader {

    long getID();

    String getUUID();

    String getTitle();
}
