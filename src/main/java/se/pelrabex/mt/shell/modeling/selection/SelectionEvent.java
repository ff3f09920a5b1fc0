/*
 * Carries the SelectionModel that fired it as its source, so a listener can read the new selection
 * from the model itself.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventObject;

/**
 * Tells that the selection of a selection model has changed. Its id is {@link #SELECTION_CHANGED}
 * (0), the id the listeners repaint and forward the selection on.
 */
public class SelectionEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The id of an event fired when the selected objects change. */
    public static final int SELECTION_CHANGED = 0;

    private final int id;

    public SelectionEvent(SelectionModel source) {
        super(source);
        this.id = SELECTION_CHANGED;
    }

    @Override
    public SelectionModel getSource() {
        // The cast always holds, since the only constructor accepts nothing but a SelectionModel
        // as its source.
        return (SelectionModel) super.getSource();
    }

    public int getID() {
        return id;
    }
}
