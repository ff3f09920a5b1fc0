/*
 * Carries the binder as the event source, plus an integer ID and the page; the ID alone tells
 * opened, closed and selected apart.
 */
package se.pelrabex.extensions.ui;

import java.util.EventObject;

/**
 * Tells a {@link BinderListener} which page of a {@link Binder} was opened (ID 0), closed (ID 1)
 * or selected (ID 2).
 */
public class BinderEvent extends EventObject {

    private final int id;
    /**
     * Transient, so a serialized event drops its page, and getPage returns null after
     * deserialization.
     */
    private final transient Page page;

    /**
     * @param source the binder the event happened in
     * @param id 0 for an opened page, 1 for a closed one, 2 for a selected one
     * @param page the page concerned
     */
    public BinderEvent(Binder source, int id, Page page) {
        super(source);
        this.id = id;
        this.page = page;
    }

    /**
     * Returns 0 for an opened page, 1 for a closed one, 2 for a selected one.
     */
    public int getID() {
        return id;
    }

    /**
     * Returns the page that was opened, closed or selected.
     */
    public Page getPage() {
        return page;
    }
}
