/*
 * Answers the editor's shortcut queries for vertices and edges and nothing else. A vertex or edge
 * query first passes the gesture test in opens. Then open looks up the object's breakdowns, drops
 * the model being edited, and returns an action only if any remain; null tells the editor that
 * this provider does not handle the gesture. The action opens a single breakdown directly or lists
 * several in a popup.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;

/**
 * The model editor's own shortcuts, of the modeling-tool-ui module: a double click or Enter on a
 * symbol or a relation that is broken down opens its breakdown, as Ctrl+B does (one directly,
 * several from a list); on one that is not, the editor renames it, as it does when no provider
 * answers. It adds no context menu entries.
 */
public class BreakdownActionProvider implements ModelingActionProvider {

    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, JComponent component, Point p) {
        return Collections.emptyList();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, JComponent component, Point p) {
        return Collections.emptyList();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        if (!opens(ks, isMouseEvent)) {
            return null;
        }
        // The lookup runs inside open, which is reached only after the gesture test, so other keys
        // never trigger a breakdown query.
        return open(() -> vertex.getSymbol().findBreakdownHeaders(), vertex.getModel(), component, p);
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        if (!opens(ks, isMouseEvent)) {
            return null;
        }
        return open(edge::findBreakdownHeaders, edge.getModel(), component, p);
    }

    /**
     * Shortcuts on the model itself are never answered.
     */
    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks,
            boolean isMouseEvent, JComponent component, Point p) {
        return null;
    }

    /**
     * @return true for a double click, or Enter without modifiers
     */
    private static boolean opens(KeyStroke ks, boolean isMouseEvent) {
        // Any mouse event counts; only keystrokes are filtered further.
        if (isMouseEvent) {
            return true;
        }
        // A null keystroke, a released or typed Enter, or Enter with any modifier such as Shift is
        // refused.
        return ks != null && ks.getKeyCode() == KeyEvent.VK_ENTER && ks.getModifiers() == 0
                && ks.getKeyEventType() == KeyEvent.KEY_PRESSED;
    }

    /**
     * @return an action opening the breakdowns other than the model the object lies in, or null
     *         when there are none
     */
    private static ModelingAction open(Supplier<List<MTModelHeader>> breakdowns, MTCompleteModel current,
            JComponent component, Point p) {
        // Models are compared by UUID, not by equals, and with no current model nothing is
        // dropped. Example: breakdowns [M1, M2] of an object in M1 leave [M2].
        List<MTModelHeader> models = breakdowns.get().stream()
                .filter(m -> current == null || !m.getUUID().equals(current.getUUID()))
                .collect(Collectors.toList());
        if (models.isEmpty()) {
            return null;
        }
        // The list is fixed now, so running the action later opens the models found at this
        // moment.
        return new ModelingAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The Shell is looked up when the action runs, not when it is built; with no Shell
                // service the action does nothing.
                Shell shell = ExtensionFramework.getService(Shell.class);
                if (shell == null) {
                    return;
                }
                if (models.size() == 1) {
                    shell.open(models.get(0));
                } else {
                    // The popup is placed at p relative to the component the gesture came from.
                    new BreakdownsPopup(shell, models).show(component, p.x, p.y);
                }
            }
        });
    }
}
