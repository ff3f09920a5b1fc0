package se.pelrabex.extensions.ui.modeling;

import se.pelrabex.extensions.type.ModelType;

/**
 * A module's listener on the models opened for modeling; a model's page hands it only models of
 * the types it supports.
 */
public interface ModelListener {

    /**
     * Returns whether this listener wants to follow models of the given type.
     */
    boolean supportsModel(ModelType type);
}
