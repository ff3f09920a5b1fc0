/*
 * Renders combo box entries through the padded list renderer, but draws the closed box's own
 * display cell with the plain no-focus border instead of the padding.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

/**
 * The application's combo box renderer: a list cell renderer that keeps the closed combo box
 * free of the list's padding and focus border.
 */
public class UIComboBoxRenderer extends UIListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Index -1 is the closed combo box itself.
        if (index < 0) {
            // Replaces the padded compound border set by the parent, so the closed box shows
            // noFocusBorder alone, while list rows, with index 0 and up, keep their padding.
            label.setBorder(noFocusBorder);
        }
        return label;
    }
}
