package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Listens for the models of a workspace being added and removed, and for their revisions being
 * locked, created and changed.
 */
public interface MTModelStoreListener {

    /**
     * A model was added.
     *
     * @param model     the new model
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo);

    /**
     * A model was stored with changes: its title, prefix, status or other properties, or its
     * diagram; its last modified time is the time of that store.
     *
     * @param model     the model as stored
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo);

    /**
     * A model was removed.
     *
     * @param modelUUID the UUID of the removed model
     * @param type      its model type
     * @param workspace the workspace that held it
     * @param repo      the repository of that workspace
     */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo);

    /**
     * The revision of a model was locked.
     *
     * @param model     the model
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo);

    /**
     * A revision of a model was created.
     *
     * @param model     the model
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo);

    /**
     * The revision of a model was changed (opened for change again or reverted).
     *
     * @param model     the model
     * @param workspace the workspace that holds it
     * @param repo      the repository of that workspace
     */
    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo);
}
