/*
 * Wraps one Swing action so that menus and toolbars can treat single actions and groups, which
 * extend this class, alike.
 */
package se.pelrabex.extensions.ui;

import javax.swing.Action;

/**
 * An action offered while modeling, in a context menu or the modeling toolbar: a Swing action
 * whose name, icon, tooltip and enabled state the menus and buttons show.
 */
public class ModelingAction {

    /**
     * Final and set once, though the wrapped Action may still change its own state.
     */
    private final Action swingAction;

    /**
     * @param swingAction the action run when the entry is chosen
     */
    public ModelingAction(Action swingAction) {
        this.swingAction = swingAction;
    }

    /**
     * Returns the Swing action behind this entry; it is shared, not copied.
     */
    public Action getSwingAction() {
        return swingAction;
    }
}
