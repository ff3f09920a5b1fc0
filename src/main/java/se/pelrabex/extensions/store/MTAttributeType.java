/*
 * Full form of an attribute type: the header plus where the type is shown. It can be shown on
 * models and on symbol types, each at a position, and per pair of model type and object type. The
 * connect and remove methods and setVisibility change this object, and save stores those changes.
 */
package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * An attribute type of the repository: the name, data type and settings of a property objects can
 * carry, and which model and symbol types show it.
 */
public interface MTAttributeType extends MTAttributeTypeHeader {

    /**
     * @return true if models show this attribute type
     */
    boolean isConnectedToModels();

    /**
     * @return the position of this attribute type among those of models
     */
    int getConnectedToModelPosition();

    /**
     * Lets models show this attribute type, last among those they show.
     */
    void connectToModels();

    /**
     * Lets models show this attribute type at a position.
     */
    void connectToModels(int position);

    /**
     * Counterpart of the two connectToModels methods.
     */
    void removeFromModels();

    /**
     * Lets symbols of a type show this attribute type, last among those they show.
     */
    void connectToSymbolType(SymbolType type);

    /**
     * Lets symbols of a type show this attribute type at a position.
     */
    void connectToSymbolType(SymbolType type, int position);

    /**
     * Counterpart of connectToSymbolType; it takes the symbol type out of what
     * getConnectedSymbolTypes maps.
     */
    void removeFromSymbolType(SymbolType type);

    /**
     * @return the symbol types that show this attribute type, with its position among theirs
     */
    Map<SymbolType, Integer> getConnectedSymbolTypes();

    /**
     * @return true if this attribute type is shown on objects of a type in models of a type
     */
    boolean isVisible(ModelType modelType, Type objectType);

    /**
     * Sets what isVisible reports for the same pair of model type and object type.
     */
    void setVisibility(ModelType modelType, Type objectType, boolean visible);

    /**
     * Stores the connections and visibility set on this attribute type.
     */
    void save();
}
