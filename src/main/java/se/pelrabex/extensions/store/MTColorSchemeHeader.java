/*
 * Light form of a colour scheme: expand gives the full scheme and remove deletes it.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a colour scheme.
 */
public interface MTColorSchemeHeader {

    long getID();

    String getTitle();

    /**
     * @return the stored colour scheme
     */
    MTColorScheme expand();

    void remove();
}
