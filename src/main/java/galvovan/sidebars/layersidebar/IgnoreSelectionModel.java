/*
 * Keeps a table's row selection fixed while one of its cells is being edited. Every call that
 * would set, add or remove a selection interval first asks the table whether it is editing, and is
 * dropped if it is. The selection mode it reports switches between two modes on the same check.
 * Nothing is queued, so a change refused during an edit does not happen later.
 */
package galvovan.sidebars.layersidebar;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;

/**
 * Row selection of a table whose cells are edited in place: a change asked for while a cell is
 * being edited (the click that starts an edit) is ignored, so editing a cell leaves the selection
 * as it was. While a cell is edited the selection follows one mode, otherwise another.
 */
public class IgnoreSelectionModel extends DefaultListSelectionModel {

    private final JTable table;
    /**
     * Returned by getSelectionMode only while the table is editing; the normal mode is kept by the
     * superclass.
     */
    private final int editingMode;

    /**
     * @param table       the table whose rows are selected
     * @param editingMode the selection mode while a cell is being edited
     * @param mode        the selection mode otherwise
     */
    public IgnoreSelectionModel(JTable table, int editingMode, int mode) {
        this.table = table;
        this.editingMode = editingMode;
        // Stores the normal mode in the superclass, and getSelectionMode reports it whenever no
        // cell is being edited.
        setSelectionMode(mode);
    }

    @Override
    public int getSelectionMode() {
        return table.isEditing() ? editingMode : super.getSelectionMode();
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        if (!table.isEditing()) {
            super.setSelectionInterval(index0, index1);
        }
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        if (!table.isEditing()) {
            super.addSelectionInterval(index0, index1);
        }
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        if (!table.isEditing()) {
            super.removeSelectionInterval(index0, index1);
        }
    }
}
