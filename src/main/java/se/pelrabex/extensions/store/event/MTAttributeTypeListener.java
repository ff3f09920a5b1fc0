package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTAttributeType;

/**
 * Listens for the attribute types of a repository being connected to or removed from models and
 * symbol types.
 */
public interface MTAttributeTypeListener {

    /**
     * An attribute type was connected to or removed from models or a symbol type.
     *
     * @param type the attribute type as changed
     */
    void attributeTypeChanged(MTAttributeType type);
}
