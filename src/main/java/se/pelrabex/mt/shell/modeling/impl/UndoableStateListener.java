/*
 * Callback with no arguments; the listener must ask the controller for its state.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.EventListener;

/**
 * Is told when what can be undone or redone in a modeling controller changes.
 */
public interface UndoableStateListener extends EventListener {

    void undoableStateChanged();
}
