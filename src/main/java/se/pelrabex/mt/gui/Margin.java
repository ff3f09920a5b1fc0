/*
 * Keeps the one paper layout chosen for the model editors and whether its margins are shown, and
 * derives the paper and printable-area sizes from it. A single instance is made lazily. Listeners
 * hear "margin" when the layout changes and "enabled" when showing changes. Choosing a layout
 * always tries to switch showing on, and showing stays off while no layout is set.
 */
package se.pelrabex.mt.gui;

import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.pelrabex.mt.measurement.PaperLayout;

/**
 * The page margins the model editor can show, shared by every open model: the edge of the paper
 * and of its printable area for the paper layout chosen from the repository's paper layouts.
 */
public class Margin {

    /**
     * Created on the first instance() call; the private constructor leaves no other way to get
     * one.
     */
    private static Margin instance;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private PaperLayout paperLayout;
    /**
     * Never true while paperLayout is null, because setEnabled forces it to false then.
     */
    private boolean enabled;

    private Margin() {
    }

    /**
     * @return the margins shared by the model editors
     */
    public static synchronized Margin instance() {
        if (instance == null) {
            instance = new Margin();
        }
        return instance;
    }

    /**
     * @return the paper layout chosen, or null before one is
     */
    public PaperLayout getCurrentPaperLayout() {
        return paperLayout;
    }

    /**
     * Chooses a paper layout and shows its margins.
     */
    public void setMargin(PaperLayout layout) {
        PaperLayout old = this.paperLayout;
        this.paperLayout = layout;
        // The "margin" event fires before showing is switched, so a listener on it still sees the
        // old enabled state.
        changeSupport.firePropertyChange("margin", old, layout);
        // With a null layout this call turns showing off rather than on.
        setEnabled(true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Shows or hides the margins; they can only be shown once a paper layout is chosen.
     */
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        // Turning showing on without a layout keeps it off, and listeners hear the value actually
        // stored.
        this.enabled = enabled && paperLayout != null;
        changeSupport.firePropertyChange("enabled", old, this.enabled);
    }

    /**
     * @return the width of the printable area, where the margin line runs; 1 without a layout
     */
    public int getMarginWidth() {
        if (paperLayout == null) {
            return 1;
        }
        Insets m = paperLayout.getMargins();
        // The printable width is the paper width less the left and right margins, never below 1;
        // for example, a paper 595 wide with 36 on each side gives 523.
        return Math.max(1, paperLayout.getWidth() - m.left - m.right);
    }

    /**
     * @return the height of the printable area, where the margin line runs; 1 without a layout
     */
    public int getMarginHeight() {
        if (paperLayout == null) {
            return 1;
        }
        Insets m = paperLayout.getMargins();
        return Math.max(1, paperLayout.getHeight() - m.top - m.bottom);
    }

    /**
     * @return the width of the paper; 1 without a layout
     */
    public int getPaperSizeWidth() {
        // Never below 1, even for a layout with a zero or negative width.
        return paperLayout == null ? 1 : Math.max(1, paperLayout.getWidth());
    }

    /**
     * @return the height of the paper; 1 without a layout
     */
    public int getPaperSizeHeight() {
        return paperLayout == null ? 1 : Math.max(1, paperLayout.getHeight());
    }

    /**
     * Listens to the properties "margin" and "enabled".
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Listens to one named property only, such as "margin" or "enabled".
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }
}
