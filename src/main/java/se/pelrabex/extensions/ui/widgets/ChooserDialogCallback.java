package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Receives the outcome of a chooser dialog made by
 * {@link WidgetFactory#createChooserDialog(Class, boolean, ChooserFilter, ChooserDialogCallback, java.awt.Window, boolean, boolean)}:
 * either the chosen values or a cancel.
 *
 * @param <T> the type of the values chosen
 */
public interface ChooserDialogCallback<T> extends ChooserCallback<T> {

    /**
     * The user has confirmed the given values.
     */
    @Override
    void done(List<T> chosenValue);

    /**
     * The user has closed the dialog without choosing.
     */
    void cancelled();
}
