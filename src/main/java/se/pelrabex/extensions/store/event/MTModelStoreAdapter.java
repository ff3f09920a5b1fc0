/*
 * Gives an empty body to each of the six model store callbacks, so a subclass overrides only the
 * events it reacts to. If a method is added to MTModelStoreListener, it needs a body here too, or
 * every subclass breaks.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model store listener that ignores every event, to extend where only some of the events are
 * of interest.
 */
public class MTModelStoreAdapter implements MTModelStoreListener {

    @Override
    public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }

    @Override
    public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }

    /**
     * This callback alone gets a UUID string and a ModelType rather than an MTModel, so an
     * override cannot read the model's other properties.
     */
    @Override
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace,
            MTRepository repo) {
    }

    @Override
    public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }

    @Override
    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }

    @Override
    public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
    }
}
