/*
 * Light view of a symbol with the fields that lists and trees show: ids, title, type and variant,
 * dates and user names. expand() gives the stored symbol.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The light form of a symbol: its identity and the few fields lists and trees show.
 */
public interface MTSymbolHeader {

    long getID();

    String getUUID();

    String getTitle();

    /**
     * getType gives the type object, while getTypeID gives its id as a string.
     */
    SymbolType getType();

    /**
     * @return the id of the symbol type
     */
    String getTypeID();

    SymbolVariant getVariant();

    Date getCreated();

    Date getLastModified();

    String getOwnerName();

    String getLastModifiedByName();

    /**
     * @return the stored properties of this symbol
     */
    MTSymbol expand();

    /**
     * @param typeUUID the UUID of an attribute type
     * @return the value of that attribute type on this object, or null
     */
    MTAttribute findAttributeByType(String typeUUID);
}
