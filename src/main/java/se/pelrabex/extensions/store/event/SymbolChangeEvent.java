/*
 * Holds one int, fixed at construction and read back unchanged, that tells listeners what kind of
 * symbol change happened.
 */
package se.pelrabex.extensions.store.event;

/**
 * Describes a change of a symbol, passed to {@link MTSymbolStoreListener#symbolChanged} together
 * with the symbol. Its event type is a bare number that listeners compare: 1 tells that the
 * symbol itself was changed and saved, so whatever filters symbols must match it again.
 */
public class SymbolChangeEvent {

    /**
     * Final and never checked, so any int is accepted; listeners compare it by value.
     */
    private final int eventType;

    /**
     * Creates an event.
     *
     * @param eventType what changed
     */
    public SymbolChangeEvent(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns what changed.
     *
     * @return the event type
     */
    public int getEventType() {
        return eventType;
    }
}
