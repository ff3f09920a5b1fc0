package se.pelrabex.extensions.ui.widgets;

import javax.swing.JComponent;

/**
 * A component in which the user chooses a value of one type (a symbol variant, an edge type, a
 * model, ...); the {@link WidgetFactory} keeps one per type and shows it in its chooser dialogs.
 *
 * @param <T> the type of the values chosen
 */
public interface ChooserWidget<T> {

    /**
     * Returns the component that shows the chooser.
     */
    JComponent getChooserComponent();

    /**
     * Sets the callback told when the user chooses a value outright (for example by a double
     * click); null for none.
     */
    void setCallback(ChooserCallback<T> callback);

    /**
     * Hands the value chosen now to the callback, as a list of one value or an empty list.
     */
    void findChosenValue(ChooserCallback<T> callback);

    /**
     * Sets the filter of the values offered, or null for none; setting it again applies its
     * changed state.
     */
    void setFilter(ChooserFilter<T> filter);

    /**
     * Selects the given value when nothing is selected yet.
     */
    void setPreselectedValue(T preselected);

    /**
     * Clears the selection and the filter.
     */
    void reset();
}
