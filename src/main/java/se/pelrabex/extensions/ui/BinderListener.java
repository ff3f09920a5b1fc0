package se.pelrabex.extensions.ui;

import java.util.EventListener;

/**
 * Listens to a {@link Binder} for pages being opened, selected and closed.
 */
public interface BinderListener extends EventListener {

    /**
     * A page was opened (event ID 0).
     */
    void pageOpened(BinderEvent evt);

    /**
     * A page was closed (event ID 1).
     */
    void pageClosed(BinderEvent evt);

    /**
     * A page was selected (event ID 2).
     */
    void pageSelected(BinderEvent evt);
}
