/*
 * The common identity and metadata of a model or a symbol: a numeric id, a UUID, a title, its
 * type, and when it was created and last changed.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

import se.pelrabex.extensions.type.Type;

/**
 * A model or a symbol of a repository: a stored object with an owner, permissions and revisions,
 * shown in the object info and revision views.
 */
public interface MTDataObject {

    long getID();

    String getUUID();

    String getTitle();

    /**
     * @return the model or symbol type of this object
     */
    Type getType();

    Date getCreated();

    Date getLastModified();
}
