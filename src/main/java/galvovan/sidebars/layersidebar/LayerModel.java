/*
 * Holds the layer rows of the layers sidebar for every model type seen so far, and shows the rows
 * of one type, the context, in a JTable. initContext and contextChanged build a type's rows from
 * its layer types, keeping the visibility of layers already known. setContext chooses which type's
 * rows the table sees. The other methods read or change rows and fire table events only when the
 * changed type is the context. Visibility is a TriBoolean, where anything but FALSE counts as
 * shown. Table row indexes map straight onto the list, plus one empty row after it.
 */
package galvovan.sidebars.layersidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.ModelType;

/**
 * The rows of the layers sidebar, kept per model type: one row per layer type, highest z-order
 * first, each with its visibility; the table shows the rows of one model type, the context, and
 * ends with one empty row under the layers. Column 0 holds the visibility, column 1 the layer type;
 * column 2, not shown, gives the layer type again.
 */
public class LayerModel extends AbstractTableModel {

    /**
     * Keyed by ModelType equality; each list is the only copy of its rows and is edited in place
     * by setValueAt, setVisibility and moveRow.
     */
    private final Map<ModelType, List<Row>> rowsByType = new HashMap<>();
    /**
     * null means no type is shown, and the table then has no rows at all, not even the empty one.
     */
    private ModelType context;

    private static class Row {

        private final MTLayerType layerType;
        private TriBoolean visibility;

        Row(MTLayerType layerType, TriBoolean visibility) {
            this.layerType = layerType;
            this.visibility = visibility;
        }
    }

    @Override
    public int getRowCount() {
        // Three layers give four rows, row 3 being the empty one; with no context, or no rows
        // stored for it, the count is 0.
        List<Row> rows = contextRows();
        // The empty row after the layers.
        return rows == null ? 0 : rows.size() + 1;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Column 0 is typed as TriBoolean so the table can pick a renderer and editor registered
        // for that class.
        return columnIndex == 0 ? TriBoolean.class : Object.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        List<Row> rows = contextRows();
        // Only the visibility of a real layer row can be edited; the layer type column and the
        // empty last row are read-only.
        return columnIndex == 0 && rows != null && rowIndex < rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        List<Row> rows = contextRows();
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            // The empty row and any out-of-range index read as null in every column.
            return null;
        }
        Row row = rows.get(rowIndex);
        // Every column other than 0 gives the layer type.
        return columnIndex == 0 ? row.visibility : row.layerType;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        List<Row> rows = contextRows();
        // Values of another type, other columns and the empty row are ignored, and no event is
        // fired.
        if (columnIndex == 0 && aValue instanceof TriBoolean && rows != null && rowIndex < rows.size()) {
            rows.get(rowIndex).visibility = (TriBoolean) aValue;
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Shows the rows of the given model type; null shows none.
     */
    public void setContext(ModelType type) {
        context = type;
        fireTableDataChanged();
    }

    /**
     * Makes sure the model type has rows for its layer types.
     *
     * @return true when the type had rows already, whose visibility then applies to a model just
     *         loaded; false when its rows were made now, all visible
     */
    public boolean initContext(ModelType type, List<MTLayerType> layerTypes) {
        // Read before the put below, which always stores rows, so the answer reflects the state
        // before this call.
        boolean known = rowsByType.containsKey(type);
        rowsByType.put(type, buildRows(rowsByType.get(type), layerTypes));
        // Only the context's rows are on screen, so changes to other types fire no event.
        if (type.equals(context)) {
            fireTableDataChanged();
        }
        return known;
    }

    /**
     * Rebuilds the rows of a model type whose layer types have changed. Layers seen before keep
     * their visibility; new ones are visible.
     */
    public void contextChanged(ModelType type, List<MTLayerType> layerTypes) {
        rowsByType.put(type, buildRows(rowsByType.get(type), layerTypes));
        if (type.equals(context)) {
            fireTableDataChanged();
        }
    }

    /**
     * Takes over the visibility of a layer type from a model: a hidden layer is shown as hidden;
     * a shown layer that is hidden here becomes visible, a faded one stays faded.
     */
    public void setVisibility(MTLayerType type, boolean visible) {
        // A layer type may appear among the rows of several model types, and every matching row in
        // every type is updated.
        for (Map.Entry<ModelType, List<Row>> entry : rowsByType.entrySet()) {
            List<Row> rows = entry.getValue();
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                if (sameType(row.layerType, type)) {
                    if (!visible) {
                        row.visibility = TriBoolean.FALSE;
                    } else if (row.visibility == TriBoolean.FALSE) {
                        row.visibility = TriBoolean.TRUE;
                    }
                    if (entry.getKey().equals(context)) {
                        // Only rows of the context are on screen, so only they fire an update.
                        fireTableRowsUpdated(i, i);
                    }
                }
            }
        }
    }

