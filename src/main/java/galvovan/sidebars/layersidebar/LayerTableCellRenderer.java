/*
 * Renders each cell of the layers table on one reused label: a TriBoolean becomes a centred eye
 * icon chosen by its state, an MTLayerType becomes its title, any other non-null value becomes its
 * toString text, and null leaves the cell empty.
 */
package galvovan.sidebars.layersidebar;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.tools.URLS;

/**
 * Draws the rows of the layers sidebar: the visibility state as an eye icon and a layer type by
 * its title.
 */
public class LayerTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Built once per renderer and shared by every cell it draws.
     */
    private final Icon visibleIcon = new ImageIcon(URLS.createURL("icon:o16/eye.png"));
    private final Icon hiddenIcon = new ImageIcon(URLS.createURL("icon:o16/eye_delete.png"));
    private final Icon fadedIcon = new ImageIcon(URLS.createURL("icon:o16/eye_disabled.png"));

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // Passing null keeps the superclass from setting text from the value, and false keeps it
        // from drawing a focus border.
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, false, row, column);
        // The same label serves every cell, so the icon, text and alignment left by the previous
        // cell are cleared first.
        label.setIcon(null);
        label.setText("");
        label.setHorizontalAlignment(LEADING);
        if (value instanceof TriBoolean) {
            label.setHorizontalAlignment(CENTER);
            switch ((TriBoolean) value) {
                case FALSE:
                    label.setIcon(hiddenIcon);
                    break;
                case TRULSE:
                    label.setIcon(fadedIcon);
                    break;
                // Only TRUE reaches here.
                default:
                    label.setIcon(visibleIcon);
                    break;
            }
        } else if (value instanceof MTLayerType) {
            label.setText(((MTLayerType) value).getTitle());
        } else if (value != null) {
            label.setText(value.toString());
        }
        return label;
    }
}
