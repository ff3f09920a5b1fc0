package se.pelrabex.extensions.ui;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * A module's contribution of {@link ModelingAction}s to the modeling view: entries of the context
 * menus of vertices and edges, and the actions run by a double click or a key stroke.
 */
public interface ModelingActionProvider {

    /**
     * Returns the actions added to the context menu of a single selected vertex; an empty list
     * for none.
     *
     * @param component the modeling view's component
     * @param p where the menu was asked for, in the component's coordinates
     */
    List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, JComponent component, Point p);

    /**
     * Returns the actions added to the context menu of a single selected edge; an empty list for
     * none.
     */
    List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, JComponent component, Point p);

    /**
     * Returns the action to run on the vertex for the key stroke, or for a double click when the
     * key stroke is null, or null when this provider has none.
     *
     * @param isMouseEvent true for a double click, false for a key stroke
     */
    ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks, boolean isMouseEvent, JComponent component, Point p);

    /**
     * Returns the action to run on the edge; see
     * {@link #getShortcutActionForCompleteVertex(MTCompleteVertex, KeyStroke, boolean, JComponent, Point)}.
     */
    ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean isMouseEvent, JComponent component, Point p);

    /**
     * Returns the action to run on the model, for a double click on an empty spot or a key
     * stroke; see
     * {@link #getShortcutActionForCompleteVertex(MTCompleteVertex, KeyStroke, boolean, JComponent, Point)}.
     */
    ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean isMouseEvent, JComponent component, Point p);
}
