/*
 * A repository image that is named and given its pixel data through setters, then stored by save.
 */
package se.pelrabex.extensions.store;

import java.awt.image.BufferedImage;

/**
 * An image stored in a repository.
 */
public interface MTImage {

    String getUUID();

    void setName(String name);

    void setImageData(BufferedImage image);

    void save();
}
