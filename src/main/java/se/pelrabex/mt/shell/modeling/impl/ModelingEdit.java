/*
 * Forms the base of one undoable model change. It holds the model, the selection and the handler
 * for storing failures. Subclasses implement save, call queueSave for each object they change, and
 * call fireChange to notify the model's listeners with the event id from getChangeID. The language
 * getters just pass through to the model.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.AbstractUndoableEdit;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;

/**
 * One undoable change of a model in the editor. {@link #save()} makes the change and stores it;
 * undo and redo put the model back and forth and tell the model's listeners.
 */
public abstract class ModelingEdit extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;

    private final DefaultModelingModel model;
    private final Selection selection;
    /**
     * May be null, in which case queueSave logs a failed symbol save instead of reporting it.
     */
    private final MTRemoteChangeHandler exceptionHandler;

    /**
     * @param model the model the edit changes
     * @param selection the selection the edit works on, or null
     * @param exceptionHandler told when storing the change fails
     */
    public ModelingEdit(DefaultModelingModel model, Selection selection,
            MTRemoteChangeHandler exceptionHandler) {
        this.model = model;
        this.selection = selection;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Makes the change and queues it for storing.
     */
    public abstract void save();

    public DefaultModelingModel getModel() {
        return model;
    }

    public Selection getSelection() {
        return selection;
    }

    public MTRemoteChangeHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public Collection<MTLanguage> getLanguages() {
        return model.getLanguages();
    }

    public MTLanguage getCurrentLanguage() {
        return model.getLanguage();
    }

    /**
     * @return the id of the model event that tells of this change
     */
    protected int getChangeID() {
        // Subclasses override this to report a different event id, and fireChange sends whatever
        // it returns.
        return ModelingModelEvent.CHANGED;
    }

    /**
     * Queues the storing of a changed vertex, edge, symbol or layer type.
     */
    protected void queueSave(Object changed) {
        // Dispatches on the runtime type. Vertices and edges are queued with the handler, while
        // symbols and layer types are saved directly. Any other object is silently ignored.
        if (changed instanceof MTCompleteVertex) {
            ((MTCompleteVertex) changed).queueSave(exceptionHandler);
        } else if (changed instanceof MTCompleteEdge) {
            ((MTCompleteEdge) changed).queueSave(exceptionHandler);
        } else if (changed instanceof MTCompleteSymbol) {
            try {
                ((MTCompleteSymbol) changed).save();
            } catch (MTRemoteChangeException ex) {
                // With no handler the failure is logged at SEVERE with no message.
                if (exceptionHandler != null) {
                    exceptionHandler.remoteChangeException(ex);
                } else {
                    Logger.getLogger(ModelingEdit.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else if (changed instanceof MTLayerType) {
            ((MTLayerType) changed).save();
        }
    }

    /**
     * Tells the model's listeners that the model changed.
     */
    protected void fireChange() {
        // Passes the stored selection, which may be null, along with the event id.
        model.fireModelChanged(getChangeID(), selection, false);
    }
}
