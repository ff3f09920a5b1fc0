/*
 * Layer of a model tied to its layer type, with an opacity from 0 to 1 for drawing its vertices.
 */
package se.pelrabex.extensions.store;

/**
 * A layer of a model with the layer type it shows.
 */
public interface MTCompleteLayer {

    MTLayerType getLayerType();

    /**
     * @return how opaque the vertices of this layer are drawn, from 0 to 1
     */
    float getOpacity();

    void setOpacity(float opacity);
}
