package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * How a colour scheme changes the colours of one symbol variant.
 */
public interface MTColorTransformer {

    /**
     * @param color a colour the drawable paints with
     * @return the colour painted instead
     */
    Color transform(Color color);
}
