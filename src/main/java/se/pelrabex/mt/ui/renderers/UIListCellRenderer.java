/*
 * Renders list cells by letting the default renderer set colors, font and the focus border, then
 * wrapping that border in a small padding and handing values that are not null to an overridable
 * hook that sets text and icon.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * The application's list cell renderer: a padded label whose text and icon subclasses set from
 * the value in {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UIListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The padding sits inside the border the default renderer chose: 1 pixel above and below
        // and 3 at each side. Because the default renderer sets its border anew on every call, the
        // padding never piles up over reuses of the label.
        label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(),
                BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        // A null value keeps what the default renderer set, so subclasses never get null.
        if (value != null) {
            updateRendererComponent(label, value);
        }
        return label;
    }

    /**
     * Sets the label up for a value that is not null; by default its text is the value's string.
     */
    public void updateRendererComponent(JLabel label, Object value) {
        label.setText(value.toString());
    }
}
