/*
 * Callbacks for the two visibility changes of the search context panel.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.EventListener;

/**
 * Is told when the bubble's search context panel is shown and hidden.
 */
public interface ContextPanelListener extends EventListener {

    void contextPanelShown();

    void contextPanelHidden();
}
