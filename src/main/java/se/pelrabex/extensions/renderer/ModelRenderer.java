package se.pelrabex.extensions.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Paints a whole model (its vertices, edges and decorations) onto a target of one flavor.
 *
 * @param <T> the flavor, the type of target painted on, e.g. Graphics2D
 */
public interface ModelRenderer<T> {

    /**
     * @param model the model to paint
     */
    void setModel(MTCompleteModel model);

    /**
     * @param layers the layers whose objects are painted
     */
    void setLayers(Collection<? extends MTCompleteLayer> layers);

    /**
     * @param languages the languages whose texts are painted
     */
    void setLanguages(Collection<? extends MTLanguage> languages);

    /**
     * @param colorScheme the colour scheme to paint with, or null
     */
    void setColorScheme(MTColorScheme colorScheme);

    /**
     * @param decorators the decorators whose marks are painted
     */
    void setDecorators(List<ModelDecorator> decorators);

    /**
     * @param clip the area to paint, in model coordinates, or null for the whole model
     */
    void setClip(Shape clip);

    /**
     * @return the area painted, or null for the whole model
     */
    Shape getClip();

    /**
     * @param color the background colour, or null for none
     */
    void setBackgroundColor(Color color);

    /**
     * @param name a rendering setting's name, e.g. "use.shadows"
     * @param value its value
     */
    void setAttribute(String name, Object value);

    /**
     * @param name a rendering setting's name
     * @return its value, or null if it is not set
     */
    Object getAttribute(String name);

    /**
     * @return the size the whole model takes
     */
    Dimension getDimension();

    /**
     * Paints the model.
     * @param target what to paint on
     */
    void render(T target);

    /**
     * Paints some of the model's objects without a view, inside margins.
     * @param target what to paint on
     * @param vertices the vertices to paint
     * @param edges the edges to paint
     * @param insets the margins around them
     */
    void headlessRender(T target, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges, Insets insets);
}
