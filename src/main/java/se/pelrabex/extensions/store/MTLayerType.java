/*
 * A kind of layer that models can show, with a title and a z-order set through setters and stored
 * by save; remove deletes it.
 */
package se.pelrabex.extensions.store;

/**
 * A kind of layer that models of the repository can show, such as a background layer.
 */
public interface MTLayerType {

    String getUUID();

    String getTitle();

    void setZOrder(Integer zOrder);

    /**
     * Renames the layer type; {@link #save()} stores it.
     */
    void setTitle(String title);

    void save();

    void remove();
}
