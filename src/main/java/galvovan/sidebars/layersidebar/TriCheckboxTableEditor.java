/*
 * Lets a table edit a TriBoolean cell through one shared TriCheckbox: the editor loads the cell's
 * value into the box, the box's own listener advances it on the click, and a deferred
 * stopCellEditing makes the table read the new state through getCellEditorValue.
 */
package galvovan.sidebars.layersidebar;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Edits a {@link TriBoolean} cell with a {@link TriCheckbox}: the click that starts the edit moves
 * the cell to its next state and ends the edit.
 */
public class TriCheckboxTableEditor extends AbstractCellEditor implements TableCellEditor {

    private final TriCheckbox checkbox;
    /**
     * The table given here, not the one passed to getTableCellEditorComponent, supplies the
     * background colours.
     */
    private final JTable table;

    public TriCheckboxTableEditor(TriCheckbox checkbox, JTable table) {
        this.checkbox = checkbox;
        this.table = table;
        // Swing tells the last-added listener first, before the check box's own: the edit ends
        // later, once the state has moved on.
        checkbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> stopCellEditing());
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
        return checkbox.getState();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A value that is not a TriBoolean, null included, starts the edit at TRUE.
        checkbox.setState(value instanceof TriBoolean ? (TriBoolean) value : TriBoolean.TRUE);
        checkbox.setBackground(isSelected ? this.table.getSelectionBackground() : this.table.getBackground());
        return checkbox;
    }
}
