package se.pelrabex.extensions.ui.selectors;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * A component in which the user picks one piece of content (a model, a symbol, ...) from the
 * repository; a dialog places its UI and follows its changes.
 *
 * @param <T> the type of the content picked
 */
public interface SingleSelector<T> {

    /**
     * Returns the component that shows the selector.
     */
    JComponent getSelectorUI();

    /**
     * Adds a listener told whenever the selection changes or content is chosen.
     */
    void addChangeListener(ChangeListener l);

    /**
     * Returns whether some content is selected now.
     */
    boolean isContentSelected();

    /**
     * Returns whether the user has chosen the selected content outright (for example by a double
     * click), so it can be taken without a confirmation.
     */
    boolean isContentChosen();

    /**
     * Returns the selected content, or null.
     */
    T getSelectedContent();
}
