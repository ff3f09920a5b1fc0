package se.pelrabex.extender;

import java.util.List;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Look-ups over the registered services: the services of a kind, and the model and symbol types
 * that the registered model extensions define. Type ids are matched without regard to case.
 */
public interface ExtensionsHelper {

    /**
     * @param <T> the kind of service
     * @param clazz the interface the services are registered under
     * @return the registered services of that kind, highest ranking first; empty if none
     */
    <T> List<T> getServices(Class<T> clazz);

    /**
     * @return the model types of every registered model extension
     */
    List<ModelType> getModelTypes();

    /**
     * @return the symbol types of every registered model extension
     */
    List<SymbolType> getSymbolTypes();

    /**
     * @param id a model type's id, in any case
     * @return the registered model type of that id, or null if there is none
     */
    ModelType getModelType(String id);

    /**
     * @param id a symbol type's id, in any case ("PROCESS" and "process" name the same type)
     * @return the registered symbol type of that id, or null if there is none
     */
    SymbolType getSymbolType(String id);
}
