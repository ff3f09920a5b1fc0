package se.pelrabex.extensions.ui.widgets;

/**
 * A {@link ChooserWidget} in which the user may choose several values at once.
 *
 * @param <T> the type of the values chosen
 */
public interface MultiChooserWidget<T> extends ChooserWidget<T> {

    /**
     * Hands every value chosen now to the callback, or an empty list.
     */
    void findChosenValues(ChooserCallback<T> callback);
}
