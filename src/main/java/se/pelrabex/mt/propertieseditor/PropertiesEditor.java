/*
 * Turns an edit request into a shown PropertiesDialog. It reads the object and context from the
 * factory's support and wraps the object as EditedProperties. It then gives the dialog the active
 * window as its owner and places it either centred on that window or at the given point.
 */
package se.pelrabex.mt.propertieseditor;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;

/**
 * Edits the properties of a model or symbol in a {@link PropertiesDialog} over the window that is
 * active, with the changes stored through the store when the dialog is confirmed.
 */
public class PropertiesEditor implements Editor {

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // The cast holds only for supports made by PropertiesEditorFactory; any other EditSupport
        // throws ClassCastException.
        PropertiesEditSupport properties = (PropertiesEditSupport) support;
        EditedProperties edited = EditedProperties.of(properties.getObject());
        String context = properties.getRequestedContext();
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        PropertiesDialog dialog;
        // PropertiesDialog is built with either a Dialog or a Frame owner; any other window, or no
        // active window at all, gives a null Frame owner.
        if (owner instanceof Dialog) {
            dialog = new PropertiesDialog((Dialog) owner, ExtensionFramework.getStore(), edited, context);
        } else {
            dialog = new PropertiesDialog(owner instanceof Frame ? (Frame) owner : null,
                    ExtensionFramework.getStore(), edited, context);
        }
        // Only when neither coordinate is positive is the dialog centred, so (0, 0) centres it
        // while (0, 10) places it at that point as given.
        if (x <= 0 && y <= 0) {
            dialog.setLocationRelativeTo(owner);
        } else {
            dialog.setLocation(x, y);
        }
        dialog.setVisible(true);
    }
}
