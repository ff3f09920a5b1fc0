package se.pelrabex.extensions.ui;

import javax.swing.KeyStroke;

/**
 * A command of the shell (menu entry, toolbar button or shortcut), known by a unique ID and run
 * only while it is runnable.
 */
public interface ShellAction {

    /**
     * Returns the ID the action is registered and looked up by.
     */
    String getID();

    /**
     * Returns the key stroke that runs the action, or null for none.
     */
    KeyStroke getKeyStroke();

    /**
     * Returns whether the action may run now.
     */
    boolean isRunnable();

    /**
     * Runs the action if it is runnable.
     */
    void run();

    /**
     * Enables or disables the action.
     */
    void setEnabled(boolean enabled);

    /**
     * Sets the selected state that toggle items showing the action display.
     */
    void setSelected(boolean selected);
}
