package se.pelrabex.extensions.renderer;

import java.awt.Graphics2D;

/**
 * Makes the renderers that paint models and drawables, for each flavor (type of target) it
 * supports.
 */
public interface RendererService {

    /**
     * @return the flavor painted on screen and into images
     */
    Class<Graphics2D> getDefaultFlavor();

    /**
     * @param <T> the flavor
     * @param flavor the type of target painted on
     * @return a new model renderer for that flavor
     */
    <T> ModelRenderer<T> createModelRenderer(Class<T> flavor);

    /**
     * @param flavor the type of target painted on
     * @return a new drawable renderer for that flavor
     */
    DrawableRenderer createDrawableRenderer(Class<?> flavor);
}
