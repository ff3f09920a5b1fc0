package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.Future;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Takes in data dropped on the model editor (files, images, ...), on the model, on a vertex or on
 * a vertex's symbol.
 */
public interface DropImport {

    /**
     * @param flavor the flavor of the dropped data
     * @param target the model dropped on
     * @return whether this import takes data of that flavor on a model
     */
    boolean canImport(DataFlavor flavor, MTCompleteModel target);

    /**
     * @param flavor the flavor of the dropped data
     * @param target the vertex dropped on
     * @return whether this import takes data of that flavor on a vertex
     */
    boolean canImport(DataFlavor flavor, MTCompleteVertex target);

    /**
     * @param flavor the flavor of the dropped data
     * @param target the symbol of the vertex dropped on
     * @return whether this import takes data of that flavor on a symbol
     */
    boolean canImport(DataFlavor flavor, MTCompleteSymbol target);

    /**
     * @param data the dropped data, of the flavor's representation class
     * @param flavor the flavor of the data
     * @param target the model dropped on
     * @return whether the import succeeded, once it has finished
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel target);

    /**
     * @param data the dropped data, of the flavor's representation class
     * @param flavor the flavor of the data
     * @param target the vertex dropped on
     * @return whether the import succeeded, once it has finished
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex target);

    /**
     * @param data the dropped data, of the flavor's representation class
     * @param flavor the flavor of the data
     * @param target the symbol of the vertex dropped on
     * @return whether the import succeeded, once it has finished
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol target);
}
