/*
 * Offers one context-menu action on a lane holder of a model whose type has lanes. The action
 * lines the model's lanes up through Swimlanes.align, saves each lane that call returns and
 * repaints the component the menu was opened on. Edges get no actions, and no key or mouse
 * shortcut is ever bound.
 */
package se.pelrabex.swimlane.ui;

import galvovan.language.Babel;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.swimlane.Swimlanes;

/**
 * The swimlane actions of a lane's context menu, which the menu puts with the lane's appearance
 * (it finds this provider by its class name): lining the lanes of the swimlane model up. It has
 * no shortcuts.
 */
public class ActionProvider implements ModelingActionProvider {

    /**
     * Looked up once when the class loads and shared by every action it builds.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, JComponent component, Point p) {
        MTCompleteModel model = vertex.getModel();
        // A vertex without a model, a model whose type has no lanes, or a vertex that holds
        // nothing gives an empty list, so the menu shows no swimlane entry.
        if (model == null || !Swimlanes.hasLanes(model.getType()) || !vertex.isHolder()) {
            return Collections.emptyList();
        }
        Action align = new AbstractAction(langBundle.getString("Swimlanes.align")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The handler is read from the action's own values each time it runs; when nothing
                // was put under "error-handler", a failing save is dropped without notice.
                MTRemoteChangeHandler errors = (MTRemoteChangeHandler) getValue("error-handler");
                for (MTCompleteVertex lane : Swimlanes.align(model)) {
                    // Each lane is saved on its own, so a lane whose save fails does not stop the
                    // others from being saved.
                    try {
                        lane.save();
                    } catch (MTRemoteChangeException ex) {
                        if (errors != null) {
                            errors.remoteChangeException(ex);
                        }
                    }
                }
                // Repaints once after every lane is handled, whether or not some saves failed.
                component.repaint();
            }
        };
        align.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Swimlanes.align.tooltip"));
        List<ModelingAction> actions = new ArrayList<>();
        actions.add(new ModelingAction(align));
        return actions;
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, JComponent component, Point p) {
        return Collections.emptyList();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        // Null tells the caller that no shortcut applies; the edge and model methods below answer
        // the same way.
        return null;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        return null;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        return null;
    }
}
