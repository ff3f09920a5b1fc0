package se.pelrabex.mt.ui.navibar;

import java.util.EventListener;

/**
 * Listens to a {@link UINaviBar}; each method is called only on a real change. The methods do
 * nothing here, so a listener overrides only those it needs.
 */
public abstract class UINaviBarAdapter implements EventListener {

    /**
     * A panel was added at <code>position</code>.
     */
    public void added(UINaviPanel panel, int position) {
    }

    /**
     * A panel was removed from <code>position</code>.
     */
    public void removed(UINaviPanel panel, int position) {
    }

    /**
     * A panel moved from index <code>from</code> to index <code>to</code>.
     */
    public void moved(UINaviPanel moved, int from, int to) {
    }

    /**
     * A panel was shown on or hidden from the bar.
     */
    public void visibilityChanged(UINaviPanel panel, boolean isShown) {
    }
}
