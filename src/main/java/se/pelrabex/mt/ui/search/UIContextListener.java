/*
 * A callback with no payload; listeners read the panel's current context themselves.
 */
package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Is told when the user changes the search context in a {@link UIContextPanel}.
 */
public interface UIContextListener extends EventListener {

    void contextChanged();
}
