/*
 * Service contract for decorators that add marks to a model's vertices and edges. Only the
 * identity members (UUID, name, icon, hideable) must be implemented. Every drawing and click hook
 * has a default that returns null or does nothing, so a decorator overrides just the hooks it
 * needs. The model renderer asks getDrawable for each vertex and edge. A click reaches onClick
 * only inside the area getClickBounds returns, and getHoverDrawable is asked while the mouse is on
 * a vertex.
 */
package se.pelrabex.extensions.renderer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Draws extra marks on the symbols of a model (a prefix label, ...), registered as a service;
 * the user can hide the hideable ones in the view settings.
 */
public interface ModelDecorator {

    /**
     * @return the decorator's UUID, by which the view settings remember it
     */
    UUID getUUID();

    /**
     * @return the decorator's name, shown in the view settings
     */
    String getName();

    /**
     * @return the decorator's icon, shown in the view settings
     */
    Icon getIcon();

    /**
     * @return whether the user can hide the decorator
     */
    boolean isHideable();

    /**
     * @param vertex a vertex
     * @return the area of the vertex's decoration that reacts to clicks, or null if none does
     */
    default Rectangle getClickBounds(MTCompleteVertex vertex) {
        // With this default of null, onClick is never called for this decorator's vertices unless
        // it is overridden too.
        return null;
    }

    /**
     * Told of a click inside {@link #getClickBounds}; only called where that is not null.
     * @param vertex the vertex clicked
     * @param component the view's component
     * @param point where the click was, in model coordinates
     */
    default void onClick(MTCompleteVertex vertex, JComponent component, Point point) {
    }

    /**
     * @param vertex the vertex under the mouse
     * @param point where the mouse is, in model coordinates
     * @return what to draw over the vertex while the mouse is on it, or null for nothing
     */
    default Drawable getHoverDrawable(MTCompleteVertex vertex, Point point) {
        return null;
    }

    /**
     * @param vertex a vertex
     * @return the decoration the model renderer paints over the vertex, laid out in its bounds,
     *         or null for none
     */
    default Drawable getDrawable(MTCompleteVertex vertex) {
        return null;
    }

    /**
     * @param edge an edge
     * @return the decoration the model renderer paints over the edge, laid out in the bounds of
     *         its path, or null for none
     */
    default Drawable getDrawable(MTCompleteEdge edge) {
        // A decorator that only marks vertices needs no override here, and edges then get no
        // decoration from it.
        return null;
    }
}
