package se.pelrabex.extensions.store.event;

/**
 * The notice that a list was saved with changes, passed to {@link MTListListener#listChanged}
 * together with the list as it is now; the listeners read the new state from the list itself.
 */
public class ListChangeEvent {
}
