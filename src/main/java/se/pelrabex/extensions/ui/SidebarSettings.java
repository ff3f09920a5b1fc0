package se.pelrabex.extensions.ui;

import javax.swing.JComponent;

/**
 * The settings of a {@link Sidebar}, edited in a popup from the sidebar's header.
 */
public interface SidebarSettings {

    /**
     * Returns a new component that edits the settings.
     */
    JComponent getEditorComponent();

    /**
     * Keeps the settings as edited in the given component from {@link #getEditorComponent()}.
     */
    void saveSettings(JComponent editor);

    /**
     * Drops the edits made in the given component from {@link #getEditorComponent()}.
     */
    void discardSettings(JComponent editor);
}
