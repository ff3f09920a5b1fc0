/*
 * Renders table cells with the default renderer's colors and border, adds side padding, clears any
 * icon left from an earlier cell, and passes values that are not null to an overridable hook that
 * sets text and icon.
 */
package se.pelrabex.mt.ui.renderers;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The application's table cell renderer: a padded label whose text and icon subclasses set from
 * the value in {@link #updateRendererComponent(JLabel, Object)}.
 */
public class UITableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Three pixels at each side and none above or below, kept inside the border the default
        // renderer set for this cell.
        label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        // The same label is reused for every cell, so an icon a subclass set for one cell would
        // otherwise show in the next. Clearing it here lets subclasses set an icon only where they
        // want one.
        label.setIcon(null);
        // Null cells keep the default renderer's text and no icon.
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
