/*
 * Contract between a search field and whatever it searches: the field hands over the typed text
 * and a context, and the model reports progress through registered UISearchListener callbacks,
 * which may come from a background search.
 */
package se.pelrabex.mt.ui.search;

/**
 * What a {@link UISearchField} searches: it takes the typed text and the context chosen in the
 * field's {@link UIContextPanel}, and tells its listeners when a search starts and ends.
 *
 * @param <C> the type of the search context
 */
public interface UISearchModel<C> {

    void addSearchListener(UISearchListener listener);

    void removeSearchListener(UISearchListener listener);

    /**
     * Starts a search; it may finish later, on another thread.
     *
     * @param searchString the text typed in the field
     * @param context the context from the context panel, may be <code>null</code>
     */
    void search(String searchString, C context);

    /**
     * Drops the current search so that the model is unfiltered again.
     */
    void reset();

    /**
     * @return whether the model's content is narrowed by a search now; a model that does not
     * tell answers <code>false</code>
     */
    default boolean isFiltered() {
        // Default for models that keep no filter state; ModelSearchField's model overrides it with
        // a flag that is set when a result is delivered.
        return false;
    }
}
