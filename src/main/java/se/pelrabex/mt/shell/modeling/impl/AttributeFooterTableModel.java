/*
 * Supplies a one-row table model whose cells hold, per column of an attribute table, an aggregator
 * and its result over the rows the sorter still shows. Columns are matched to attribute types
 * through row 0, and all columns of one type share one aggregator. aggregate returns a cached
 * result or starts a SwingWorker and returns a placeholder until the result is stored and the cell
 * refreshed. Per-column stale flags are set by data updates, cleared wholesale by sorter changes
 * and reset with the aggregators on structure changes. Only the newest worker recorded for a
 * column may store its result.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.RowSorter;
import javax.swing.SwingWorker;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;

public class AttributeFooterTableModel extends AbstractTableModel {

    private final AttributeTableModel attributeModel;
    /**
     * Keyed by attribute type; a column whose cell has no attribute type uses the null key.
     */
    private final Map<MTAttributeType, AttributeAggregator> aggregators;
    /**
     * Last finished result per column index, served while the column is not stale.
     */
    private final Map<Integer, PreparedAttribute> aggregations;
    /**
     * Keyed by data type ID and looked up by the data type string of each attribute type.
     */
    private final Map<String, AttributeDataType> dataTypes;
    /**
     * Decides which rows count: only rows still visible in the view are aggregated.
     */
    private final RowSorter filter;
    private final DefaultAggregator defaultAggregator;
    /**
     * Per-column stale flag; true or missing means the next aggregate call recomputes.
     */
    private final Map<Integer, Boolean> updateAggregation;
    /**
     * Newest worker started per column; a finishing worker that is not this entry discards its
     * result.
     */
    private final Map<Integer, SwingWorker<PreparedAttribute, Void>> workers;

    public AttributeFooterTableModel(
            final AttributeTableModel attributeModel,
            final RowSorter filter) {

        this.attributeModel = attributeModel;
        aggregators = new HashMap<MTAttributeType, AttributeAggregator>();
        aggregations = new HashMap<Integer, PreparedAttribute>();
        dataTypes = new HashMap<String, AttributeDataType>();
        updateAggregation = new HashMap<Integer, Boolean>();
        workers = new HashMap<Integer, SwingWorker<PreparedAttribute, Void>>();
        defaultAggregator = new DefaultAggregator();
        this.filter = filter;

        for (MTAttributeType type : attributeModel.getAttributeTypes()) {
            aggregators.put(type, defaultAggregator);
        }
        aggregators.put(null, defaultAggregator);

        this.attributeModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                // A header-row event signals a structure change, so aggregators are rebuilt for
                // the new columns and every column is marked stale.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    initAggregators();
                    fireTableStructureChanged();
                } else if (e.getType() == TableModelEvent.UPDATE) {
                    // A data update marks that column stale; removing its worker makes any worker
                    // still running for it discard its result.
                    updateAggregation.put(e.getColumn(), true);
                    workers.remove(e.getColumn());
                    fireTableDataChanged();
                }
            }
        });

        filter.addRowSorterListener(new RowSorterListener() {

            public void sorterChanged(RowSorterEvent e) {
                // Filtering or sorting changes which rows are counted, so every column becomes
                // stale; empty flag and worker maps act as stale with no valid worker.
                updateAggregation.clear();
                workers.clear();
                fireTableDataChanged();
            }
        });

        initAggregators();
    }

    /**
     * Starts from an empty map and gives each column's attribute type the default aggregator,
     * marking every column stale.
     */
    private void initAggregators() {
        aggregators.clear();
        // Each call reads row 0 of the attribute model, so that model needs a row whenever it has
        // columns.
        for (int column = 0; column < getColumnCount(); column++) {
            setAttributeAggregator(column, defaultAggregator);
            updateAggregation.put(column, true);
        }
    }

    public int getRowCount() {
        return 1;
    }

    public int getColumnCount() {
        return attributeModel.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return "";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Cells report the aggregator class and are editable, so the footer table can offer an
        // aggregator choice per cell and hand the chosen one to setValueAt.
        return AttributeAggregator.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * Returns the aggregator, not the aggregated text; columns sharing an attribute type return
     * the same aggregator.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        MTAttributeType t =
                attributeModel.getRow(0).getCell(columnIndex).getAttributeType();
        return aggregators.get(t);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Values of any other kind are ignored. The new aggregator marks every column of the same
        // attribute type stale.
        if (aValue instanceof AttributeAggregator) {
            MTAttributeType t =
                    attributeModel.getRow(0).getCell(columnIndex).
                    getAttributeType();

            // No table event is fired here; the marked columns recompute the next time aggregate
            // is called.
            aggregators.put(t, (AttributeAggregator) aValue);
            for (int column = 0; column < getColumnCount(); column++) {
                if (Objects.equals(t, getAttributeType(column))) {
                    updateAggregation.put(column, true);
                }
            }
        }
    }

    void addDataType(AttributeDataType dataType) {
        dataTypes.put(dataType.getID(), dataType);
    }

    void removeDataType(AttributeDataType dataType) {
        dataTypes.remove(dataType.getID());
    }

    /**
     * Goes through setValueAt, so every column sharing this column's attribute type switches and
     * is marked stale.
     */
    void setAttributeAggregator(
            int columnIndex,
            AttributeAggregator aggregator) {

        setValueAt(aggregator, 0, columnIndex);
    }

    AttributeAggregator getAggregator(int columnIndex) {
        return (AttributeAggregator) getValueAt(0, columnIndex);
    }

    MTAttributeType getAttributeType(int columnIndex) {
        return attributeModel.getRow(0).getCell(columnIndex).getAttributeType();
    }

    AttributeAggregator getDefaultAggregator() {
        return defaultAggregator;
    }

    /**
     * The first call finds no result, starts a worker and returns "..."; once the worker stores a
     * result and clears the flag, later calls return its value. Each call made while stale starts
     * another worker, which replaces the column's entry in workers.
     */
    String aggregate(int column) {
        PreparedAttribute prepared = aggregations.get(column);
        if (prepared == null
                || updateAggregation.get(column) == null
                || updateAggregation.get(column)) {

            AttributeAggregator agg = getAggregator(column);
            prepareAndAggregate(column, agg);
            return "...";
        } else {
            return prepared.getValue();
        }
    }

    private void prepareAndAggregate(final int column, final AttributeAggregator agg) {
        // The row snapshot is taken on the calling thread before the worker starts, so the
        // background code never reads the table or the sorter.
        final List<AttributeInfo> attributes = Collections.synchronizedList(new ArrayList<AttributeInfo>());
        for (int i = 0; i < attributeModel.getRowCount(); i++) {
            // convertRowIndexToView returns -1 for a row the sorter hides, so that row is skipped.
            boolean isFiltered = filter.convertRowIndexToView(i) == -1;
            if (!isFiltered) {
                AttributeTableModel.Cell cell = attributeModel.getRow(i).getCell(column);
                MTAttribute attribute = cell.getAttribute();
                MTAttributeType attributeType = cell.getAttributeType();
                // A cell with no attribute still adds an entry with this fixed value; without an
                // attribute type it gets an empty refinement and a null data type.
                String value = "title";
                if (attribute != null) {
                    value = attribute.getData();
                }

                String ref = "";
                AttributeDataType dataType = null;
                if (attributeType != null) {
                    ref = attributeType.getRefinement();
                    dataType = dataTypes.get(attributeType.getDataType());
                }

                attributes.add(new AttributeInfo(value, ref, dataType));
            }
        }

        SwingWorker<PreparedAttribute, Void> worker = new SwingWorker<PreparedAttribute, Void>() {

            // Preparing every entry and aggregating run off the event thread; done then runs on
            // the event thread.
            @Override
            protected PreparedAttribute doInBackground() throws Exception {
                List<PreparedAttribute> prepared = new ArrayList<PreparedAttribute>();
                for (AttributeInfo info : attributes) {
                    prepared.add(agg.prepare(
                            info.value,
                            info.refinement,
                            info.dataType));
                }

                return agg.aggregate(prepared);
            }

            @Override
            protected void done() {
                // Comparing by identity drops results from workers that were replaced or removed
                // after a later start, an update or a sorter change.
                if (workers.get(column) != this) {
                    return;
                }
                try {
                    PreparedAttribute result = get();
                    // The flag is cleared and the result stored before the cell event fires, so a
                    // repaint that calls aggregate gets the new value.
                    updateAggregation.put(column, false);
                    aggregations.put(column, result);
                    fireTableCellUpdated(0, column);
                } catch (InterruptedException ex) {
                    Logger.getLogger(AttributeFooterTableModel.class.getName()).
                            log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(AttributeFooterTableModel.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        };

        workers.put(column, worker);
        worker.execute();
    }

    /**
     * Immutable copy of one row's value, refinement and data type, handed to the background
     * worker.
     */
    private static class AttributeInfo {

        final String value;
        final String refinement;
        final AttributeDataType dataType;

        public AttributeInfo(
                String value,
                String refinement,
                AttributeDataType dataType) {

            this.value = value;
            this.refinement = refinement;
            this.dataType = dataType;
        }
    }

    /**
     * Counts the aggregated rows and accepts every data type; prepare ignores the value, so three
     * visible rows give "3".
     */
    private static class DefaultAggregator implements AttributeAggregator {

        public boolean isSupported(AttributeDataType type) {
            return true;
        }

        public String getName() {
            // The display name comes from the LangBundle resource bundle.
            return ResourceBundle.getBundle("LangBundle").
                    getString("attributes.default.aggregator.name");
        }

        public String getID() {
            return "default.aggregator";
        }

        public PreparedAttribute aggregate(final List<PreparedAttribute> scalars) {
            return new PreparedAttribute() {

                public String getValue() {
                    return scalars.size() + "";
                }

                public String getRefinement() {
                    return "";
                }

                public AttributeDataType getDataType() {
                    // Reports the data type of the first prepared entry.
                    return scalars.get(0).getDataType();
                }
            };
        }

        public PreparedAttribute prepare(
                final String value,
                final String refinement,
                final AttributeDataType dataType) {

            return new PreparedAttribute() {

                public String getValue() {
                    return "";
                }

                public String getRefinement() {
                    return "";
                }

                public AttributeDataType getDataType() {
                    return dataType;
                }
            };
        }
    }
}
