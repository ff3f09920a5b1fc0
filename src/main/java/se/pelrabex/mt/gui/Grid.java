/*
 * Snaps model coordinates to a square grid when it is on and passes them through unchanged when it
 * is off; every snap reads the current on flag. A single shared Grid is made lazily from the
 * application profile's grid setting, while canToggle asks the profile each time whether the user
 * may switch it. Switching through enable or disable fires an "on" property change to the
 * listeners.
 */
package se.pelrabex.mt.gui;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The grid of the model editor that symbols snap to when it is on, shared by every open model;
 * whether it starts on and whether the user may switch it comes from the application profile.
 */
public class Grid {

    /** The distance between two grid lines, in model units. */
    public static final int DEFAULT_SIZE = 10;

    /**
     * Created on the first instance() call and kept from then on.
     */
    private static Grid instance;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final int size;
    /**
     * Changed only through setOn, so every change goes through the property change support.
     */
    private boolean on;

    /**
     * @param size the distance between two grid lines
     * @param on whether the grid starts on
     */
    public Grid(int size, boolean on) {
        this.size = size;
        this.on = on;
    }

    /**
     * @return the grid shared by the model editors
     */
    public static synchronized Grid instance() {
        // The method is synchronized, so two first callers cannot each make a grid.
        if (instance == null) {
            instance = new Grid(DEFAULT_SIZE, ApplicationProfileDudemeister.instance().isGrid());
        }
        return instance;
    }

    /**
     * @return true if the application profile lets the user switch the grid on and off
     */
    public boolean canToggle() {
        return ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.Grid);
    }

    public boolean isOn() {
        return on;
    }

    public void enable() {
        setOn(true);
    }

    public void disable() {
        setOn(false);
    }

    public int getSize() {
        return size;
    }

    /**
     * @return x on the nearest grid line, or x itself when the grid is off
     */
    public int getX(int x) {
        return snap(x);
    }

    /**
     * @return y on the nearest grid line, or y itself when the grid is off
     */
    public int getY(int y) {
        return snap(y);
    }

    /**
     * @return the bounds with their upper left corner on the nearest grid point, the same size;
     *         a copy of the bounds when the grid is off
     */
    public Rectangle lockToGrid(Rectangle bounds) {
        return new Rectangle(snap(bounds.x), snap(bounds.y), bounds.width, bounds.height);
    }

    /**
     * @return the bounds with their centre on the nearest grid point, the same size; a copy of
     *         the bounds when the grid is off
     */
    public Rectangle lockCenterToGrid(Rectangle bounds) {
        // Integer division rounds half the size down; for example, x = 5 with width 8 gives a
        // centre of 9.
        int centerX = bounds.x + bounds.width / 2;
        int centerY = bounds.y + bounds.height / 2;
        // The shift the centre needs is applied to the corner. With grid size 10, x = 5 and width
        // 8, the centre 9 snaps to 10, so x becomes 6 and the width stays 8.
        return new Rectangle(bounds.x + snap(centerX) - centerX, bounds.y + snap(centerY) - centerY,
                bounds.width, bounds.height);
    }

    /**
     * Listens to the property "on".
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    private void setOn(boolean on) {
        boolean old = this.on;
        this.on = on;
        // PropertyChangeSupport sends nothing when the old and new values are equal, so enabling a
        // grid that is already on notifies no one.
        changeSupport.firePropertyChange("on", old, on);
    }

    private int snap(int value) {
        if (!on) {
            return value;
        }
        // Math.round rounds halves upward, negatives included: with size 10, 15 snaps to 20, -15
        // snaps to -10 and 14 snaps to 10.
        return (int) Math.round((double) value / size) * size;
    }
}
