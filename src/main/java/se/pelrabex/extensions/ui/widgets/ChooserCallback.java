package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Receives the values chosen in a {@link ChooserWidget}.
 *
 * @param <T> the type of the values chosen
 */
public interface ChooserCallback<T> {

    /**
     * The user has chosen the given values; an empty list when nothing (acceptable) is chosen.
     */
    void done(List<T> chosenValue);
}
