/*
 * Abstract base for a context chooser: subclasses hold the user's choice, return it on request,
 * clear it, and tell registered listeners when it changes.
 */
package se.pelrabex.mt.ui.search;

import javax.swing.JPanel;

/**
 * A panel in which the user chooses the context of a search (for example categories or lists);
 * a {@link UISearchField} shows it in a popup and searches again when the context changes.
 *
 * @param <C> the type of the search context
 */
public abstract class UIContextPanel<C> extends JPanel {

    /**
     * @return the context the user has chosen now
     */
    public abstract C getContext();

    /**
     * Listeners must be told of every change; a search field schedules a new search from that
     * call.
     */
    public abstract void addContextListener(UIContextListener listener);

    /**
     * Clears the user's choices, back to an empty context.
     */
    public abstract void clearContext();
}
