/*
 * A Future that is complete from construction, so an import that finishes at once can report its
 * outcome through the same asynchronous contract as one running in the background.
 */
package se.pelrabex.extensions.datatransfer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The result of a drop import that is known at once: a finished future holding whether the import
 * succeeded.
 */
public class DropResult implements Future<Boolean> {

    private final boolean result;

    /**
     * @param result whether the import succeeded
     */
    public DropResult(boolean result) {
        this.result = result;
    }

    /**
     * A finished result cannot be cancelled.
     * @return false
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Boolean get() {
        // Never blocks: the value was fixed in the constructor, and the timed form below likewise
        // ignores its timeout and unit.
        return result;
    }

    @Override
    public Boolean get(long timeout, TimeUnit unit) {
        return result;
    }
}
