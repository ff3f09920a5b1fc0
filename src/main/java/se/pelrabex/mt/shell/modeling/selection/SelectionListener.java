/*
 * Callback a SelectionModel invokes with a SelectionEvent after its selected objects change.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventListener;

/**
 * Is told when the selection of a modeling view changes.
 */
public interface SelectionListener extends EventListener {

    void selectionChanged(SelectionEvent evt);
}
