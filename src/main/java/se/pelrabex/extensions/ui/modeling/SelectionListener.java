package se.pelrabex.extensions.ui.modeling;

/**
 * A module's listener on the selection of the modeling page that is shown.
 */
public interface SelectionListener {

    /**
     * The selection has changed; null when no modeling page is shown.
     */
    void selectionChanged(Selection selection);
}
