package se.pelrabex.extensions.type;

/**
 * A type of object that a model extension defines: a model type, a symbol type or an edge type.
 */
public interface Type {

    /**
     * @return the type's id, e.g. "PROCESS_MODEL"
     */
    String getID();

    /**
     * @return the type's name in the current language
     */
    String getName();

    /**
     * @return the model extension that defines the type
     */
    ModelExtension definedBy();
}
