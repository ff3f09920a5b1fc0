/*
 * Opens the Swing colour chooser dialog, starting from white when no initial colour is given. Only
 * the static method is used, and the private constructor keeps the class from being instantiated.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

/**
 * Lets the user pick a colour in a modal colour chooser dialog.
 */
public final class UIColorChooser {

    private UIColorChooser() {
    }

    /**
     * Shows a modal colour chooser over the window of the parent and waits for it to close.
     *
     * @param parent a component of the window the dialog belongs to; may be null.
     * @param title the title of the dialog.
     * @param initialColor the colour chosen at first; null starts with white.
     * @return the colour chosen, or null when the dialog was cancelled.
     */
    public static Color showDialog(Component parent, String title, Color initialColor) {
        // JColorChooser.showDialog blocks until the user closes the dialog.
        return JColorChooser.showDialog(parent, title, initialColor != null ? initialColor : Color.WHITE);
    }
}
