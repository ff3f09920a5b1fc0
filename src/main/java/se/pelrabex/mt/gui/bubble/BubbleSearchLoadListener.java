/*
 * Callbacks around one search: loadStarted when it begins, then loadFinished with the matches,
 * where null means an empty result.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.EventListener;

import javax.swing.ListModel;

/**
 * Is told when the bubble's search for symbols matching the typed name starts and when its matches
 * are loaded.
 */
public interface BubbleSearchLoadListener extends EventListener {

    void loadStarted();

    /**
     * @param model the matches, or null when the search found none
     */
    void loadFinished(ListModel model);
}
