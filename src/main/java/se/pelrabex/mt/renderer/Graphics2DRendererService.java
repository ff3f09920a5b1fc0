/*
 * Hands out renderers that paint only on a Graphics2D. Both factory methods check the requested
 * flavor first. Each model renderer reads the drawable factories through a method reference, so it
 * always sees the list set last, not the one current when it was made.
 */
package se.pelrabex.mt.renderer;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;

/**
 * The renderer service of the renderer module: it paints models and drawables on a Graphics2D,
 * the one flavor it supports, and takes the end marks of the edges from the drawable factories.
 */
public class Graphics2DRendererService implements RendererService {

    /**
     * Volatile so that a list set by the binder's thread is seen by the threads that paint; the
     * list is only ever replaced whole, never changed in place.
     */
    private volatile List<DrawableFactory> drawableFactories = new ArrayList<>();

    /**
     * Called by the service binder with the drawable factories there are now.
     */
    public void setDrawableFactories(DrawableFactory[] factories) {
        // The array is copied into a new list, so later writes to the caller's array do not show;
        // null stands for no factories and gives an empty list.
        drawableFactories = factories == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(factories));
    }

    /**
     * @return the drawable factories there are now
     */
    List<DrawableFactory> getDrawableFactories() {
        return drawableFactories;
    }

    @Override
    public Class<Graphics2D> getDefaultFlavor() {
        return Graphics2D.class;
    }

    /**
     * @throws IllegalArgumentException if the flavor is not Graphics2D
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> ModelRenderer<T> createModelRenderer(Class<T> flavor) {
        checkFlavor(flavor);
        // The unchecked cast holds because checkFlavor lets through only Graphics2D or one of its
        // supertypes, and the renderer paints on a Graphics2D.
        return (ModelRenderer<T>) new Graphics2DModelRenderer(new Graphics2DDrawableRenderer(),
                this::getDrawableFactories);
    }

    /**
     * @throws IllegalArgumentException if the flavor is not Graphics2D
     */
    @Override
    public DrawableRenderer createDrawableRenderer(Class<?> flavor) {
        checkFlavor(flavor);
        return new Graphics2DDrawableRenderer();
    }

    private static void checkFlavor(Class<?> flavor) {
        // isAssignableFrom passes Graphics2D itself and any of its supertypes, such as
        // java.awt.Graphics or Object, and rejects subclasses and unrelated classes.
        if (flavor == null || !flavor.isAssignableFrom(Graphics2D.class)) {
            throw new IllegalArgumentException("Unsupported flavor " + flavor);
        }
    }
}
