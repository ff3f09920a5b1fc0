/*
 * The light form of a model for lists and trees: identity, title, prefix, type and type id, dates,
 * owner and last editor, and whether its revision is locked. expand gives the stored properties as
 * MTModel, and load gives the model with its diagram as MTCompleteModel. findAttributeByType reads
 * a single attribute value by the UUID of its type.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

import se.pelrabex.extensions.type.ModelType;

/**
 * The light form of a model: its identity and the few fields lists and trees show.
 */
public interface MTModelHeader {

    long getID();

    String getUUID();

    String getTitle();

    ModelType getType();

    /**
     * @return the id of the model type
     */
    String getTypeID();

    /**
     * @return the prefix shown before the title, or null
     */
    String getPrefix();

    Date getCreated();

    Date getLastModified();

    String getOwnerName();

    String getLastModifiedByName();

    boolean isRevisionLocked();

    /**
     * @return the stored properties of this model
     */
    MTModel expand();

    /**
     * @return this model with its diagram
     */
    MTCompleteModel load();

    /**
     * @param typeUUID the UUID of an attribute type
     * @return the value of that attribute type on this object, or null
     */
    MTAttribute findAttributeByType(String typeUUID);
}
