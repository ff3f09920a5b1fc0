/*
 * Reorders layer rows in the layers sidebar by drag and drop within the same table.
 * createTransferable records the selected row in draggedRow and carries the layer title as text.
 * canImport accepts a drop only while such a drag is running, and only on another row. importData
 * moves the row in the LayerModel, turns the new positions of the moved layers into z-orders,
 * passes them to the sidebar, then selects the moved row. exportDone clears draggedRow when the
 * drag ends either way. dispose cuts every link, so later drags and drops are refused.
 */
package galvovan.sidebars.layersidebar;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.store.MTLayerType;

/**
 * Reorders the layers of the layers sidebar by dragging a row onto another: the dragged layer
 * takes the place of the row it is dropped on (the empty last row stands for the bottom), and the
 * new z-orders go to the open models and the store. Bound to one {@link LayerModel}.
 */
public class LayerSidebarTransferHandler extends TransferHandler {

    /**
     * Not final because dispose sets these to null; every entry point checks model first.
     */
    private JTable table;
    private LayerSidebar sidebar;
    private LayerModel model;
    /**
     * The row being dragged, -1 when no drag started here.
     */
    private int draggedRow = -1;

    public LayerSidebarTransferHandler(JTable table, LayerSidebar sidebar, LayerModel model) {
        this.table = table;
        this.sidebar = sidebar;
        this.model = model;
    }

    /**
     * Lets go of the table, sidebar and model; drags and drops are refused from then on.
     */
    public void dispose() {
        table = null;
        sidebar = null;
        model = null;
        draggedRow = -1;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // After dispose no drag can start.
        return model == null ? NONE : MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (model == null) {
            return null;
        }
        int row = table.getSelectedRow();
        // layerTypeAtRow gives null for the empty last row and for -1 when nothing is selected, so
        // neither can be dragged.
        MTLayerType type = model.layerTypeAtRow(row);
        if (type == null) {
            return null;
        }
        draggedRow = row;
        // The title serves only as the drag's text data; the row itself is remembered in
        // draggedRow.
        return new StringSelection(type.getTitle());
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Runs after a drop or a cancelled drag, so a later drop coming from elsewhere finds no
        // drag here and is refused.
        draggedRow = -1;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (model == null || draggedRow < 0 || !support.isDrop()
                || !support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return false;
        }
        int row = ((JTable.DropLocation) support.getDropLocation()).getRow();
        // Row -1 means outside the rows; dropping a row on itself is refused.
        return row >= 0 && row != draggedRow;
    }

    @Override
    public boolean importData(TransferSupport support) {
        // Checking again ensures that model is set and that a drag from this table is running
        // before anything below runs.
        if (!canImport(support)) {
            return false;
        }
        int to = ((JTable.DropLocation) support.getDropLocation()).getRow();
        // The last row is the empty one under the layers: a drop there moves to the bottom.
        int last = model.getRowCount() - 2;
        // With 3 layers getRowCount is 4, so last is 2, and a drop on the empty row 3 becomes a
        // move to row 2, the bottom layer.
        if (to > last) {
            to = last;
        }
        int from = draggedRow;
        if (to == from) {
            // Dragging the bottom layer onto the empty row ends here, since clamping brings it
            // back to its own place.
            return false;
        }
        try {
            // A transferable that cannot give its text stops the drop before any row moves.
            support.getTransferable().getTransferData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException ex) {
            Logger.getLogger(LayerSidebarTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        List<MTLayerType> changedTypes = model.moveRow(from, to);
        if (changedTypes.isEmpty()) {
            // moveRow reports nothing when from or to is out of range, and then no z-order is
            // sent.
            return false;
        }
        // Each z-order is (rowCount - 1) - row - 1, the layer count minus the row minus one; with
        // 3 layers, row 0 gets 2 and row 2 gets 0.
        Integer[] zOrders = new Integer[changedTypes.size()];
        for (int i = 0; i < changedTypes.size(); i++) {
            // The same mapping as the sidebar's move buttons: the top row is drawn highest and the
            // empty last row is left out.
            zOrders[i] = (model.getRowCount() - 1) - model.rowForLayerType(changedTypes.get(i)) - 1;
        }
        sidebar.switchLayerTypeZOrders(changedTypes, zOrders);
        // Selects the moved layer at its new row.
        table.getSelectionModel().setSelectionInterval(to, to);
        return true;
    }
}
