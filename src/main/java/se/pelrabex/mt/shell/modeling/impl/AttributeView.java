/*
 * Shows the attributes of a modeling model's rows in a Swing table, with a type combo box, a
 * column chooser popup and a footer table of per-column aggregates. Columns are never made
 * automatically: resetColumns rebuilds them from the AttributeFilter, the registered categories
 * and the status flag whenever one of these or the chosen type changes. A row filter keeps only
 * rows of the chosen type, and symbol rows also need at least one visible vertex. SelectionHelper
 * mirrors the selection both ways between the table and the SelectionModel, and a flag stops it
 * reacting to its own changes. Cells are rendered and edited from attribute content prepared in
 * SwingWorkers and cached per cell, and a cell's cache entry is dropped when the table model
 * reports an update to that cell.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/** This class displays vertex attributes held by this model.
 * 
 */
public class AttributeView extends JPanel {
    private JButton buttonAttributeChooser;
    private JToggleButton buttonSort;
    private JComboBox<Type> comboBoxSymbolType;
    private JScrollPane scrollPane;
    private JTable tableAttributes;
    /**
     * Second table under the scroll pane; its column model wraps the main table's column model,
     * and each cell holds the AttributeAggregator chosen for that column.
     */
    private JTable footer;
    /**
     * Lookups scan this HashSet and return the first presenter that supports a data type, so when
     * several match, which one wins is unspecified.
     */
    private final Set<AttributePresenter> presenters;
    /**
     * Scanned like presenters; when no editor supports a data type, getEditorFor falls back to
     * propertyDialogAttributeEditor.
     */
    private final Set<AttributeEditor> editors;
    /**
     * Matched against MTAttributeType.getDataType() by ID in getDataTypeFor; an attribute whose
     * data type is not registered gets no presenter, editor or aggregator.
     */
    private final Set<AttributeDataType> dataTypes;
    /**
     * Null until setFilter; resetColumns checks for this and shows only the title column, while
     * the chooser popup and dispose dereference it directly.
     */
    private AttributeFilter attributeFilter;
    private final ModelingModel model;
    private final SelectionModel selectionModel;
    private final DrawableIconFactory icons;
    private final ResourceBundle langBundle;
    private final AttributeTableModel tableModel;
    /**
     * isSortable is false for every column, so header clicks never sort; order comes only from the
     * sort keys and the comparator set in initializeRowSorter.
     */
    private final TableRowSorter<AttributeTableModel> rowSorter;
    private final SelectionHelper selectionHelper;
    private final AttributeEventHandler eventHandler;
    /**
     * Registered only while a filter is set; on each filter change it copies every attribute type
     * into the table model and rebuilds the visible columns.
     */
    private final AttributeFilter.FilterListener filterListener;
    private final AttributeFooterTableModel footerModel;
    /**
     * Holds the footer's default aggregator first, then any added later; FooterEditor offers only
     * those supporting the column's data type.
     */
    private final List<AttributeAggregator> aggregators;
    /**
     * Insertion order decides where category columns appear in resetColumns and in the chooser
     * popup.
     */
    private final Set<MTCategoryHeader> categories;
    /**
     * Kept sorted by title through updateStatuses and handed to each new AttributeCellEditor,
     * which shows them after a "no status" entry.
     */
    private final List<MTStatusHeader> statuses;
    
    /** Creates a new instance. */
    public AttributeView(ModelingModel model, AttributeEventHandler eventHandler,
            SelectionModel selectionModel, DrawableIconFactory icons, ResourceBundle resources) {
        presenters = new HashSet<>();
        editors = new HashSet<>();
        dataTypes = new HashSet<>();
        
        this.model = model;
        this.selectionModel = selectionModel;
        this.icons = icons;
        tableModel = new AttributeTableModel(model, resources);
        // Reads attributeFilter when it fires, which is safe because setFilter registers it only
        // after assigning the field.
        filterListener = new AttributeFilter.FilterListener() {
            @Override
            public void filterStateChanged() {
                tableModel.setAttributeTypes(new ArrayList<>(attributeFilter.getAllAttributeTypes()));
                resetColumns();
            }
        };
        // The anonymous subclass only blocks user sorting; the row filter and column 0 comparator
        // are installed later.
        rowSorter = new TableRowSorter<AttributeTableModel>(tableModel) {
            @Override
            public boolean isSortable(int column) {
                return false;
            }
        };
        selectionHelper = new SelectionHelper(selectionModel);
        langBundle = resources;
        this.eventHandler = eventHandler;
        // The footer model reads both the table model and the sorter, so its aggregates follow the
        // rows currently shown.
        footerModel = new AttributeFooterTableModel(tableModel, rowSorter);
        aggregators = new ArrayList<>();
        categories = new LinkedHashSet<>();
        statuses = new ArrayList<>();
        // The default aggregator goes in first so the footer always has one choice even when no
        // other aggregator supports a column.
        aggregators.add(footerModel.getDefaultAggregator());
        // changeListener is a field initializer, so it already exists here; every listener added
        // below is removed again in dispose.
        model.addModelingModelListener(changeListener);
        selectionModel.addSelectionListener(selectionHelper);
        eventHandler.addAttributeListener(tableModel);
        // Runs last because the components it builds use the table model, sorter, selection helper
        // and footer model set up above.
        initComponents();
    }
    
    /**
     * Adds the category, lets the table model make its column, then rebuilds the view columns; an
     * equal category already present keeps its old place in the set.
     */
    void addCategory(MTCategoryHeader c) {
        categories.add(c);
        tableModel.categoryAdded(c);
        resetColumns();
    }
    
    /**
     * Finds the category by ID; when none matches, toRemove stays null and removing null leaves
     * the set unchanged, but the table model is still told to drop that ID.
     */
    void removeCategory(long categoryID) {
        MTCategoryHeader toRemove = null;
        for (MTCategoryHeader c : categories) {
            if (c.getID() == categoryID) {
                toRemove = c;
                break;
            }
        }
        categories.remove(toRemove);
        tableModel.categoryRemoved(categoryID);
        resetColumns();
    }
    
    /**
     * Removing and adding again moves a changed category to the end of the set, so its column
     * shifts to after the other category columns.
     */
    void changeCategory(MTCategoryHeader c) {
        removeCategory(c.getID());
        addCategory(c);
    }
    
    /**
     * Duplicates are judged by ID, not equals, so a header with a known ID is ignored even if its
     * title changed; changeStatus therefore removes first.
     */
    void addStatus(MTStatusHeader s) {
        boolean contains = false;
        for (MTStatusHeader stat : statuses) {
            if (stat.getID() == s.getID()) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            statuses.add(s);
            updateStatuses();
        }
    }
    
    /**
     * An unknown ID leaves toRemove null, and List.remove(null) then changes nothing, yet the
     * editor's combo is still refreshed.
     */
    void removeStatus(long statusID) {
        MTStatusHeader toRemove = null;
        for (MTStatusHeader c : statuses) {
            if (c.getID() == statusID) {
                toRemove = c;
                break;
            }
        }
        statuses.remove(toRemove);
        updateStatuses();
    }
    
