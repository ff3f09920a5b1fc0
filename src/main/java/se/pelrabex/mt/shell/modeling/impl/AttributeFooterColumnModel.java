/*
 * Presents a read-only mirror of another table's column model, so a second table can line its
 * columns up under the first. Each delegate column is wrapped in a copy whose header, identifier
 * and widths read straight from the original, so resizing the main table also resizes the mirror.
 * A listener on the delegate mirrors added, removed and moved columns and margin changes, then
 * re-fires them to this model's own listeners. Mutating calls on this model are ignored, and
 * index, margin and width queries go to the delegate.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class AttributeFooterColumnModel extends DefaultTableColumnModel {

    /**
     * The column model being mirrored; it is the only source of layout changes.
     */
    private final TableColumnModel delegate;
    /**
     * Original columns kept in the same order as cols, so index i of both lists refers to the same
     * delegate column.
     */
    private final List<TableColumn> delegateColumns;
    /**
     * The wrapped copies actually reported by getColumn and getColumns.
     */
    private final List<TableColumn> cols;

    public AttributeFooterColumnModel(final TableColumnModel aDelegate) {
        super();
        delegate = aDelegate;
        delegateColumns = new ArrayList<>();
        cols = new ArrayList<>();
        for (int i = 0; i < delegate.getColumnCount(); i++) {
            TableColumn column = delegate.getColumn(i);
            cols.add(createCopy(column));
            delegateColumns.add(column);
        }
        delegate.addColumnModelListener(new TableColumnModelListener() {

            @Override
            public void columnAdded(TableColumnModelEvent e) {
                // The event's to-index locates the new column in the delegate; its copy and the
                // original are appended, and the event is passed on unchanged.
                TableColumn col = delegate.getColumn(e.getToIndex());
                cols.add(createCopy(col));
                delegateColumns.add(col);
                fireColumnAdded(e);
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                // The copy at the delegate's old index is dropped before listeners hear of the
                // removal.
                cols.remove(e.getFromIndex());
                fireColumnRemoved(e);
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Both lists get the same move, keeping their order matched; moving from 0 to 2
                // turns A, B, C into B, C, A.
                int to = e.getToIndex();
                int from = e.getFromIndex();
                TableColumn col = cols.remove(from);
                cols.add(to, col);
                col = delegateColumns.remove(from);
                delegateColumns.add(to, col);
                fireColumnMoved(e);
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                fireColumnMarginChanged();
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });

    }

    /**
     * Adding, removing, moving and margin changes are no-ops, so calls made on this model, such as
     * a JTable creating default columns, leave the mirrored layout untouched.
     */
    @Override
    public void addColumn(TableColumn aColumn) {
    }

    @Override
    public void removeColumn(TableColumn column) {
    }

    @Override
    public void moveColumn(int columnIndex, int newIndex) {
    }

    @Override
    public void setColumnMargin(int newMargin) {
    }

    @Override
    public int getColumnCount() {
        return cols.size();
    }

    @Override
    public Enumeration<TableColumn> getColumns() {
        return Collections.enumeration(cols);
    }

    /**
     * Identifier lookup, margin, hit-testing by x position and total width all come from the
     * delegate, so they match the main table exactly.
     */
    @Override
    public int getColumnIndex(Object columnIdentifier) {
        return delegate.getColumnIndex(columnIdentifier);
    }

    @Override
    public TableColumn getColumn(int columnIndex) {
        return cols.get(columnIndex);
    }

    @Override
    public int getColumnMargin() {
        return delegate.getColumnMargin();
    }

    @Override
    public int getColumnIndexAtX(int xPosition) {
        return delegate.getColumnIndexAtX(xPosition);
    }

    @Override
    public int getTotalColumnWidth() {
        return delegate.getTotalColumnWidth();
    }

    /**
     * Model index and width are copied once at creation; the overridden getters read the original
     * on every call, so live width changes show through the copy.
     */
    private TableColumn createCopy(final TableColumn column) {
        TableColumn result = new TableColumn(
                column.getModelIndex(),
                column.getWidth()) {

            @Override
            public Object getHeaderValue() {
                return column.getHeaderValue();
            }

            @Override
            public Object getIdentifier() {
                return column.getIdentifier();
            }

            @Override
            public int getMaxWidth() {
                return column.getMaxWidth();
            }

            @Override
            public int getMinWidth() {
                return column.getMinWidth();
            }

            @Override
            public int getPreferredWidth() {
                return column.getPreferredWidth();
            }

            @Override
            public int getWidth() {
                return column.getWidth();
            }
        };

        return result;
    }
}
