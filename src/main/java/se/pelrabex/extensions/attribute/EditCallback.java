package se.pelrabex.extensions.attribute;

/**
 * Told by an attribute editor when its editing starts, stops (the value is kept) or is cancelled.
 */
public interface EditCallback {

    /** Editing has started. */
    void started();

    /** Editing has stopped; the edited value is to be kept. */
    void stopped();

    /** Editing was cancelled; the edited value is to be dropped. */
    void cancelled();
}
