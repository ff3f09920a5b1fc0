/*
 * Change notice from a WebTableModel, covering either one cell or everything from a row on; the
 * latter is marked by a column of ALL_COLUMNS.
 */
package se.pelrabex.mt.ui.table;

import java.util.EventObject;

/**
 * A change in a {@link WebTableModel}: either one cell, or all rows (and the columns) from a given
 * row on.
 */
public class WebTableModelEvent extends EventObject {

    /**
     * The column of an event that covers whole rows.
     */
    public static final int ALL_COLUMNS = -1;

    private final int row;
    private final int column;

    /**
     * All data from <code>row</code> on has changed; rows and columns may have been added or
     * removed. A row of 0 means the whole table.
     */
    public WebTableModelEvent(WebTableModel source, int row) {
        // UIWebTable re-measures the whole table for any such event, whatever the row.
        this(source, row, ALL_COLUMNS);
    }

    /**
     * The single cell at <code>row</code>, <code>column</code> has changed.
     */
    public WebTableModelEvent(WebTableModel source, int row, int column) {
        super(source);
        this.row = row;
        // UIWebTable also re-measures everything when the row or the column lies beyond what it
        // last measured.
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    /**
     * @return the changed column, or {@link #ALL_COLUMNS}
     */
    public int getColumn() {
        return column;
    }
}