    void changeStatus(MTStatusHeader s) {
        removeStatus(s.getID());
        addStatus(s);
    }
    
    /**
     * Sorts with String.compareTo, which is case-sensitive: "Zebra" sorts before "apple". The
     * sorted list is pushed into the current default cell editor's status combo box.
     */
    private void updateStatuses() {
        Collections.sort(statuses, new Comparator<MTStatusHeader>() {
            @Override
            public int compare(MTStatusHeader o1, MTStatusHeader o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        ((AttributeCellEditor)tableAttributes.getDefaultEditor(AttributeTableModel.Cell.class))
                .updateStatuses(statuses);
    }
    
    /**
     * Bridges the SelectionModel and the table's ListSelectionModel; selfReaction is true while
     * one side is being updated from the other so the resulting event is not echoed back.
     */
    private class SelectionHelper implements SelectionListener, ListSelectionListener {
        private final SelectionModel selectionModel;
        private boolean selfReaction = false;
        /**
         * Model index of the last settled table selection, or -1; valueChanged compares against it
         * so reselecting the same row does not reset the model selection.
         */
        private int tableSelectedIndex = -1;
        public SelectionHelper(SelectionModel selectionModel) {
            this.selectionModel = selectionModel;
        }
        /**
         * Picks the lead vertex's symbol row when its type is the one in the combo box, or the
         * model's own row when nothing is lead-selected, then selects it in the table or clears
         * the table selection.
         */
        public void setToModelSelection() {
            MTCompleteVertex lead = selectionModel.getCurrentSelection().getLeadSelection();
            int rowIndex = -1;
            if (lead != null) {
                if (lead.getType().equals(comboBoxSymbolType.getSelectedItem())) {
                    AttributeTableModel.Row row = tableModel.getRow(lead.getSymbol());
                    if (row != null) {
                        rowIndex = row.getIndex();
                        // convertRowIndexToView gives -1 for a row the filter hides, which leads
                        // to a cleared selection below.
                        rowIndex = (rowIndex == -1) ? -1 :
                            tableAttributes.convertRowIndexToView(rowIndex);
                    }
                }
            } else {
                AttributeTableModel.Row row = tableModel.getRow(selectionModel.getCurrentSelection().getModel());
                if (row != null) {
                    rowIndex = row.getIndex();
                    rowIndex = (rowIndex == -1) ? -1 :
                        tableAttributes.convertRowIndexToView(rowIndex);
                }
            }
            // The flag stops valueChanged from writing this programmatic selection back into the
            // SelectionModel.
            selfReaction = true;
            if (rowIndex != -1) {
                tableAttributes.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
            } else {
                tableAttributes.getSelectionModel().clearSelection();
            }
            selfReaction = false;
        }
        @Override
        public void selectionChanged(SelectionEvent evt) {
            if (selfReaction) {
                return;
            }
            MTCompleteVertex lead = evt.getSource().getCurrentSelection().getLeadSelection();
            int row = -1;
            if (lead != null) {
                MTCompleteSymbol symbol = lead.getSymbol();
                AttributeTableModel.Row r = tableModel.getRow(symbol);
                if (r != null) {
                    row = r.getIndex();
                } else {
                    Logger.getLogger(SelectionHelper.class.getName()).log(Level.SEVERE, 
                            "Got an event that a vertex was added, but could not find it");
                }
            }
            // Reached when nothing is lead-selected or the symbol's row is missing; it falls back
            // to the model's own row, and with no such row the table is left as it is.
            if (row == -1) {
                AttributeTableModel.Row r = tableModel.getRow(evt.getSource().getCurrentSelection().getModel());
                if (r == null) {
                    return;
                }
                row = r.getIndex();
            }
            Type displayedType = (Type) comboBoxSymbolType.getSelectedItem();
            int viewRow;
            // getType takes a model index, so the type check runs before the index is converted to
            // a view index.
            if (tableModel.getType(row).equals(displayedType)) {
                viewRow = tableAttributes.convertRowIndexToView(row);
            } else {
                // Not guarded by selfReaction, so valueChanged runs; with no selected row it only
                // sets tableSelectedIndex to -1.
                tableAttributes.getSelectionModel().clearSelection();
                viewRow = -1;
            }
            if (viewRow >= 0) {
                selfReaction = true;
                tableAttributes.getSelectionModel().setSelectionInterval(viewRow, viewRow);
                selfReaction = false;
            }
        }
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (!selfReaction && !e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                if (index >= 0) {
                    index = tableAttributes.convertRowIndexToModel(index);
                    if (index != tableSelectedIndex) {
                        List<MTCompleteVertex> toSelect = tableModel.getVertices(tableModel.getRow(index));
                        selfReaction = true;
                        selectionModel.clearSelection();
                        // The second argument is an empty list here; its meaning lies in
                        // SelectionModel.addToSelection.
                        selectionModel.addToSelection(toSelect, Collections.EMPTY_LIST);
                        selfReaction = false;
                    }
                }
            }
            // Runs for every settled event, including self-caused ones, so tableSelectedIndex
            // always tracks the current model row, or -1 when nothing is selected.
            if (!e.getValueIsAdjusting()) {
                int index = tableAttributes.getSelectedRow();
                tableSelectedIndex = index;
                if (tableSelectedIndex >= 0) {
                    tableSelectedIndex = tableAttributes.convertRowIndexToModel(tableSelectedIndex);
                }
            }
        }
    }
    
    /** Sets a new <code>AttributeFilter</code>.
     * @param filter the <code>AttributeFilter</code> to use.
     */
    public void setFilter(AttributeFilter filter) {
        // The filter must be non-null. The old filter's listener is detached first so the previous
        // filter can no longer rebuild columns.
        if (attributeFilter != null) {
            attributeFilter.removeFilterListener(filterListener);
        }
        attributeFilter = filter;
        attributeFilter.addFilterListener(filterListener);
        tableModel.setAttributeTypes(new ArrayList<>(filter.getAllAttributeTypes()));
        // Resets sorting to column 0 ascending, using whatever comparator initializeRowSorter has
        // installed.
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        // Any open editor is dropped before the columns it might belong to are removed.
        cancelEditing();
        resetColumns();
    }
    
    /** Adds a presenter for new attribute data types that may be displayed in the column cells.
     * @param presenter the new presenter.
     */
    void addPresenter(AttributePresenter presenter) {
        // Clearing the renderer's caches makes each attribute cell prepare again, so a new
        // presenter can take over cells that showed "no presenter".
        presenters.add(presenter);
        cancelEditing();
        ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).presentersChanged();
        tableModel.fireTableDataChanged();
    }
    
    /** Removes a presenter.
     * @param presenter the presenter to remove. */
    void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
        cancelEditing();
        ((AttributeCellRenderer) tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class)).presentersChanged();
        // A fresh editor also drops every attribute prepared by the old one; it gets the current
        // status list.
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor(statuses));
        tableModel.fireTableDataChanged();
    }
    
    /** Adds a new attribute editor for displaying cell sub-components.
     * @param e the new attribute editor. */
    void addEditor(AttributeEditor e) {
        // Unlike removal, this keeps the current editor and its prepared attributes; cells already
        // prepared keep their old editor until a value update clears them.
        editors.add(e);
        cancelEditing();
        tableModel.fireTableDataChanged();
    }
    
    /** Removes an attribute editor.
     * @param e the attribute editor to remove. */
    void removeEditor(AttributeEditor e) {
        // Swapping in a new renderer and editor discards all cached components and prepared
        // attributes, so nothing made with the removed editor is reused.
        editors.remove(e);
        cancelEditing();
        tableAttributes.setDefaultRenderer(AttributeTableModel.Cell.class, new AttributeCellRenderer());
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor(statuses));
    }
    
    /** Adds a new <code>AttributeDataType</code>.
     * @param type the <code>AttributeDataType</code> to add. */
    void addAttributeDataType(AttributeDataType type) {
        // The footer model learns of the type too, since aggregators are matched against data
        // types per column.
        dataTypes.add(type);
        footerModel.addDataType(type);
        cancelEditing();
    }
    
    /** Removes an <code>AttributeDataType</code>.
     * @param type the <code>AttributeDataType</code> to remove. */
    void removeAttributeDataType(AttributeDataType type) {
        dataTypes.remove(type);
        footerModel.removeDataType(type);
        cancelEditing();
    }
    
    /** Adds an <code>AttributeAggregator</code> that may be used from the footer.
     * @param aggregator the <code>AttributeAggregator</code> to add. */
    void addAttributeAggregator(AttributeAggregator aggregator) {
        // Only affects the choices FooterEditor offers the next time a footer cell is edited;
        // footer cells already set keep their aggregator.
        aggregators.add(aggregator);
    }
    
    /** Removes an <code>AttributeAggregator</code>.
     * @param aggregator the <code>AttributeAggregator</code> to remove. */
    void removeAttributeAggregator(AttributeAggregator aggregator) {
        aggregators.remove(aggregator);
    }
    
    /**
     * Undoes the constructor's and setFilter's registrations; it dereferences attributeFilter, so
     * setFilter must have been called first.
     */
    void dispose() {
        model.removeModelingModelListener(changeListener);
        selectionModel.removeSelectionListener(selectionHelper);
        eventHandler.removeAttributeListener(tableModel);
        attributeFilter.removeFilterListener(filterListener);
        tableModel.dispose();
    }
    
    private void initComponents() {
        // Three layout columns with the last one growing, and rows for the toolbar, the table and
        // the footer, with no gap between table and footer; hidemode 3 gives hidden components no
        // space.
        setLayout(new MigLayout("hidemode 3","[][][grow]","[][fill, grow]0[fill, grow]"));
        
        buttonAttributeChooser = new JButton(getIcon("table_options.png"));
        
        buttonSort = new JToggleButton(getIcon("sort_az_descending.png"));

        comboBoxSymbolType = new JComboBox<>();
        tableAttributes = new JTable();
        scrollPane = new JScrollPane(tableAttributes);
        // Builds a new popup on every click, so its entries always reflect the current type,
        // filter state and categories.
        buttonAttributeChooser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AttributeFilterPopup popup = new AttributeFilterPopup(
                        SwingUtilities.getWindowAncestor(AttributeView.this));
                final Type selectedType = getSelectedObjectType();
                List<MTAttributeType> orderedHeaders =
                        attributeFilter.getNaturalConnections(selectedType);
                for (final MTAttributeType header : orderedHeaders) {
                    popup.addEntry(AttributeView.this.toString(header),
                            attributeFilter.getConnections(selectedType).contains(header),
                            selected -> {
                                if (selected) {
                                    attributeFilter.removeFilter(selectedType, header);
                                } else {
                                    attributeFilter.addFilter(selectedType, header);
                                }
                            }
                    );
                }
                for (final MTCategoryHeader category : categories) {
                    popup.addEntry(category.getTitle(),
                            attributeFilter.showCategory(selectedType, category),
                            selected -> {
                                if (selected) {
                                    attributeFilter.addCategoryFilter(selectedType, category);
                                } else {
                                    attributeFilter.removeCategoryFilter(selectedType, category);
                                }
                            }
                    );
                }
                popup.addEntry(AttributeView.this.toString("status"),
                            attributeFilter.showStatus(selectedType),
                            selected -> {
                                if (selected) {
                                    attributeFilter.addStatusFilter(selectedType);
                                } else {
                                    attributeFilter.removeStatusFilter(selectedType);
                                }
                            });
                // Caps the popup height at the panel height minus 10, but never below 100, and at
                // the content height plus 30. With a 400-pixel panel and 250-pixel content:
                // min(390, 280) = 280. With an 80-pixel panel: max(100, 70) = 100, so 100.
                int height = Math.max(100, getHeight()-10);
                popup.setPreferredSize(new Dimension(300, Math.min(height, popup.getPreferredContentHeight()+30)));
                popup.show(buttonAttributeChooser, buttonAttributeChooser.getWidth()/2, buttonAttributeChooser.getHeight());
            }
        });
        // Must precede setModel, or JTable would build one column per model column; here only
        // resetColumns decides which columns exist.
        tableAttributes.setAutoCreateColumnsFromModel(false);
        tableAttributes.setModel(tableModel);
        tableAttributes.getTableHeader().setReorderingAllowed(false);
        // Both renderer and editor are registered by class, so later code fetches them back with
        // getDefaultRenderer and getDefaultEditor and casts them.
        tableAttributes.setDefaultRenderer(AttributeTableModel.Cell.class, new AttributeCellRenderer());
        tableAttributes.setDefaultEditor(AttributeTableModel.Cell.class, new AttributeCellEditor(statuses));
        // SelectionHelper reads a single selected row, which this mode guarantees.
        tableAttributes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        toggleSort();
        tableAttributes.getSelectionModel().addListSelectionListener(selectionHelper);
        // A header-row, all-columns event is a structure change; the sorter is rebuilt later with
        // invokeLater so the JTable and sorter finish handling the change first.
        tableModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getColumn() == TableModelEvent.ALL_COLUMNS 
                        && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            initializeRowSorter();
                        }
                    });
                }
                // A single-cell update carries model indices; both caches are cleared for that
                // cell so the next paint or edit prepares the new value.
                if (e.getType() == TableModelEvent.UPDATE) {
                    int row = e.getFirstRow();
                    int col = e.getColumn();
                    if (col >= 0 && row >= 0) {
                        ((AttributeCellRenderer)tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class))
                                .valueChanged(row, col);
                        ((AttributeCellEditor)tableAttributes.getDefaultEditor(AttributeTableModel.Cell.class))
                                .valueChanged(row, col);
                    }
                }
            }
        });
        tableAttributes.setEnabled(model.getEditState().isEditable());
        
        // The footer's column model follows the main table's, so footer cells stay under their
        // attribute columns.
        footer = new JTable(footerModel);
        footer.setDefaultEditor(AttributeAggregator.class, new FooterEditor());
        footer.setDefaultRenderer(AttributeAggregator.class, new FooterRenderer());
        footer.setAutoCreateColumnsFromModel(false);
        footer.setShowHorizontalLines(false);
        footer.setColumnModel(new AttributeFooterColumnModel(tableAttributes.getColumnModel()));
        footer.setRowSelectionAllowed(false);
        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(footer, BorderLayout.CENTER);
        // Reusing the scroll pane's border makes the footer look attached to the table above.
        footerPanel.setBorder(scrollPane.getBorder());

        // Fills the combo box and attaches the sorter before the combo listener exists, so no row
        // filter is installed yet at this point.
        initializeTypes();
        comboBoxSymbolType.setRenderer(new UIComboBoxRenderer() {
            private final Dimension dimension = new Dimension(16, 16);
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                String text = "";
                Icon icon = null;
                if (value instanceof SymbolType) {
                    // Uses the first variant's drawable as the icon, so each SymbolType shown
                    // needs at least one variant.
                    SymbolVariant v = ((SymbolType) value).getVariants().get(0);
                    icon = icons.createDrawableIcon(v, dimension);
                    text = ((SymbolType) value).getName();
                } else if (value instanceof ModelType) {
                    icon = icons.createDrawableIcon((ModelType) value, dimension);
                    text = ((ModelType) value).getName();
                }
                label.setText(text);
                label.setIcon(icon);
            }
        });
        comboBoxSymbolType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new filter is installed on each type change. Rows of other types are dropped,
                // model-type rows are always kept, and a symbol row stays only if at least one of
                // its vertices is currently visible in the model.
                rowSorter.setRowFilter(new RowFilter<AttributeTableModel, Integer>() {
                    @Override
                    public boolean include(final Entry<? extends AttributeTableModel, ? extends Integer> entry) {
                        AttributeTableModel tableModel = entry.getModel();
                        if (!tableModel.getType(entry.getIdentifier()).equals(getSelectedObjectType())) {
                            return false;
                        }
                        if (getSelectedObjectType() instanceof ModelType) {
                            return true;
                        }
                        boolean isVisibleInModel = false;
                        for (MTCompleteVertex v : tableModel.getVertices(tableModel.getRow(entry.getIdentifier()))) {
                            if (model.getVisibleVertices().contains(v)) {
                                isVisibleInModel = true;
                                break;
                            }
                        }
                        return isVisibleInModel;
                    }
                });
                resetColumns();
                // Called after the filter and columns are set so the view indices it converts to
                // match the new rows.
                selectionHelper.setToModelSelection();
            }
        });
        // Fires the listener above and installs the first filter; index 0 exists because
        // initializeTypes always adds the model type.
        comboBoxSymbolType.setSelectedIndex(0);
        // Re-sorting is enough because the column 0 comparator reads the toggle state each time it
        // compares.
        buttonSort.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSort();
            }
        });

        add(buttonAttributeChooser, "cell 0 0, left");
        add(buttonSort, "cell 1 0");
        add(comboBoxSymbolType, "cell 2 0, right");
        add(scrollPane, "cell 0 1, span 3, growx");
        add(footerPanel, "cell 0 2, span 3, growx");
    }
    
    private void initializeRowSorter() {
        // Column 0 holds the row title. With the toggle on, rows sort by their title strings;
        // otherwise they sort by the distance from the origin of the nearest vertex's top-left
        // corner.
        rowSorter.setComparator(0, new Comparator<AttributeTableModel.Cell>() {
            @Override
            public int compare(AttributeTableModel.Cell c1, AttributeTableModel.Cell c2) {
                if (buttonSort.isSelected()) {
                    final String val1 = (String) c1.getValue();
                    final String val2 = (String) c2.getValue();
                    return val1.compareTo(val2);
                } else {
                    List<MTCompleteVertex> vertices1 = tableModel.getVertices(c1.getRow());
                    List<MTCompleteVertex> vertices2 = tableModel.getVertices(c2.getRow());
                    // A row without vertices compares equal to every other row, so such rows are
                    // not ordered against the rest.
                    if (vertices1.isEmpty() || vertices2.isEmpty()) {
                        return 0;
                    }
                    // Compare by each row's vertex closest to the origin
                    Double closestDist1 = getClosestToOrigo(vertices1);
                    Double closestDist2 = getClosestToOrigo(vertices2);
                    return closestDist1.compareTo(closestDist2);
                }
            }
            // Returns the smallest distance from (0,0) among the bounds' locations. Vertices at
            // (3,4) and (6,8) give 5.0, so that row sorts before one whose only vertex is at
            // (0,10), which gives 10.0.
            private Double getClosestToOrigo(List<MTCompleteVertex> vertices) {
                double minDistance = Double.MAX_VALUE;
                for (int i = 0; i < vertices.size(); i++) {
                    double distance = vertices.get(i).getBounds().getLocation().distance(0, 0);
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
                return minDistance;
            }
        });
        // Setting the keys again and sorting explicitly applies the new comparator at once.
        rowSorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
        rowSorter.sort();
    }
    
    /**
     * Gathers the model type plus each vertex's type. When this set equals the combo box's current
     * entries, it returns without touching the columns or the sorter.
     */
    private void initializeTypes() {
        Set<Type> typesUsedInModel = new HashSet<>();
        typesUsedInModel.add(model.getModelType());
        for (MTCompleteVertex vertex : model.getVertices()) {
            typesUsedInModel.add(vertex.getType());
        }
        Set<Type> typesInCombo = new HashSet<>();
        for (int i = 0; i < comboBoxSymbolType.getItemCount(); i++) {
            typesInCombo.add(comboBoxSymbolType.getItemAt(i));
        }
        if (typesInCombo.equals(typesUsedInModel)) {
            return;
        }
        Type selected = (Type) comboBoxSymbolType.getSelectedItem();
        List<Type> comboBoxEntries = new ArrayList<>(typesUsedInModel);
        // Sorts by name, with a null type placed before any named type.
        Collections.sort(comboBoxEntries, new Comparator<Type>() {
            @Override
            public int compare(Type o1, Type o2) {
                if (o1 != null && o2 != null) {
                    return o1.getName().compareTo(o2.getName());
                } else {
                    return (o1 == o2)?0:((o1 == null)?-1:1);
                }
            }
        });
        comboBoxSymbolType.setModel(new DefaultComboBoxModel<>(comboBoxEntries.toArray(new Type[0])));
        // Restores the previous choice if that type still exists; otherwise the new
        // DefaultComboBoxModel keeps its own default of the first entry.
        if (selected != null && typesUsedInModel.contains(selected)) {
            comboBoxSymbolType.setSelectedItem(selected);
        }
        resetColumns();
        tableAttributes.setRowSorter(rowSorter);
    }
    
    /**
     * Matches the attribute type's data type string against registered IDs; returns null for a
     * null type or an unregistered ID.
     */
    private AttributeDataType getDataTypeFor(MTAttributeType attributeType) {
        if (attributeType != null) {
            for (AttributeDataType dataType : dataTypes) {
                if (dataType.getID().equals(attributeType.getDataType())) {
                    return dataType;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null for a null data type or when no presenter supports it; the renderer then marks
     * the cell "no presenter".
     */
    private AttributePresenter getPresenterFor(AttributeDataType dataType) {
        if (dataType != null) {
            for (AttributePresenter presenter : presenters) {
                if (presenter.isSupported(dataType)) {
                    return presenter;
                }
            }
        }
        return null;
    }
    
    /**
     * Never returns null: without a supporting editor it returns propertyDialogAttributeEditor,
     * which prepare recognises by identity.
     */
    private AttributeEditor getEditorFor(AttributeDataType dataType) {
        for (AttributeEditor editor : editors) {
            if (editor.isSupported(dataType)) {
                return editor;
            }
        }
        return propertyDialogAttributeEditor;
    }
    
    private Type getSelectedObjectType() {
        return (Type) comboBoxSymbolType.getSelectedItem();
    }
    
    private Icon getIcon(String iconPath) {
        try {
            // A MalformedURLException is logged and null is returned, leaving the button without
            // an icon.
            return new ImageIcon(new URL("icon:o16/" + iconPath));
        } catch (MalformedURLException ex) {
            Logger.getLogger(AttributeView.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    /**
     * Only re-sorts; the toggle's state is read inside the comparator.
     */
    private void toggleSort() {
        rowSorter.sort();
    }
    
    /**
     * Rebuilds the view columns: the title column first, then attribute columns in the filter's
     * connection order for the chosen type, then shown categories in set order, then the status
     * column if shown.
     */
    private void resetColumns() {
        TableColumnModel tcm = tableAttributes.getColumnModel();
        int columnCount = tcm.getColumnCount();
        // Always removes index 0 because the remaining columns shift left after each removal; the
        // count is read once beforehand.
        for (int i = 0; i < columnCount; i++) {
            tcm.removeColumn(tcm.getColumn(0));
        }
        // The header value goes through toString, so attribute types and categories show their
        // titles and plain strings are looked up in langBundle.
        final TableCellRenderer headerRenderer = new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel result = new JLabel();
                result.setText(AttributeView.this.toString(value));
                result.setHorizontalAlignment(JLabel.CENTER);
                return result;
            }
        };
        TableColumn titleColumn = new TableColumn(0);
        Object header = tableModel.getHeaderObject(0);
        titleColumn.setHeaderValue(header);
        titleColumn.setHeaderRenderer(headerRenderer);
        tableAttributes.addColumn(titleColumn);
        
        if (attributeFilter == null) {
            // No filter set yet
            return;
        }
        
        // Each column points at the model index whose header object equals the entry, so the table
        // model's column order does not matter here.
        for (MTAttributeType attributeType : attributeFilter.getConnections(getSelectedObjectType())) {
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                header = tableModel.getHeaderObject(i);
                if (attributeType.equals(header)) {
                    TableColumn column = new TableColumn(i);
                    column.setHeaderValue(header);
                    column.setHeaderRenderer(headerRenderer);
                    tableAttributes.addColumn(column);
                }
            }
        }
        for (MTCategoryHeader category : categories) {
            if (attributeFilter.showCategory(getSelectedObjectType(), category)) {
                for (int i = 0; i < tableModel.getColumnCount(); i++) {
                    header = tableModel.getHeaderObject(i);
                    if (category.equals(header)) {
                        TableColumn column = new TableColumn(i);
                        column.setHeaderValue(header);
                        column.setHeaderRenderer(headerRenderer);
                        tableAttributes.addColumn(column);
                    }
                }
            }
        }
        if (attributeFilter.showStatus(getSelectedObjectType())) {
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                header = tableModel.getHeaderObject(i);
                if (header.equals(AttributeTableModel.STATUS_HEADER_OBJECT)) {
                    TableColumn column = new TableColumn(i);
                    // The header is the key "status", which the header renderer translates through
                    // langBundle.
                    column.setHeaderValue("status");
                    column.setHeaderRenderer(headerRenderer);
                    tableAttributes.addColumn(column);
                }
            }
        }
    }
    
    private void cancelEditing() {
        // Cancels on whatever editor is current, whether or not a cell is being edited.
        tableAttributes.getDefaultEditor(AttributeTableModel.Cell.class).cancelCellEditing();
    }
    
    /**
     * String values are treated as resource keys, and ResourceBundle.getString throws
     * MissingResourceException for a missing key; other objects fall back to their own toString.
     */
    private String toString(Object value) {
        if (value instanceof MTAttributeType) {
            return ((MTAttributeType) value).getTitle();
        } else if (value instanceof String) {
            return langBundle.getString((String) value);
        } else if (value instanceof MTCategoryHeader) {
            return ((MTCategoryHeader) value).getTitle();
        } else {
            return value.toString();
        }
    }
    
    /**
     * A field initializer, so it exists before the constructor body registers it with the model.
     */
    private ModelingModelListener changeListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            // SYMBOL_TYPE_CHANGED rebuilds the types and then reselects the old type, which runs the
            // combo box listener and reapplies the row filter.
            if (evt.getID() == ModelingModelEvent.SYMBOL_TYPE_CHANGED) {
                Object oldSelection = comboBoxSymbolType.getSelectedItem();
                initializeTypes();
                comboBoxSymbolType.setSelectedItem(oldSelection);
            } else if (evt.getID() == ModelingModelEvent.LAYER_VISIBILITY_CHANGED) {
                // DefaultRowSorter.sort also runs the row filter again, which hides or shows
                // symbol rows as their vertices' visibility changes.
                rowSorter.sort();
            } else if (evt.getID() == ModelingModelEvent.MOVED) {
                // While a MOVED event is still adjusting, sorting waits until the final event.
                if (!evt.isValueAdjusting()) {
                    rowSorter.sort();
                }
            } else if (evt.getID() == ModelingModelEvent.REMOVED || 
                    evt.getID() == ModelingModelEvent.ADDED) {
                // Adding or removing vertices can add or remove types, which initializeTypes
                // reflects in the combo box.
                initializeTypes();
            }
        }

        // Clearing the renderer caches makes cells render again, and updateStatuses looks up the
        // "No_status" text again from langBundle.
        @Override
        public void languageChanged(ModelingModelEvent evt) {
            ((AttributeCellRenderer)tableAttributes.getDefaultRenderer(AttributeTableModel.Cell.class))
                .presentersChanged();
            updateStatuses();
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            // Edit state can differ after a load, so the table's editability is read again.
            tableAttributes.setEnabled(model.getEditState().isEditable());
        }
    };
    
    /**
     * Shows a label with the aggregator's name and the aggregated text. For an aggregator named
     * Sum whose aggregate is 12, the label reads "Sum: 12".
     */
    private class FooterRenderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The footer's view column is converted because footerModel is indexed by model
            // column.
            column = footer.convertColumnIndexToModel(column);
            AttributeAggregator agg = footerModel.getAggregator(column);
            String aggregated = footerModel.aggregate(column);
            JLabel label = new JLabel(agg.getName() + ": " + aggregated);
            label.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
            return label;
        }
        
    }
    
    /**
     * Lets the user choose a column's aggregator from a combo box; column holds the model column
     * of the current edit so the listener updates the right one.
     */
    private class FooterEditor extends AbstractCellEditor implements TableCellEditor {
        private final JComboBox combo = new JComboBox();
        private int column;
        
        public FooterEditor() {
            combo.setRenderer(new UIComboBoxRenderer() {

                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof AttributeAggregator) {
                        AttributeAggregator agg = (AttributeAggregator) value;
                        label.setText(agg.getName());
                    }
                }
            
            });
            // Each choice writes the aggregator into the footer model and ends the edit at once.
            combo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AttributeAggregator selected = (AttributeAggregator) combo.getSelectedItem();
                    footerModel.setAttributeAggregator(column, selected);
                    fireEditingStopped();
                }
            });
        }

        @Override
        public Object getCellEditorValue() {
            return combo.getSelectedItem();
        }

        /**
         * Lists the aggregators that support the column's data type; columns without a registered
         * data type, such as the title column, get only the default aggregator, which is appended
         * when missing.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            List<AttributeAggregator> supported = new ArrayList<>();
            column = footer.convertColumnIndexToModel(column);
            for (AttributeAggregator agg : aggregators) {
                MTAttributeType attributeType = footerModel.getAttributeType(column);
                AttributeDataType dataType = getDataTypeFor(attributeType);
                if (dataType != null && agg.isSupported(dataType)) {
                    supported.add(agg);
                }
            }
            if (!supported.contains(footerModel.getDefaultAggregator())) {
                supported.add(footerModel.getDefaultAggregator());
            }
            this.column = column;
            Object[] items = supported.toArray();
            combo.setModel(new DefaultComboBoxModel(items));
            return combo;
        }
        
    }
    
    /**
     * Edits a cell in one of three ways: attribute cells through a prepared AttributeEditor
     * widget, status cells through a combo box, and category cells through a check box.
     * preparedAttributes caches prepared content per cell, and preparedEditors records which
     * editor made each one.
     */
    private class AttributeCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final Map<AttributeTableModel.Cell, PreparedAttribute> preparedAttributes;
        private final Map<PreparedAttribute, AttributeEditor> preparedEditors;
        private CellEdit editing;
        /**
         * Last cell handed to getTableCellEditorComponent; the check box and status combo
         * listeners write into it.
         */
        private AttributeTableModel.Cell cellToEdit;
        private final JCheckBox checkBox = new JCheckBox();
        private final JComboBox statusCombo = new JComboBox();
        /**
         * Set while the status combo box is aligned with the edited cell, so its listener does
         * not treat that as a user choice.
         */
        private boolean selectingStatus = false;
        
        public AttributeCellEditor(List<MTStatusHeader> statuses) {
            preparedAttributes = new HashMap<>();
            preparedEditors = new HashMap<>();
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The new boolean goes straight into the cell before editing stops.
                    cellToEdit.setValue(checkBox.isSelected());
                    stopCellEditing();
                }
            });
            updateStatuses(statuses);
            statusCombo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value != null) {
                        if (value instanceof String) {
                            label.setText((String) value);
                        } else {
                            label.setText(((MTStatusHeader) value).getTitle());
                        }
                    } else {
                        label.setText("");
                    }
                }
            });
            // Stores the chosen MTStatusHeader in the cell, or null for the first entry, then ends
            // the edit.
            statusCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (selectingStatus) {
                        return;
                    }
                    Object selected = statusCombo.getSelectedItem();
                    // The "no status" entry is a plain string; store null instead
                    if (selected instanceof String) {
                        cellToEdit.setValue((MTStatusHeader) null);
                    } else {
                        cellToEdit.setValue((MTStatusHeader) selected);
                    }
                    stopCellEditing();
                }
            });
            statusCombo.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // Popup closed: commit the edit
                    stopCellEditing();
                }
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    // Popup cancelled: discard the edit
                    cancelCellEditing();
                }
            });
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table, Object object, boolean isSelected, int row, int column) {
            if (object instanceof AttributeTableModel.Cell) {
                cellToEdit = (AttributeTableModel.Cell) object;
                if (cellToEdit.getAttributeType() != null) {
                    AttributeEditor editor = getEditor(cellToEdit);
                    if (editor == null) {
                        return new JLabel();
                    }
                    PreparedAttribute attr = preparedAttributes.get(cellToEdit);
                    if (attr == null) {
                        prepare(cellToEdit, editor);
                        return new JLabel();
                    } else {
                        return getEditorComponent(attr, cellToEdit, editor);
                    }
                } else {
                    // Defaults to the first entry ("no status") and switches to the entry whose ID
                    // matches the cell's status. selectingStatus keeps this from counting as a
                    // user choice.
                    if (cellToEdit.isStatusCell()) {
                        MTStatusHeader current = (MTStatusHeader) cellToEdit.getValue();
                        Object toSelect = statusCombo.getItemAt(0);
                        for (int i = 1; i < statusCombo.getItemCount(); i++) {
                            if (current != null && ((MTStatusHeader) statusCombo.getItemAt(i)).getID() == current.getID()) {
                                toSelect = statusCombo.getItemAt(i);
                            }
                        }
                        selectingStatus = true;
                        statusCombo.setSelectedItem(toSelect);
                        selectingStatus = false;
                        return statusCombo;
                    }
                    // The cell's value is unboxed to a boolean, so a category cell must hold a
                    // non-null Boolean.
                    checkBox.setSelected((boolean) cellToEdit.getValue());
                    return checkBox;
                }
            }
            // Values that are not cells get no editor component.
            return null;
        }

        /**
         * For the fallback editor, this asks eventHandler to edit the row object instead:
         * "description" for the rich-text data type and "attributes" otherwise. Nothing is cached
         * for it, so each edit attempt opens that request again.
         */
        private void prepare(AttributeTableModel.Cell cell, final AttributeEditor editor) {
            if (editor == propertyDialogAttributeEditor) {
                eventHandler.edit(cell.getRow().getRowObject(),
                        cell.getAttributeType().getDataType().equals("se.pelrabex.rich.text") 
                        ?"description":"attributes");
                return;
            }
            // The value, refinement and data type are read on the event thread; only
            // editor.prepare runs in the background.
            final String value = (String) cell.getValue();
            final MTAttributeType type = cell.getAttributeType();
            final String refinement = type.getRefinement();
            final AttributeDataType dataType = getDataTypeFor(type);
            SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {
                @Override
                protected PreparedAttribute doInBackground() throws Exception {
                    return editor.prepare(value, refinement, dataType, cell.getRow().getRowObject().getUUID());
                }
                @Override
                protected void done() {
                    try {
                        // get() rethrows failures from doInBackground as ExecutionException, which
                        // is logged below; in that case nothing is cached.
                        PreparedAttribute prepared = get();
                        preparedAttributes.put(cell, prepared);
                        preparedEditors.put(prepared, editor);
                        
                        // The table's current edit is turned into model indices so it can be
                        // compared with this cell's model position.
                        int editingCol = tableAttributes.getEditingColumn();
                        int editingRow = tableAttributes.getEditingRow();
                        if (editingCol != -1 && editingRow != -1) {
                            editingCol = tableAttributes.convertColumnIndexToModel(editingCol);
                            editingRow = tableAttributes.convertRowIndexToModel(editingRow);
                        }
                        int myCol = tableModel.getColumn(cell);
                        int myRow = tableModel.getRow(cell);
                        // -1 is compared only when nothing is being edited; either way the
                        // synthetic click below goes ahead. If another cell is being edited, the
                        // prepared attribute is cached but the click is not sent.
                        if ((editingCol == myCol && editingRow == myRow) || (editingCol == -1 || editingRow == -1)) {
                            // Nothing else is being edited: restart editing of this cell with a simulated click
                            myRow = tableAttributes.convertRowIndexToView(myRow);
                            myCol = tableAttributes.convertColumnIndexToView(myCol);
                            // Ends any edit still open at this cell so the synthetic click starts
                            // a new one.
                            tableAttributes.getCellEditor(myRow, myCol).stopCellEditing();
                            int x = (int) tableAttributes.getCellRect(myRow, myCol, true).getCenterX();
                            int y = (int) tableAttributes.getCellRect(myRow, myCol, true).getCenterY();
                            // A press and release at the cell's centre go through the table's
                            // normal mouse handling, which asks isCellEditable again; this time
                            // the prepared attribute is found.
                            tableAttributes.dispatchEvent(new MouseEvent(tableAttributes, 
                                    MouseEvent.MOUSE_PRESSED,
                                    System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
                            tableAttributes.dispatchEvent(new MouseEvent(tableAttributes, 
                                    MouseEvent.MOUSE_RELEASED,
                                    System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(AttributeView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            preparer.execute();
        }

        /**
         * Records the model position so the callback acts only while this exact cell is still
         * being edited, and stores the CellEdit that getCellEditorValue returns.
         */
        private Component getEditorComponent(PreparedAttribute attr, AttributeTableModel.Cell cell, AttributeEditor editor) {
            int row = tableModel.getRow(cell);
            int col = tableModel.getColumn(cell);
            editing = new CellEdit(attr, cell);
            return editor.createSwingEditor(editing, callback(this, row, col), AttributeWidget.WidgetType.CELL);
        }
        
        private AttributeEditor getEditor(AttributeTableModel.Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getEditorFor(dataType);
        }
        
        /**
         * Returns a Cell, not a raw value; JTable passes it to the table model's setValueAt when
         * editing stops.
         */
        @Override
        public Object getCellEditorValue() {
            if (editing == null) {
                return cellToEdit;
            }
            return editing.getCellValue();
        }

        @Override
        public boolean shouldSelectCell(EventObject anEvent) {
            return super.shouldSelectCell(anEvent);
        }

        @Override
        public boolean isCellEditable(EventObject e) {
            int row = -1, column = -1;
            if (e instanceof MouseEvent) {
                MouseEvent event = (MouseEvent)e;
                row = tableAttributes.rowAtPoint(event.getPoint());
                column = tableAttributes.columnAtPoint(event.getPoint());
            } else if (e instanceof KeyEvent || e == null) {
                column = tableAttributes.getSelectedColumn();
                row = tableAttributes.getSelectedRow();
            }
            if (row >= 0 && column >= 0) {
                column = tableAttributes.convertColumnIndexToModel(column);
                row = tableAttributes.convertRowIndexToModel(row);
                AttributeTableModel.Cell value = (AttributeTableModel.Cell) tableModel.getValueAt(row, column);
                MTAttributeType type = value.getAttributeType();
                if (getDataTypeFor(type) != null) {
                    AttributeEditor editor = getEditorFor(getDataTypeFor(type));
                    // Trace: the first click on an unprepared cell starts preparation and returns
                    // false; the worker's synthetic click then finds the cache entry and returns
                    // true. For the fallback editor the cache is never filled, so every click only
                    // sends the property-dialog request.
                    if (editor != null && preparedAttributes.get(value) == null) {
                        prepare(value, editor);
                        return false;
                    } else if (editor == null) {
                        return false;
                    }
                    return true;
                } else if (value.getCategory() != null || value.isStatusCell()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Takes model indices. Dropping the cached attribute makes the next edit prepare the new
         * value; removing a null key from the HashMap is harmless.
         */
        private void valueChanged(int row, int col) {
            AttributeTableModel.Cell cell = tableModel.getRow(row).getCell(col);
            PreparedAttribute prep = preparedAttributes.remove(cell);
            preparedEditors.remove(prep);
        }

        /**
         * The list is raw because it mixes the localised "no status" string at index 0 with the
         * status headers in the given order.
         */
        public final void updateStatuses(List<MTStatusHeader> statuses) {
            List model = new ArrayList<>();
            model.add(langBundle.getString("No_status"));
            for (MTStatusHeader stat : statuses) {
                model.add(stat);
            }
            statusCombo.setModel(new DefaultComboBoxModel(model.toArray()));
        }
    }
    
    /**
     * Renders cells from cached presenter components. tickerMap keeps one loading animation per
     * cell, preparing prevents duplicate workers for one cell, and presenterlessCells records
     * cells that have no presenter.
     */
    private class AttributeCellRenderer extends UITableCellRenderer {
        private final Map<AttributeTableModel.Cell, Component> preparedComponents;
        private final Map<AttributeTableModel.Cell, UIBarsLoadIcon> tickerMap;
        private final Set<AttributeTableModel.Cell> preparing;
        private final Set<AttributeTableModel.Cell> presenterlessCells;
        /**
         * One check box and one combo box are reused for every cell they paint, so each paint sets
         * their state again.
         */
        private final JCheckBox checkBox;
        private final JComboBox statusCombo;
        
        public AttributeCellRenderer() {
            preparedComponents = new HashMap<>();
            tickerMap = new HashMap<>();
            preparing = new HashSet<>();
            presenterlessCells = new HashSet<>();
            checkBox = new JCheckBox();
            checkBox.setBorderPaintedFlat(true);
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            statusCombo = new JComboBox();
            statusCombo.setModel(new DefaultComboBoxModel(new Object[] {langBundle.getString("No_status")}));
            statusCombo.setRenderer(new UIComboBoxRenderer() {
                @Override
                public void updateRendererComponent(JLabel label, Object value) {
                    if (value instanceof String) {
                        label.setText((String) value);
                    } else {
                        label.setText(((MTStatusHeader) value).getTitle());
                    }
                }
            });
        }

        /**
         * Leaves tickerMap and preparing untouched, so workers already running still store their
         * results.
         */
        public void presentersChanged() {
            presenterlessCells.clear();
            preparedComponents.clear();
        }
        
        private UIBarsLoadIcon getTicker(AttributeTableModel.Cell cell) {
            UIBarsLoadIcon result = tickerMap.get(cell);
            if (result == null) {
                // Made on first request and kept for the life of this renderer; each animates only
                // between start and stop.
                result = new UIBarsLoadIcon(new Dimension(16,16), 3);
                tickerMap.put(cell, result);
            }
            return result;
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object object, 
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (object instanceof AttributeTableModel.Cell) {
                AttributeTableModel.Cell cell = (AttributeTableModel.Cell) object;
                String valueType = cell.getValueType();
                Object value = cell.getValue();
                MTAttributeType type = cell.getAttributeType();
                
                UIBarsLoadIcon ticker = getTicker(cell);
                if (valueType.equals("loading")) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table, 
                            object, isSelected, hasFocus, row, column);
                    label.setText("");
                    if (!ticker.isRunning()) {
                        ticker.start();
                    }
                    label.setIcon(new UIAnimatedIcon(ticker));
                    return label;
                } else if (type == null && cell.getCategory() == null) {
                    ticker.stop();
                    if (cell.isStatusCell()) {
                        MTStatusHeader status = (MTStatusHeader) value;
                        if (status == null) {
                            statusCombo.setModel(new DefaultComboBoxModel(new Object[] {langBundle.getString("No_status")}));
                        } else {
                            statusCombo.setModel(new DefaultComboBoxModel(new Object[] {status}));
                        }
                        return statusCombo;
                    } else {
                        JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                                object, isSelected, hasFocus, row, column);
                        // Plain non-status cells hold their display text as a String.
                        label.setText((String) value);
                        return label;
                    }
                } else if (cell.getCategory() != null) {
                    ticker.stop();
                    checkBox.setSelected((boolean) value);
                    return checkBox;
                }
                Component preparedComponent = preparedComponents.get(cell);
                if (preparedComponent == null) {
                    JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                            object, isSelected, hasFocus, row, column);
                    // Cells known to lack a presenter show a fixed text instead of starting a new
                    // worker on every paint.
                    if (presenterlessCells.contains(cell)) {
                        ticker.stop();
                        label.setText("no presenter");
                        label.setIcon(null);
                    } else {
                        if (!ticker.isRunning()) {
                            ticker.start();
                        }
                        prepare(cell);
                        label.setText("");
                        label.setIcon(new UIAnimatedIcon(ticker));
                    }
                    return label;
                } else {
                    return preparedComponent;
                }
            } else {
                return super.getTableCellRendererComponent(table,
                    object, isSelected, hasFocus, row, column);
            }
        }

        /**
         * Returns early while a worker for this cell is running. Without a presenter the cell is
         * only marked, and it stays marked until presentersChanged or until a later call finds
         * one.
         */
        private void prepare(final AttributeTableModel.Cell cell) {
            if (preparing.contains(cell)) {
                return;
            }
            final String value = (String) cell.getValue();
            final MTAttributeType type = cell.getAttributeType();
            final String refinement = type.getRefinement();
            final AttributeDataType dataType = getDataTypeFor(type);
            final AttributePresenter presenter = getPresenter(cell);
            if (presenter == null) {
                presenterlessCells.add(cell);
                return;
            } else {
                presenterlessCells.remove(cell);
            }
            preparing.add(cell);
            SwingWorker<PreparedAttribute, Void> preparer = new SwingWorker<PreparedAttribute, Void>() {
                @Override
                protected PreparedAttribute doInBackground() throws Exception {
                    return presenter.prepare(value, refinement, dataType, cell.getRow().getRowObject().getUUID());
                }
                @Override
                protected void done() {
                    try {
                        // Removed before get() so a failed preparation does not block a retry on a
                        // later paint.
                        preparing.remove(cell);
                        PreparedAttribute result = get();
                        // Built here on the event thread, since done runs there, and not in
                        // doInBackground.
                        Component c = presenter.createSwingPresenter(result, AttributeWidget.WidgetType.CELL);
                        preparedComponents.put(cell, c);
                        int row = tableModel.getRow(cell);
                        int column = tableModel.getColumn(cell);
                        // The cache is keyed by cell, but repainting needs view indices, so the
                        // model position is converted to repaint only that cell's rectangle.
                        row = tableAttributes.convertRowIndexToView(row);
                        column = tableAttributes.convertColumnIndexToView(column);
                        Rectangle rect = tableAttributes.getCellRect(row, column, true);
                        tableAttributes.repaint(rect);
                    } catch (Exception ex) {
                        // Failures are rethrown on the event thread instead of being logged like
                        // the editor's.
                        throw new RuntimeException(ex);
                    }
                }
            };
            preparer.execute();
        }
        
        private AttributePresenter getPresenter(AttributeTableModel.Cell value) {
            MTAttributeType type = value.getAttributeType();
            AttributeDataType dataType = getDataTypeFor(type);
            return getPresenterFor(dataType);
        }
        
        /**
         * Takes model indices; the next paint of that cell finds no component and prepares the new
         * value.
         */
        private void valueChanged(int row, int col) {
            AttributeTableModel.Cell cell = tableModel.getRow(row).getCell(col);
            preparedComponents.remove(cell);
        }
    }
    
    /**
     * Gives an AttributeEditor widget the prepared content and writes its string result back into
     * the edited cell.
     */
    private class CellEdit implements Edit {
        private final PreparedAttribute prepared;
        private final AttributeTableModel.Cell cell;
        public CellEdit(PreparedAttribute preparedAttribute, AttributeTableModel.Cell cell) {
            this.prepared = preparedAttribute;
            this.cell = cell;
        }
        @Override
        public PreparedAttribute getPreparedAttribute() {
            return prepared;
        }
        @Override
        public void setValue(String value) {
            cell.setValue(value);
        }
        public AttributeTableModel.Cell getCellValue() {
            return cell;
        }
    }
    
    /**
     * row and column are model indices captured when the widget is made. stopped and cancelled act
     * only if the table is still editing that same model cell, so if a widget made for (4,2)
     * reports late while (5,2) is being edited, 5 is not 4 and nothing happens.
     */
    private EditCallback callback(final TableCellEditor tce, final int row, final int column) {
        return new EditCallback() {
            @Override
            public void started() {
            }

            @Override
            public void stopped() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1 && tableAttributes.isEditing()) {
                    if (editCol == column && editRow == row) {
                        // Only stop if we are editing the right cell
                        tce.stopCellEditing();
                    }
                }
            }

            @Override
            public void cancelled() {
                int editRow = getRow();
                int editCol = getCol();
                if (editRow != -1 && editCol != -1 && tableAttributes.isEditing()) {
                    if (editCol == column && editRow == row) {
                        // Only cancel if we are editing the right cell
                        tce.cancelCellEditing();
                    }
                }
            }
            
            // Converts the table's current editing row to a model index, or returns -1 when
            // nothing is being edited.
            private int getRow() {
                int editingViewRow = tableAttributes.getEditingRow();
                if (editingViewRow == -1) {
                    return -1;
                }
                return tableAttributes.convertRowIndexToModel(editingViewRow);
            }
            
            // Same as getRow, for the editing column.
            private int getCol() {
                int editingViewCol = tableAttributes.getEditingColumn();
                if (editingViewCol == -1) {
                    return -1;
                }
                return tableAttributes.convertColumnIndexToModel(editingViewCol);
            }
        };
    }

    /**
     * Fallback returned by getEditorFor. prepare checks for it by identity and sends a
     * property-dialog request instead; since that returns before editor.prepare is called, no
     * prepared attribute or widget is ever made from this object.
     */
    private AttributeEditor propertyDialogAttributeEditor = new AttributeEditor() {

        @Override
        public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
            return null;
        }

        @Override
        public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
            return null;
        }

        @Override
        public boolean isSupported(AttributeDataType type) {
            return false;
        }

        @Override
        public String getName() {
            return "internal editor showing the property dialog";
        }

        @Override
        public String getID() {
            return "se.pelrabex.internal.propdialog.attreditor";
        }

        @Override
        public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return new HashSet<>();
        }
        
    };
}
