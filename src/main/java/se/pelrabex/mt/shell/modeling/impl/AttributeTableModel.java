package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

/**
 * The attribute table for the modeling editor.
 * The table is a wrapper around the different Attribute Types associated
 * with the different {@link MTDataObject} added to the Modeling Canvas.
 * In addition this class handles changes to the models' and symbols'
 * Attribute values, as well as when new rows are added (e.g. new Symbols
 * on the modeling canvas for a specific model), in which case the rows are
 * recreated.
 */
public class AttributeTableModel extends AbstractTableModel
        implements AttributeEventHandler.AttributeListener {

    /**
     * Special status header object indicating that the cell is a status header
     * cell.
     */
    public static final Object STATUS_HEADER_OBJECT = "STATUS";

    /**
     * Rebuilt wholesale on structural changes. Row 0 is always the model itself, followed by one
     * row per symbol.
     */
    private final List<Row> rows;
    /**
     * Kept so dispose() can unregister the exact listener instance that was added.
     */
    private final ModelingModelListener modelListener;

    private final List<MTAttributeType> columnHeaders;
    private final List<MTCategoryHeader> categories;

    private final ResourceBundle resources;
    /**
     * Vertex count seen at the last rebuild. A change in it means vertices were added or removed,
     * so the rows must be rebuilt.
     */
    private int vertexCount;
    private final ModelingModel model;

    /**
     * Creates a new attribute table model.
     * @param model the model to show for the attribute table.
     * @param res Resources from the modeling editor.
     */
    public AttributeTableModel(final ModelingModel model,
            ResourceBundle res) {
        this.model = model;
        rows = new ArrayList<>();

        vertexCount = model.getVertices().size();

        columnHeaders = new ArrayList<>();
        categories = new ArrayList<>();

        resources = res;

        // Must run before the listener is registered, so the table has rows before any event
        // arrives.
        initializeRows(model, columnHeaders, categories);

        model.addModelingModelListener(modelListener = new ModelingModelAdapter() {
            @Override
            public void languageChanged(ModelingModelEvent evt) {
                // Column titles come from language-dependent attribute titles, so the header and
                // column layout are refreshed.
                fireTableStructureChanged();
            }

            @Override
            public void modelChanged(ModelingModelEvent evt) {
                // SYMBOLS_REPLACED forces a rebuild, TITLE_CHANGED only refreshes the titles
                if (evt.getSource().getVertices().size() != vertexCount
                        || evt.getID() == ModelingModelEvent.SYMBOLS_REPLACED) {
                    // Record the new count first, so the next event compares against the rebuilt
                    // state.
                    vertexCount = evt.getSource().getVertices().size();

                    initializeRows(evt.getSource(), columnHeaders, categories);

                    fireTableDataChanged();
                } else if (evt.getID() == ModelingModelEvent.TITLE_CHANGED) {
                    for (Row row : rows) {
                        // Only column 0 is replaced. Attribute, category and status cells are left
                        // untouched.
                        row.updateTitle();
                    }
                    // The range is never empty, because the model row at index 0 always exists
                    // after a rebuild.
                    fireTableRowsUpdated(0, getRowCount() - 1);
                }
            }

            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                // A newly loaded model always gets fresh rows, regardless of its vertex count.
                vertexCount = evt.getSource().getVertices().size();
                initializeRows(evt.getSource(), columnHeaders, categories);
                fireTableDataChanged();
            }
        });
    }

    /**
     * Sets the visible attributes based on the given list of Attribute types.
     * @param types the list of attributes.
     */
    public void setAttributeTypes(List<MTAttributeType> types) {
        // Every row is rebuilt from this list, so its order becomes the column order after the
        // title column.
        columnHeaders.clear();
        columnHeaders.addAll(types);

        for (Row r : rows) {
            r.createCells(columnHeaders, categories);
        }

        fireTableStructureChanged();
    }

    /**
     * Returns all visible attributes.
     * @return the visible attributes.
     */
    public List<MTAttributeType> getAttributeTypes() {
        // A copy, so callers cannot change the visible columns without going through
        // setAttributeTypes.
        return new ArrayList<>(columnHeaders);
    }

    /**
     * Returns the header value at the specified column.
     * @param columnIndex the column index.
     * @return the header object.
     */
    public Object getHeaderObject(int columnIndex) {
        if (columnIndex == 0) {
            // Headers are read from row 0, the model row. Every row shares the same column layout,
            // so any row would serve.
            return rows.get(0).getCell(columnIndex).getColumnTitle();
        } else if (rows.get(0).getCell(columnIndex).isStatusCell()) {
            return STATUS_HEADER_OBJECT;
        } else {
            // For an attribute column this is the MTAttributeType; for a category column it is the
            // MTCategoryHeader.
            Object result = rows.get(0).getCell(columnIndex).getAttributeType();
            if (result == null) {
                result = rows.get(0).getCell(columnIndex).getCategory();
            }
            return result;
        }
    }

    /**
     * Returns the column number of a given cell.
     * @param cell the cell.
     * @return the column number.
     */
    public int getColumn(Cell cell) {
        return cell.getIndex();
    }

    /**
     * Returns the row number of a given cell.
     * @param cell the cell.
     * @return the row number.
     */
    public int getRow(Cell cell) {
        return cell.getRow().getIndex();
    }

    /**
     * Returns a specific row based on the Data Object. Can be either a
     * {@link MTModel}, {@link MTSymbol} element.
     * @param object the data object.
     * @return the row containing values etc for the given {@link MTDataObject}.
     */
    public Row getRow(MTDataObject object) {
        // Matches by equals on the row object. Returns null when the object has no row, for
        // example a symbol not in the model data.
        for (Row r : rows)
            if (r.rowObject.equals(object))
                return r;
        return null;
    }

    /**
     * Return the row associated to a given row number.
     * @param rowIndex the row number.
     * @return A row.
     */
    public Row getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    /**
     * Returns a list of all {@link MTCompleteVertex} that are connected to
     * a specific {@link Row} (e.g. {@link MTCompleteSymbol}) at the
     * modeling canvas. If the row is a {@link MTCompleteModel} an empty list
     * will be returned.
     * @param row the row.
     * @return the vertices, each representing the DataObject on the row.
     */
    public List<MTCompleteVertex> getVertices(Row row) {
        // The model row always returns an empty list. A symbol row lists every vertex that shows
        // that symbol.
        return row.getVertices();
    }

    /**
     * Returns the type of the Data Object on a given row number.
     * @param row the row number.
     * @return the type associated to the Data Object on the row.
     */
    public Type getType(int row) {
        return rows.get(row).getType();
    }

    /**
     * Called when the table should be removed from memory.
     */
    public void dispose() {
        // Without this the ModelingModel keeps a reference to this table and keeps rebuilding rows
        // on every event.
        model.removeModelingModelListener(modelListener);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        if (rows.isEmpty())
            return 0;
        // All rows are built from the same type and category lists, so row 0's cell count holds
        // for every row.
        return rows.get(0).getCellCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The Cell itself is returned, not its value. Renderers and editors read getValue and
        // getValueType from it.
        return rows.get(rowIndex).getCell(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Cell.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        String type = rows.get(rowIndex).getCell(columnIndex).getValueType();
        // "title" is the title column's value type. Title cells and cells with a save in progress
        // are read-only; status, category and attribute cells stay editable.
        return !(type.equals(Cell.LOADING_TYPE) || type.equals("title"));
    }

    @Override
    public void setValueAt(Object aValue, final int rowIndex, final int columnIndex) {
        // Only Cell values are handled; anything else is ignored. The row object itself is saved,
        // so the edit must already be applied to it.
        if (aValue instanceof Cell) {
            // While this flag is set, getValueType reports LOADING_TYPE. That also blocks further
            // edits of the cell until the save completes.
            rows.get(rowIndex).getCell(columnIndex).setSaving(true);
            fireTableCellUpdated(rowIndex, columnIndex);

            Runnable whenDone;
            // Attribute cells are recreated from the saved attribute. Category and status cells
            // read their value live from the row object, so they only need the saving flag
            // cleared.
            if (((Cell) aValue).getCategory() == null
                    && !((Cell) aValue).isStatusCell()) {
                whenDone = new Runnable() {
                    @Override
                    public void run() {
                        rows.get(rowIndex).update((Cell) aValue);
                        rows.get(rowIndex).getCell(columnIndex).setSaving(false);
                        fireTableCellUpdated(rowIndex, columnIndex);
                    }
                };
            } else {
                whenDone = new Runnable() {
                    @Override
                    public void run() {
                        rows.get(rowIndex).getCell(columnIndex).setSaving(false);
                        fireTableCellUpdated(rowIndex, columnIndex);
                    }
                };
            }

            // The save runs off the event thread. whenDone runs on the event thread when it
            // finishes, whether or not the save succeeded.
            rows.get(rowIndex).queueSaveRow(whenDone);
        }
    }

    @Override
    public void attributeChanged(MTSymbolHeader symbol,
            MTAttributeType type,
            String data) {
        for (Row r : rows) {
            if (r.rowObject.equals(symbol)) {
                // Every cell of the matching attribute type is updated, and each one is repainted
                // individually.
                for (AttributeTableModel.Cell c : r.cells) {
                    MTAttributeType at = c.getAttributeType();
                    if (at != null && at.equals(type)) {
                        c.setValue(data);
                        fireTableCellUpdated(r.getIndex(), c.getIndex());
                    }

                }
            }
        }
    }

    @Override
    public void attributeChanged(MTModelHeader model,
            MTAttributeType type,
            String data) {
        for (Row r : rows) {
            if (r.rowObject.equals(model)) {
                for (AttributeTableModel.Cell c : r.cells) {
                    MTAttributeType at = c.getAttributeType();
                    if (at != null && at.equals(type)) {
                        c.setValue(data);
                        fireTableCellUpdated(r.getIndex(), c.getIndex());
                    }

                }
            }
        }
    }

    @Override
    public void attributeTypeAdded(MTAttributeType type) {
    }

    @Override
    public void attributeTypeChanged(MTAttributeType type) {
    }

    @Override
    public void attributeTypeRemoved(MTAttributeType type) {
    }

    /**
     * Adding a category inserts a column before the status column, so every row's cells are
     * rebuilt.
     */
    void categoryAdded(MTCategoryHeader c) {
        categories.add(c);

        for (Row r : rows) {
            r.createCells(columnHeaders, categories);
        }

        fireTableStructureChanged();
    }

    /**
     * Categories are matched by ID. An unknown ID removes nothing, but the cells are still
     * rebuilt.
     */
    void categoryRemoved(long categoryID) {
        MTCategoryHeader toRemove = null;
        for (MTCategoryHeader c : categories) {
            if (c.getID() == categoryID) {
                toRemove = c;
                break;
            }
        }

        categories.remove(toRemove);

        for (Row r : rows) {
            r.createCells(columnHeaders, categories);
        }

        fireTableStructureChanged();
    }

    /**
     * The cell (square) in the table with specific value and attribute type.
     * In addition each cell is connected to {@link Row} and represents
     * a specific position (row index and column index).
     */
    public static class Cell {

        /**
         * Defines the type to be a loading type. It means that the
         * cells data is currently being saved.
         */
        public final static String LOADING_TYPE = "loading";
        private final static String STRING_TYPE = "title";
        private final static String CATEGORY_TYPE = "category";
        private final static String STATUS_TYPE = "status";

        private final MTAttributeType type;
        private final MTCategoryHeader category;

        private final Row row;
        private final int column;

        private final boolean isStatus;

        /**
         * Snapshot taken when the cell is created. Category and status cells compute getValue live
         * instead.
         */
        private final String value;

        private final MTAttribute attribute;

        private boolean saving;

        /**
         * Category cell: its value is whether the row object is connected to the category.
         */
        private Cell(MTCategoryHeader category, Row row, int column) {
            this.category = category;
            this.row = row;
            this.column = column;
            this.value = category.getTitle();
            this.type = null;
            this.attribute = null;
            this.isStatus = false;

        }

        /**
         * Title cell when type and attribute are null. Otherwise it is an attribute cell;
         * attribute is null when the row object has no such attribute.
         */
        private Cell(String value,
                MTAttributeType type,
                MTAttribute attribute,
                Row row,
                int column) {
            this.value = value;
            this.row = row;
            this.column = column;

            this.type = type;
            this.attribute = attribute;

            this.category = null;
            this.isStatus = false;
        }

        /**
         * Status cell. The row object must be an MTModel or MTSymbol, otherwise the cast fails.
         */
        private Cell(Row row, int column) {
            MTDataObject obj = row.getRowObject();
            MTStatusHeader status;
            if (obj instanceof MTModel) {
                status = ((MTModel) obj).getStatus();
            } else {
                status = ((MTSymbol) obj).getStatus();
            }

            if (status == null) {
                // A row object without a status gets an empty text instead of a null value.
                this.value = "";
            } else {
                this.value = status.getTitle();
            }

            this.row = row;
            this.column = column;
            this.type = null;
            this.attribute = null;
            this.category = null;
            this.isStatus = true;
        }

        /**
         * Returns the title that will be placed on every cell in this
         * column.
         * @return the title of this cell.
         */
        public String getColumnTitle() {
            // Status cells also fall through to "Title" here, because both their type and category
            // are null.
            return (type == null) ? (category == null) ? "Title" : category.getTitle() : type.getTitle();
        }

        /**
         * The value of this cell. For a status cell this is the
         * {@link MTStatusHeader} of the row object, for a category cell it is
         * whether the row object is connected to the category. Otherwise it
         * is either the data of the {@link MTAttribute} or the stored
         * {@link String} value (the title of a {@link MTSymbolHeader} or
         * {@link MTModelHeader}, or an error value if the attribute is
         * missing).
         * @return the result.
         */
        public Object getValue() {
            if (isStatus) {
                MTDataObject obj = row.getRowObject();
                if (obj instanceof MTModel) {
                    return ((MTModel) obj).getStatus();
                } else {
                    return ((MTSymbol) obj).getStatus();
                }
            } else if (attribute == null && category == null) {
                return value;
            } else if (attribute == null) {
                MTDataObject dObj = row.getRowObject();

                Collection<MTCategoryHeader> connected;
                if (dObj instanceof MTModel) {
                    connected = ((MTModel) dObj).getCategories();
                } else {
                    connected = ((MTSymbol) dObj).getCategories();
                }

                for (MTCategoryHeader cat : connected) {
                    // Compared by ID rather than equals, so a different header instance for the
                    // same category still counts as connected.
                    if (cat.getID() == category.getID()) {
                        return true;
                    }
                }

                return false;
            } else {
                return attribute.getData();
            }
        }

        /**
         * Returns the type of value this cell represents.
         *
         * @return {@value #LOADING_TYPE} while saving, {@value #STATUS_TYPE}
         * for a status cell, {@value #STRING_TYPE} for a title cell,
         * {@value #CATEGORY_TYPE} for a category cell and otherwise the UUID
         * of the {@link MTAttributeType}.
         */
        public String getValueType() {
            // Saving is checked first so that it overrides every other kind while a save is in
            // progress.
            if (saving) {
                return LOADING_TYPE;
            } else if (isStatus) {
                return STATUS_TYPE;
            } else if (type == null && category == null) {
                return STRING_TYPE;
            } else if (type == null) {
                return CATEGORY_TYPE;
            } else {
                return type.getUUID();
            }
        }

        /**
         * Returns the attribute that this cell is connected to.
         * This may be null if the value is a normal String object.
         *
         * @return a {@link MTAttribute}, can be null.
         */
        public MTAttribute getAttribute() {
            return attribute;
        }

        /**
         * Returns the attribute type that this cell is connected to.
         * This may be null if the value is a normal String object.
         *
         * @return a {@link MTAttributeType}, can be null.
         */
        public MTAttributeType getAttributeType() {
            return type;
        }

        /**
         * Returns the category type that this cell is connected to.
         * This may be null if the value is a normal String object.
         *
         * @return a {@link MTCategoryHeader}, can be null.
         */
        public MTCategoryHeader getCategory() {
            return category;
        }

        /**
         * If this is a status cell this method will return the status this
         * cell is connected to. If it is a non-status cell then this method
         * will always return null.
         * @return The status this cell is connected to.
         */
        public MTStatusHeader getStatus() {
            if (!isStatus)
                return null;

            if (row.getRowObject() instanceof MTModel) {
                return ((MTModel) row.getRowObject()).getStatus();
            } else {
                return ((MTSymbol) row.getRowObject()).getStatus();
            }
        }

        /**
         * Checks if this cell is a special status cell. A status cell shows
         * the status of either a MTModel or MTSymbol data object.
         * @return Whether this is a special status cell.
         */
        public boolean isStatusCell() {
            return isStatus;
        }

        /**
         * Sets the value of the attribute associated with this cell. If the
         * cell has no attribute a warning is logged and nothing is changed.
         * @param value The value to set.
         */
        public void setValue(String value) {
            // Title, category and status cells have no attribute, so an update aimed at them is
            // dropped with a warning.
            if (attribute == null) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        "The updated attribute was null.");
                return;
            }

            // Only the attribute object in memory changes; nothing is saved here and no table
            // event is fired.
            attribute.setData(value);
        }

        /**
         * Sets that MTCompleteDataObject the table that this cell is connected
         * to to be associated to the MTCategoryHeader of this Cell
         * (if value is true) or to not be associated to this MTCategoryHeader
         * (if value is false).
         *
         * @param value whether to mark this cell as connected (true)
         * or unconnected (false).
         */
        public void setValue(Boolean value) {
            // Only changes the in-memory connection; it is persisted by the row save. A null value
            // throws NullPointerException when unboxed.
            if (category == null) {
                throw new IllegalStateException("Not a category cell");
            }

            MTDataObject rowObject = row.getRowObject();
            if (value) {
                if (rowObject instanceof MTCompleteModel) {
                    ((MTCompleteModel) rowObject).addCategory(getCategory());
                } else {
                    ((MTCompleteSymbol) rowObject).addCategory(getCategory());
                }
            } else {
                if (rowObject instanceof MTCompleteModel) {
                    ((MTCompleteModel) rowObject).removeCategory(getCategory());
                } else {
                    ((MTCompleteSymbol) rowObject).removeCategory(getCategory());
                }
            }
        }

        /**
         * Set this cell to the given status. This should only be called for
         * status cells.
         * @param status The status to set.
         */
        public void setValue(MTStatusHeader status) {
            if (!isStatus) {
                throw new IllegalStateException("Not a status cell");
            }

            // Changes the row object in memory only. The status cell's getValue reads it directly,
            // so no cell needs recreating.
            MTDataObject rowObject = row.getRowObject();
            if (rowObject instanceof MTModel) {
                ((MTModel) rowObject).setStatus(status);
            } else {
                ((MTSymbol) rowObject).setStatus(status);
            }
        }

        /**
         * Returns the {@link Row} that this cell is located at.
         * @return the row.
         */
        public Row getRow() {
            return row;
        }

        /**
         * Returns the column index that this cell is to be found at.
         * @return the column index.
         */
        public int getIndex() {
            return column;
        }

        private void setSaving(boolean saving) {
            this.saving = saving;
        }
    }

    /**
     * The row (layer) in the table associated to the given
     * {@link MTDataObject}. In addition it contains all {@link Cell} positioned
     * in this specific row.
     *
     * @see Cell
     */
    public static class Row {

        /**
         * Column order: title at 0, then attribute cells, then category cells, and the status cell
         * last.
         */
        private final List<Cell> cells;
        private final MTDataObject rowObject;
        private final List<MTCompleteVertex> verticesForDataObject;
        private final int row;
        private final ResourceBundle resources;

        private Row(MTDataObject rowObject,
                int row,
                List<MTCompleteVertex> verticesForDataObject,
                ResourceBundle resources) {
            this.cells = new ArrayList<>();
            this.resources = resources;
            this.rowObject = rowObject;
            this.row = row;
            // Read-only view, so callers of getVertices cannot change the row's vertex grouping.
            this.verticesForDataObject = Collections.unmodifiableList(verticesForDataObject);
        }

        /**
         * Returns the number of {@link Cell} in this row.
         * @return number of cells.
         */
        public int getCellCount() {
            return cells.size();
        }

        /**
         * Returns that the {@link MTDataObject} that this Row represents.
         * @return the data object.
         */
        public MTDataObject getRowObject() {
            return rowObject;
        }

        /**
         * Returns the cell positioned at the given column index.
         * @param column The column index.
         * @return The {@link Cell}.
         */
        public Cell getCell(int column) {
            return cells.get(column);
        }

        /**
         * Returns the row index that this row is layered at.
         * @return The row index.
         */
        public int getIndex() {
            return row;
        }

        private Type getType() {
            return rowObject.getType();
        }

        private List<MTCompleteVertex> getVertices() {
            return verticesForDataObject;
        }

        private void queueSaveRow(final Runnable onDone) {
            SwingWorker worker = new SwingWorker() {

                @Override
                protected Object doInBackground() throws Exception {
                    // Saves the whole row object, so every pending change on it is persisted, not
                    // just the edited cell.
                    if (rowObject instanceof MTCompleteModel) {
                        ((MTCompleteModel) rowObject).save();
                    } else {
                        ((MTCompleteSymbol) rowObject).save();
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        // Runs before get(), so the saving flag is cleared even when the save
                        // failed.
                        onDone.run();

                        // Check for exception
                        get();
                    } catch (Exception ex) {
                        // Only remote-change conflicts are shown to the user. Any other failure is
                        // rethrown on the event thread.
                        if (!(ex instanceof ExecutionException)
                                || !(ex.getCause() instanceof MTRemoteChangeException)) {
                            throw new RuntimeException(ex);
                        }

                        MTRemoteChangeException remEx = (MTRemoteChangeException) ex.getCause();
                        String dataName = remEx.getDataObjectName();
                        String errorTitle;
                        String errorMessage;

                        // Change cause OUT_OF_DATE means the data is out of date, otherwise it is locked
                        if (remEx.getChangeCause() == MTRemoteChangeException.OUT_OF_DATE) {
                            if (remEx.isModel()) {
                                // The title format takes the object name. The message format takes
                                // the name and "userName (full name)".
                                errorTitle = String.format(resources.getString("remote.change.exception.title.ood.model"), dataName);
                                errorMessage = String.format(resources.getString("remote.change.exception.message.ood.model"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                            } else {
                                errorTitle = String.format(resources.getString("remote.change.exception.title.ood.symbol"), dataName);
                                errorMessage = String.format(resources.getString("remote.change.exception.message.ood.symbol"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                            }
                        } else {
                            if (remEx.isModel()) {
                                errorTitle = String.format(resources.getString("remote.change.exception.title.locked.model"), dataName);
                                errorMessage = String.format(resources.getString("remote.change.exception.message.locked.model"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                            } else {
                                errorTitle = String.format(resources.getString("remote.change.exception.title.locked.symbol"), dataName);
                                errorMessage = String.format(resources.getString("remote.change.exception.message.locked.symbol"), dataName, remEx.getUserName() + " (" + remEx.getUserFullName() + ")");
                            }
                        }
                        JOptionPane.showMessageDialog(
                            null,
                            errorMessage,
                            errorTitle,
                            JOptionPane.INFORMATION_MESSAGE);

                    }
                }
            };

            worker.execute();
        }

        private void updateTitle() {
            // The title is re-read from the row object, so a renamed model or symbol shows its new
            // title.
            cells.remove(0);
            cells.add(0,
                    new Cell(rowObject.getTitle(),
                            null,
                            null,
                            this,
                            0));
        }

        /**
         * Recreates an attribute cell from the row object's current attribute, so the cell shows
         * the saved data. The replacement keeps the same column.
         */
        private void update(Cell cell) {
            MTAttribute attribute;
            if (rowObject instanceof MTCompleteSymbol) {
                attribute = ((MTCompleteSymbol) rowObject).getAttribute(
                        cell.getAttributeType());
            } else {
                attribute = ((MTCompleteModel) rowObject).getAttribute(
                        cell.getAttributeType());
            }

            cells.remove(cell.getIndex());
            cells.add(cell.getIndex(),
                    new Cell(attribute.getData(),
                            cell.getAttributeType(),
                            attribute,
                            cell.getRow(),
                            cell.getIndex()));
        }

        private void createCells(List<MTAttributeType> types,
                List<MTCategoryHeader> categories) {
            // Example: with 2 visible attribute types and 1 category, a row gets 5 cells: title, 2
            // attributes, 1 category and status.
            cells.clear();
            cells.add(new Cell(rowObject.getTitle(), null, null, this, 0));
            int i = 1;
            for (MTAttributeType type : types) {
                MTAttribute attribute = getAttribute(type);

                if (attribute == null) {
                    // Placeholder for an attribute type that does not apply to this row object. It
                    // has no attribute, so setValue on it only logs a warning.
                    cells.add(new Cell("error", type, null, this, i++));
                } else {
                    cells.add(new Cell(attribute.getData(), type, attribute, this, i++));
                }
            }

            for (MTCategoryHeader c : categories) {
                cells.add(new Cell(c, this, cells.size() + 1));
            }

            cells.add(new Cell(this, cells.size() + 1));

        }

        private boolean hasAttribute(MTAttributeType type) {
            if (rowObject instanceof MTCompleteSymbol) {
                // A symbol has the attribute only if its symbol type is a key in the type's
                // connected symbol types.
                return type.getConnectedSymbolTypes().containsKey(((MTCompleteSymbol) rowObject).getType());
            } else {
                // Every row that is not a symbol is the model row, so this only checks whether the
                // type applies to models at all.
                return type.isConnectedToModels();
            }
        }

        private MTAttribute getAttribute(MTAttributeType type) {
            if (!hasAttribute(type)) {
                return null;
            } else {
                if (rowObject instanceof MTCompleteSymbol) {
                    return ((MTCompleteSymbol) rowObject).getAttribute(type);
                } else {
                    return ((MTCompleteModel) rowObject).getAttribute(type);
                }
            }
        }
    }

    private void initializeRows(ModelingModel model,
                                List<MTAttributeType> types,
                                List<MTCategoryHeader> categories) {
        rows.clear();

        // Groups vertices by symbol, relying on MTCompleteSymbol equals and hashCode. For example,
        // 3 vertices where 2 show symbol A give A a list of 2 vertices.
        Map<MTCompleteSymbol, List<MTCompleteVertex>> tmp = new HashMap<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            MTCompleteSymbol symbol = vertex.getSymbol();

            List<MTCompleteVertex> verticesForSymbol = tmp.get(symbol);

            if (verticesForSymbol == null) {
                verticesForSymbol = new ArrayList<>();
                tmp.put(symbol, verticesForSymbol);
            }

            verticesForSymbol.add(vertex);
        }

        // The model row always comes first, with no vertices of its own.
        Row row = new Row(model.getModelData(),
                0,
                new ArrayList<MTCompleteVertex>(),
                resources);
        row.createCells(types, categories);
        rows.add(row);

        int i = 1;
        // Symbols come from the model data, not from the vertices, so each symbol gets exactly one
        // row however many vertices show it.
        for (MTCompleteSymbol symbol : model.getModelData().getSymbols()) {
            row = new Row(symbol,
                    i++,
                    tmp.containsKey(symbol) ? tmp.get(symbol) : new ArrayList<MTCompleteVertex>(),
                    resources);
            row.createCells(types, categories);
            rows.add(row);
        }
    }
}