    /**
     * @return the layer types of the model type that are shown, faded or not
     */
    public List<MTLayerType> getVisibleTypes(ModelType type) {
        List<MTLayerType> result = new ArrayList<>();
        List<Row> rows = rowsByType.get(type);
        if (rows != null) {
            for (Row row : rows) {
                // Faded layers count as visible here, since only FALSE is left out.
                if (row.visibility != TriBoolean.FALSE) {
                    result.add(row.layerType);
                }
            }
        }
        return result;
    }

    /**
     * Forgets the rows of a model type no open page uses any more.
     */
    public void clearType(ModelType type) {
        // Removing the context's own rows leaves the table with zero rows until initContext adds
        // them again.
        rowsByType.remove(type);
        if (type.equals(context)) {
            fireTableDataChanged();
        }
    }

    /**
     * Forgets every row and the context.
     */
    public void clear() {
        rowsByType.clear();
        context = null;
        fireTableDataChanged();
    }

    /**
     * @return the row of the layer type in the context, or -1
     */
    public int rowForLayerType(MTLayerType type) {
        List<Row> rows = contextRows();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (sameType(rows.get(i).layerType, type)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the layer type of a row of the context, or null for the empty last row
     */
    public MTLayerType layerTypeAtRow(int row) {
        List<Row> rows = contextRows();
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row).layerType;
    }

    /**
     * Moves a row of the context to another place among the layers.
     *
     * @return the layer types whose place has changed, that is of every row from one place to
     *         the other
     */
    public List<MTLayerType> moveRow(int from, int to) {
        List<MTLayerType> changed = new ArrayList<>();
        List<Row> rows = contextRows();
        // The empty last row cannot be a source or a target, since both must be below rows.size();
        // a move onto itself changes nothing.
        if (rows == null || from < 0 || to < 0 || from >= rows.size() || to >= rows.size() || from == to) {
            return changed;
        }
        // Removing and then inserting shifts the rows in between by one. Moving row 0 to 2 in [A,
        // B, C]: removal gives [B, C], insertion at 2 gives [B, C, A], and rows 0 to 2 are all
        // reported as changed.
        Row row = rows.remove(from);
        rows.add(to, row);
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            changed.add(rows.get(i).layerType);
        }
        fireTableRowsUpdated(Math.min(from, to), Math.max(from, to));
        return changed;
    }

    private List<Row> contextRows() {
        return context == null ? null : rowsByType.get(context);
    }

    /**
     * Rows for the layer types, which come lowest z-order first, so the rows are in reverse.
     */
    private static List<Row> buildRows(List<Row> old, List<MTLayerType> layerTypes) {
        List<Row> rows = new ArrayList<>();
        // The list is walked from its end, so layer types [L0, L1, L2], lowest first, become rows
        // [L2, L1, L0], with the highest on top.
        for (int i = layerTypes.size() - 1; i >= 0; i--) {
            MTLayerType type = layerTypes.get(i);
            TriBoolean visibility = TriBoolean.TRUE;
            if (old != null) {
                for (Row row : old) {
                    if (sameType(row.layerType, type)) {
                        // A layer found among the old rows keeps its visibility; one not found
                        // starts as TRUE.
                        visibility = row.visibility;
                        break;
                    }
                }
            }
            rows.add(new Row(type, visibility));
        }
        return rows;
    }

    private static boolean sameType(MTLayerType a, MTLayerType b) {
        if (a == null || b == null) {
            // Two nulls count as the same; a null and a non-null never do.
            return a == b;
        }
        // Besides equals, two layer type objects match when they carry the same non-null UUID, so
        // distinct instances with one UUID find the same row.
        return a.equals(b) || (a.getUUID() != null && a.getUUID().equals(b.getUUID()));
    }
}
