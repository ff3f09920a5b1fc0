package se.pelrabex.extensions.ui.widgets;

/**
 * Limits the values a {@link ChooserWidget} offers. The user may switch the filtering off in the
 * chooser dialog, unless it is a rule filter, which always applies.
 *
 * @param <T> the type of the values filtered
 */
public interface ChooserFilter<T> {

    /**
     * Returns whether the value is offered.
     */
    boolean accept(T element);

    /**
     * Switches the filtering on or off.
     */
    void setFilteringOn(boolean filteringOn);

    /**
     * Returns whether the filtering is on.
     */
    boolean isFilteringOn();

    /**
     * Returns whether the filter is a rule that the user cannot switch off.
     */
    boolean isRuleFilter();

    /**
     * Returns the text of the dialog's check box that switches the filtering.
     */
    String getFilteredName();
}
