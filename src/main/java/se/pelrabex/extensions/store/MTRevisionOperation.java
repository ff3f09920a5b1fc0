/*
 * A revision operation is prepared on a model or symbol and run later. The caller reads its type
 * and the models and symbols it reaches, checks hasLocks(), and then calls performOperation with a
 * log message.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A revision operation (create, lock or change revision) prepared on a model or symbol: the objects
 * it affects, to be performed with a log message.
 */
public interface MTRevisionOperation {

    OperationType getOperationType();

    List<MTModel> getModels();

    /**
     * Together with getModels, gives every object that performOperation changes.
     */
    List<MTSymbol> getSymbols();

    /**
     * @return true if the operation holds the locks on its objects that it needs to be performed
     */
    boolean hasLocks();

    /**
     * Performs the operation on all affected objects.
     *
     * @param message the message for the revision log
     */
    void performOperation(String message);

    /**
     * The kind of a revision operation.
     */
    enum OperationType {
        CREATE_REVISION,
        LOCK_REVISION,
        CHANGE_REVISION,
    REVERT_TO_REVISION
    }
}
