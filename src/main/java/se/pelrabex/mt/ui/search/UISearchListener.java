/*
 * Callback interface through which a search model tells its observers that a search started,
 * finished or was dropped.
 */
package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Is told when a {@link UISearchModel} starts, finishes or drops a search.
 */
public interface UISearchListener extends EventListener {

    void searchStarted();

    void searchFinished();

    /**
     * The model dropped its search and shows everything again.
     */
    void searchReset();
}
