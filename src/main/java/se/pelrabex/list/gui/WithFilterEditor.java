/*
 * Provides a Swing dialog for editing the with-filters of one ListEditorModel.SequencePart, where
 * each filter is a (WithType, value) pair and the value holds a UUID string or a model-type id.
 * The constructor copies the part's filters into a private working list (createExpressions) after
 * building UUID-keyed lookup maps from the caller's header caches (initData). It then shows the
 * list through ExpressionsModel in a JTable whose editors and renderers are combo boxes chosen per
 * row by that row's WithType. Toolbar actions add and remove rows, and a combo picks
 * all-conditions or any-condition. Only the Ok button writes the list back to the part, through
 * saveChanges; getResult reports which button closed the dialog.
 */
package se.pelrabex.list.gui;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.sidebars.layersidebar.IgnoreSelectionModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.SymbolChooserDialog;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Works on a copy of the part's filters, so the part changes only when Ok is pressed. The header
 * caches passed in are kept by reference, and this class appends to the symbol and model lists, so
 * those additions are visible to the caller even after Cancel.
 */
public class WithFilterEditor extends JDialog {

    /**
     * Value of getResult when the dialog was closed without Ok; it is also the initial value.
     */
    public static final int CANCEL_OPTION = 0;
    /**
     * Value of getResult after Ok, which is set only once saveChanges has written the filters
     * back.
     */
    public static final int OK_OPTION = 1;
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Workspace store used in createExpressions to look up specific symbols or models that are
     * missing from the caches.
     */
    private MTStore store;
    /**
     * Part being edited; it is read in the constructor and written only by saveChanges.
     */
    private ListEditorModel.SequencePart part;
    /**
     * Decides whether SPECIFIC rows pick a model or a symbol, and which label texts
     * updateRendererLabel shows; addFilter also uses it to choose the kind of a new row.
     */
    private DataType selectableType;
    /**
     * Working list of filters, one per table row; row index equals list index in the model,
     * renderers and editors alike.
     */
    private List<Pair<ListEditorModel.WithType, String>> expressions;
    private ExpressionsModel model;
    private Action removeAction;
    /**
     * Status headers shared with the caller; statusMap indexes them by UUID string.
     */
    private List<MTStatusHeader> statuses;
    private Map<String, MTStatusHeader> statusMap;
    /**
     * Category headers shared with the caller; categoryMap indexes them by UUID string.
     */
    private List<MTCategoryHeader> categories;
    private Map<String, MTCategoryHeader> categoryMap;
    /**
     * Document type headers shared with the caller; documentTypeMap indexes them by UUID string.
     */
    private List<MTDocumentTypeHeader> documentTypes;
    private Map<String, MTDocumentTypeHeader> documentTypeMap;
    /**
     * Symbol headers shared with the caller; createExpressions and the symbol chooser append to
     * both this list and symbolMap.
     */
    private List<MTSymbolHeader> symbols;
    private Map<String, MTSymbolHeader> symbolMap;
    /**
     * Model headers shared with the caller; createExpressions and the model chooser append to both
     * this list and modelMap.
     */
    private List<MTModelHeader> mtModels;
    private Map<String, MTModelHeader> modelMap;
    /**
     * Model types offered for HABITAT rows, taken from the helper; changing a row to HABITAT
     * selects the first entry.
     */
    private List<ModelType> modelTypes;
    /**
     * Each renderer owns one combo for the dialog's lifetime and reuses it for every cell it
     * paints, unlike the editors, which get a fresh combo on each edit.
     */
    private TableCellRenderer typeRenderer;
    private TableCellRenderer statusRenderer;
    private TableCellRenderer categoryRenderer;
    private TableCellRenderer documentTypeRenderer;
    private TableCellRenderer symbolRenderer;
    private TableCellRenderer modelRenderer;
    private TableCellRenderer modelTypeRenderer;
    /**
     * Stays CANCEL_OPTION if the window is closed from its frame, because only
     * btnOkActionPerformed sets OK_OPTION.
     */
    private int result = CANCEL_OPTION;
    /**
     * Supplies model types, model type lookup by id and symbol types by name.
     */
    private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    /**
     * Factory for the model chooser opened from a SPECIFIC cell; when it is null, no chooser opens
     * and a warning is logged.
     */
    private WidgetFactory widgets;

    /**
     * Creates new form WithFilterEditor
     */
    public WithFilterEditor(JFrame parent, boolean modal,
            ListEditorModel.SequencePart part, DataType selectableType,
            List<MTStatusHeader> statusCache,
            List<MTCategoryHeader> categoryCache,
            List<MTDocumentTypeHeader> documentTypeCache,
            List<MTSymbolHeader> symbolCache,
            List<MTModelHeader> modelCache,
            WidgetFactory widgets) {
        // The order of the steps below matters: initData must fill the maps before
        // createExpressions consults symbolMap, modelMap and the caches, and createRenderers must
        // come after createExpressions so that headers fetched from the workspace are already in
        // the symbol and model combos.
        super(parent, modal);
        this.widgets = widgets;
        this.part = part;
        this.selectableType = selectableType;
        this.store = ExtensionFramework.getStore();
        // Builds the table through createTable and creates cbLogic, which createExpressions may
        // already select.
        initComponents();
        statuses = statusCache;
        categories = categoryCache;
        documentTypes = documentTypeCache;
        symbols = symbolCache;
        mtModels = modelCache;
        initData();
        createExpressions(part);
        createRenderers();
        // Replaces the placeholder DefaultTableModel installed by initComponents with the model
        // backed by expressions.
        tblFilters.setModel(model = new ExpressionsModel());
        tblFilters.setSelectionModel(new IgnoreSelectionModel(
                tblFilters, ListSelectionModel.SINGLE_INTERVAL_SELECTION, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION));
        // Column 0 is an empty, non-editable handle column, so it is pinned to 25 pixels.
        tblFilters.getColumnModel().getColumn(0).setPreferredWidth(25);
        tblFilters.getColumnModel().getColumn(0).setMaxWidth(25);
        tblFilters.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The listener uses removeAction, which is assigned only in setupToolBar at the end of the
        // constructor, so no selection may change before then.
        tblFilters.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Remove is available only while at least one row is selected.
                removeAction.setEnabled(tblFilters.getSelectedRowCount() > 0);
            }
        });
        tblFilters.setRowHeight(20);
        // The position of each entry carries the meaning: index 0 is the all-conditions (AND)
        // choice and index 1 is the any-condition (OR) choice, and saveChanges reads it back as
        // AND exactly when index 0 is selected.
        final DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        final String allString = langBundle.getString("WithFilterEditor.allConditions");
        final String anyString = langBundle.getString("WithFilterEditor.anyCondition");
        cbModel.addElement(allString);
        cbModel.addElement(anyString);
        cbLogic.setModel(cbModel);
        cbLogic.setRenderer(new UIListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list,
                        value, index, isSelected, cellHasFocus);
                // The icon is chosen by comparing the rendered value with the localized
                // all-conditions string; any other value, including the any-condition entry, gets
                // the OR icon.
                String iconPath = "icon:o16/" + (allString.equals(value) ? "logic_and.png" : "logic_or.png");
                label.setIcon(new ImageIcon(URLS.createURL(iconPath)));
                return label;
            }
        });
        // only enable logic combo when there is more than one filter
        cbLogic.setEnabled(expressions.size() > 1);
        // A part without filters defaults to index 0 (AND). Otherwise isAnd picks index 0 or 1,
        // which overrides the selection that createExpressions made on the placeholder combo
        // model.
        cbLogic.setSelectedIndex(part.getSymbolWithExpression() == null ? 0
                : (part.getSymbolWithExpression().isAnd() ? 0 : 1));
        // Replaces the fixed English button texts set by initComponents with localized ones.
        btnCancel.setText(langBundle.getString("Cancel"));
        btnOk.setText(langBundle.getString("Ok"));
        // Must run last, because it creates removeAction, which the selection listener above
        // relies on.
        setupToolBar();
    }

    /**
     * Replaces the factory used when a SPECIFIC model cell asks for the chooser; passing null
     * turns that chooser off.
     */
    public void setWidgetFactory(WidgetFactory widgets) {
        this.widgets = widgets;
    }

    /**
     * Returns the result of the selection.
     *
     * @return the result of the selection; either the constant
     * {@link #CANCEL_OPTION} or the constant {@link #OK_OPTION}
     */
    public int getResult() {
        return result;
    }

    /**
     * Indexes each cache by its UUID string so that stored filter values can be turned back into
     * header objects for display. When two headers share a UUID, the later one in the list wins.
     */
    private void initData() {
        statusMap = new HashMap<String, MTStatusHeader>();
        for (MTStatusHeader status : statuses) {
            // The "" + prefix converts whatever getUUID returns into the String key, matching how
            // setValueAt stores status, category and document type values.
            statusMap.put("" + status.getUUID(), status);
        }
        categoryMap = new HashMap<String, MTCategoryHeader>();
        for (MTCategoryHeader category : categories) {
            categoryMap.put("" + category.getUUID(), category);
        }
        documentTypeMap = new HashMap<String, MTDocumentTypeHeader>();
        for (MTDocumentTypeHeader documentType : documentTypes) {
            documentTypeMap.put("" + documentType.getUUID(), documentType);
        }
        symbolMap = new HashMap<String, MTSymbolHeader>();
        for (MTSymbolHeader symbol : symbols) {
            symbolMap.put(symbol.getUUID(), symbol);
        }
        // LinkedHashMap keeps the models in the order of the cache.
        modelMap = new LinkedHashMap<String, MTModelHeader>();
        for (MTModelHeader mtModel : mtModels) {
            modelMap.put(mtModel.getUUID(), mtModel);
        }
        // setValueAt takes element 0 of this list when a row switches to HABITAT, so an empty list
        // makes that switch throw IndexOutOfBoundsException.
        modelTypes = helper.getModelTypes();
    }

    /**
     * Offers only the filter types that fit the part's target: a model target allows CATEGORY,
     * STATUS and SPECIFIC, a document target allows only DOCUMENTTYPE, and any other target allows
     * every WithType. Each call returns a new combo, which is used for the shared type renderer
     * and for every type editor.
     */
    private JComboBox createTypeCombo() {
        DefaultComboBoxModel cbModel;
        if (part.getTargetSymbol().isModel()) {
            // is a model
            cbModel = new DefaultComboBoxModel(new Object[]{
                ListEditorModel.WithType.CATEGORY,
                ListEditorModel.WithType.STATUS,
                ListEditorModel.WithType.SPECIFIC});
        } else if (part.getTargetSymbol().isDocument()) {
            cbModel = new DefaultComboBoxModel(new Object[]{ListEditorModel.WithType.DOCUMENTTYPE});
        } else {
            cbModel = new DefaultComboBoxModel(ListEditorModel.WithType.values());
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * With an empty cache the combo gets a single " " entry, matching the " " that getValueAt
     * returns for a blank value, so the cell still has a selectable item.
     */
    private JComboBox createStatusCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(statuses.toArray());
        if (statuses.isEmpty()) {
            cbModel.addElement(" ");
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Same shape as the status combo: the cached categories, or a lone " " entry when there are
     * none.
     */
    private JComboBox createCategoryCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(categories.toArray());
        if (categories.isEmpty()) {
            cbModel.addElement(" ");
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Same shape as the status combo: the cached document types, or a lone " " entry when there
     * are none.
     */
    private JComboBox createDocumentTypeCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(documentTypes.toArray());
        if (documentTypes.isEmpty()) {
            cbModel.addElement(" ");
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Entry 0 is the blank " " choice and entry 1 is the localized select text, followed by the
     * cached symbols. Picking entry 1 hands a non-blank String to setValueAt, which opens the
     * symbol chooser for the row; picking " " stores a blank value, which saveChanges later drops.
     */
    private JComboBox createSymbolCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        cbModel.addElement(" ");
        cbModel.addElement(langBundle.getString("WithFilterEditor.select"));
        for (MTSymbolHeader symbol : symbols) {
            cbModel.addElement(symbol);
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Same layout as the symbol combo: " ", the select text that opens the model chooser in
     * setValueAt, then the cached models.
     */
    private JComboBox createModelCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
        cbModel.addElement(" ");
        cbModel.addElement(langBundle.getString("WithFilterEditor.select"));
        for (MTModelHeader mtModel : mtModels) {
            cbModel.addElement(mtModel);
        }
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Has no blank entry, because every HABITAT row holds a model type id.
     */
    private JComboBox createModelTypeCombo() {
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(modelTypes.toArray());
        JComboBox cb = new JComboBox(cbModel);
        cb.setRenderer(new ExpressionsListRenderer());
        return cb;
    }

    /**
     * Builds one shared renderer per value kind. Only the symbol and model renderer combos are
     * extended later, when a chooser returns a header that the combo did not contain.
     */
    private void createRenderers() {
        typeRenderer = new ExpressionsTableRenderer(createTypeCombo());
        statusRenderer = new ExpressionsTableRenderer(createStatusCombo());
        categoryRenderer = new ExpressionsTableRenderer(createCategoryCombo());
        documentTypeRenderer = new ExpressionsTableRenderer(createDocumentTypeCombo());
        symbolRenderer = new ExpressionsTableRenderer(createSymbolCombo());
        modelRenderer = new ExpressionsTableRenderer(createModelCombo());
        modelTypeRenderer = new ExpressionsTableRenderer(createModelTypeCombo());
    }

    /**
     * Copies the with-expressions of the given part to a list of its own to be
     * edited. Habitat values are upper-cased, numeric ids are converted to
     * UUIDs, and specific symbols or models missing from the caches are looked
     * up in the current workspace (a database call on the UI thread).
     *
     * @param part the part whose expressions are edited
     */
    private void createExpressions(ListEditorModel.SequencePart part) {
        // A new list, so that edits and row removals never touch the part's own list until
        // saveChanges hands this one over.
        expressions = new ArrayList<Pair<ListEditorModel.WithType, String>>();
        if (part.getSymbolWithExpression()
                != null) {
            for (Pair<ListEditorModel.WithType, String> pair1 : part.getSymbolWithExpression().getExpressions()) {
                // Copies each pair so that setFirst and setSecond in the table change only the
                // copy, leaving the part's pairs untouched if the dialog is cancelled.
                Pair<ListEditorModel.WithType, String> copy = new Pair(pair1.getFirst(), pair1.getSecond());
                if (copy.getFirst() == ListEditorModel.WithType.HABITAT) {
                    copy.setSecond(copy.getSecond().toUpperCase());
                } else {
                    // SPECIFIC values go through makeUUIDFromID as well; a numeric SPECIFIC value
                    // matches none of its loops and stays as it is.
                    makeUUIDFromID(copy);
                }
                expressions.add(copy);
                // A symbol lookup happens only when the target is a symbol and the UUID is not
                // already in symbolMap; a model target takes the branch below instead.
                if (copy.getFirst() == ListEditorModel.WithType.SPECIFIC
                        && !symbolMap.containsKey(copy.getSecond())
                        && part.getTargetSymbol().isSymbol()) {
                    MTSymbolHeader symbol = null;
                    try {
                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Database call on EDT!");
                        symbol = store.getCurrentWorkspace().findSymbol(copy.getSecond());
                        if (symbol != null) {
                            // The fetched header goes into the caller's cache list and into the
                            // map, so getValueAt can render it and the symbol editor combos built
                            // later list it.
                            symbols.add(symbol);
                            symbolMap.put(copy.getSecond(), symbol);
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // In the finally block, a value that was not found or whose lookup threw
                        // becomes " ". For example, a deleted symbol's UUID shows as a blank cell
                        // and is dropped by saveChanges unless the user picks a new symbol.
                        if (symbol == null) {
                            copy.setSecond(" ");
                        }
                    }
                } else if (copy.getFirst() == ListEditorModel.WithType.SPECIFIC
                        && !modelMap.containsKey(copy.getSecond())
                        && part.getTargetSymbol().isModel()) {
                    MTModelHeader mtModel = null;
                    try {
                        Logger.getLogger(getClass().getName()).log(Level.INFO, "Database call on EDT!");
                        mtModel = store.getCurrentWorkspace().findModel(copy.getSecond());
                        if (mtModel != null) {
                            mtModels.add(mtModel);
                            modelMap.put(copy.getSecond(), mtModel);
                        }
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level
                                .SEVERE, null, ex);
                    } finally {
                        // As for symbols, an unresolved model value becomes blank, so the row
                        // renders as " " and is dropped on save.
                        if (mtModel == null) {
                            copy.setSecond(" ");
                        }
                    }
                }


            }
            // Selects the OR entry on the placeholder combo model; the constructor later sets the
            // final index from isAnd.
            if (part.getSymbolWithExpression().isOr()) {
                cbLogic.setSelectedIndex(1);
            }
        }
    }

    /**
     * Returns a JTable whose editor and renderer depend on the row's WithType, read from
     * expressions at call time. The row index is used directly as an index into the list, so table
     * rows and list entries must stay in step.
     */
    private JTable createTable() {
        JTable table = new JTable() {

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                ListEditorModel.WithType type = expressions.get(row).getFirst();
                if (column == 0) {
                    return super.getCellEditor(row, column);
                } else if (column == 1) {
                    // Editors are created fresh on each call, so their item lists reflect the
                    // caches as they are at that moment.
                    return new DefaultCellEditor(createTypeCombo());
                } else {
                    switch (type) {
                        case STATUS:
                            return new DefaultCellEditor(createStatusCombo());
                        case CATEGORY:
                            return new DefaultCellEditor(createCategoryCombo());
                        case DOCUMENTTYPE:
                            return new DefaultCellEditor(createDocumentTypeCombo());
                        // SPECIFIC depends on selectableType, not on the part's target symbol, to
                        // choose between models and symbols.
                        case SPECIFIC:
                            if (selectableType.isModel()) {
                                return new DefaultCellEditor(createModelCombo());
                            }
                            return new DefaultCellEditor(createSymbolCombo());
                        case HABITAT:
                            return new DefaultCellEditor(createModelTypeCombo());
                    }
                }
                return null;
            }

            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                ListEditorModel.WithType type = expressions.get(row).getFirst();
                if (column == 0) {
                    return super.getCellRenderer(row, column);
                } else if (column == 1) {
                    // The same renderer and its combo paint the type cell of every row;
                    // getTableCellRendererComponent selects the row's value before each paint.
                    return typeRenderer;
                } else {
                    switch (type) {
                        case STATUS:
                            return statusRenderer;
                        case CATEGORY:
                            return categoryRenderer;
                        case DOCUMENTTYPE:
                            return documentTypeRenderer;
                        case SPECIFIC:
                            if (selectableType.isModel()) {
                                return modelRenderer;
                            }
                            return symbolRenderer;
                        case HABITAT:
                            return modelTypeRenderer;
                    }
                }
                return null;
            }
        };
        return table;
    }

    /**
     * Drops every filter whose value trims to empty, which covers both the "" of a new row and the
     * " " placeholder. For example, rows [STATUS uuid, SPECIFIC " "] leave one filter. No rows
     * left clears the part's with-expression to null; otherwise the dialog's own list is handed to
     * the part together with the AND/OR choice.
     */
    private void saveChanges() {
        // drop filters without a value
        Iterator<Pair<ListEditorModel.WithType, String>> it = expressions.iterator();
        while (it.hasNext()) {
            Pair<ListEditorModel.WithType, String> filter = it.next();
            if (filter.getSecond().trim().isEmpty()) {
                it.remove();
            }
        }


        if (expressions.isEmpty()) {
            part.setSymbolWithExpression(null);


        } else {
            if (part.getSymbolWithExpression() == null) {
                // Creates the with-expression on first use; an existing one keeps its identity and
                // only gets new expressions and logic.
                part.setSymbolWithExpression(new ListEditorModel.With());
            }
            // Passes the working list itself, so after Ok the part holds the same list object this
            // dialog edited.
            part.getSymbolWithExpression().setExpressions(expressions);
            part.getSymbolWithExpression().setAnd(cbLogic.getSelectedIndex() == 0);
        }
    }

    /**
     * Converts a numeric id in the pair's value to a UUID string, in place. The search runs
     * through statuses, then categories, then document types. Only headers of the pair's own type
     * are matched. If nothing matches, the numeric string is left as it is.
     */
    private void makeUUIDFromID(Pair<ListEditorModel.WithType, String> copy) {
        // Traced example: a STATUS pair with value "42" fails UUID parsing, parses to 42, and
        // takes the UUID of the first status whose getID() is 42. The type check sits inside each
        // loop, so a CATEGORY pair walks the status list without ever matching.
        String idOrUUID = copy.getSecond();
        try {
            // already a UUID; keep it
            UUID.fromString(idOrUUID);
        } catch (IllegalArgumentException ex) {
            // numeric id; replace it with the UUID of the matching header
            long id = Long.parseLong(idOrUUID);
            for (MTStatusHeader status : statuses) {
                if (copy.getFirst() == ListEditorModel.WithType.STATUS && status.getID() == id) {
                    copy.setSecond(status.getUUID());
                    return;
                }
            }
            for (MTCategoryHeader category : categories) {
                if (copy.getFirst() == ListEditorModel.WithType.CATEGORY && category.getID() == id) {
                    copy.setSecond(category.getUUID());
                    return;
                }
            }
            for (MTDocumentTypeHeader type : documentTypes) {
                if (copy.getFirst() == ListEditorModel.WithType.DOCUMENTTYPE && type.getID() == id) {
                    copy.setSecond(type.getUUID());
                    return;
                }
            }
        }
    }

    /**
     * Exposes expressions as three columns: an empty handle column, the filter type and the filter
     * value. Every change goes through setValueAt, addFilter or removeAll, and each fires the
     * matching table event.
     */
    private class ExpressionsModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getRowCount() {
            return expressions.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column 2 maps the stored UUID or id back to its header object, so the combo renderer
            // can select an equal item.
            ListEditorModel.WithType type = expressions.get(rowIndex).getFirst();
            if (columnIndex == 0) {
                return "";
            } else if (columnIndex == 1) {
                return type;
            }
            String value = expressions.get(rowIndex).getSecond();
            // Blank values come back as " ", the placeholder entry that the combos contain.
            if (value.trim().isEmpty()) {
                return " ";
            }
            switch (type) {
                case STATUS:
                    // An unknown status, category or document type UUID yields null, which clears
                    // the renderer combo's selection; SPECIFIC instead returns " " for a missing
                    // header.
                    return statusMap.get(value);
                case CATEGORY:
                    return categoryMap.get(value);
                case DOCUMENTTYPE:
                    return documentTypeMap.get(value);
                case SPECIFIC:
                    if (selectableType.isModel()) {
                        MTModelHeader model = modelMap.get(value);
                        return model == null ? " " : model;
                    }
                    MTSymbolHeader symbol = symbolMap.get(value);
                    return symbol == null ? " " : symbol;
                case HABITAT:
                    // The helper turns the stored id into a ModelType.
                    return helper.getModelType(value);
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the handle column is read-only; the type and value cells always have a combo
            // editor.
            if (columnIndex == 0) {
                return false;
            }
            return true;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "";
            } else if (column == 1) {
                return langBundle.getString("WithFilterEditor.filterType");
            }
            return langBundle.getString("WithFilterEditor.filterValue");
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 0 reports String so the JTable uses its default renderer and editor there;
            // other columns keep the superclass's Object.
            if (columnIndex == 0) {
                return String.class;
            }
            return super.getColumnClass(columnIndex);
        }

        /**
         * Appends at the end, so the new row's index is the old size: with 2 rows, the filter
         * lands at index 2 and rows 2..2 are reported as inserted.
         */
        private void addFilter(Pair<ListEditorModel.WithType, String> filter) {
            int index = expressions.size();
            expressions.add(filter);
            fireTableRowsInserted(index, index);
        }

        /**
         * Removes with the list's removeAll, which matches by Pair.equals, and fires a full data
         * change because the removed rows need not be contiguous.
         */
        private void removeAll(Collection removed) {
            expressions.removeAll(removed);
            fireTableDataChanged();
        }

        /**
         * Column 1 swaps the filter's type and resets its value to a default for the new type.
         * Column 2 stores the chosen header's UUID or model type id, or, for a SPECIFIC row,
         * treats a non-blank String (the select entry) as a request to open a chooser.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            Pair<ListEditorModel.WithType, String> filter = expressions.get(rowIndex);
            ListEditorModel.WithType currentType = expressions.get(rowIndex).getFirst();
            if (columnIndex == 0) {
                // no editor
            } else if (columnIndex == 1) {
                ListEditorModel.WithType newType = (ListEditorModel.WithType) aValue;
                String value = "";
                switch (newType) {
                    case STATUS:
                        // The first cached header becomes the default value, or " " when the cache
                        // is empty, which saveChanges would drop.
                        value = statuses.isEmpty() ? " " : ("" + statuses.get(0).getUUID());
                        break;
                    case CATEGORY:
                        value = categories.isEmpty() ? " " : ("" + categories.get(0).getUUID());
                        break;
                    case DOCUMENTTYPE:
                        value = documentTypes.isEmpty() ? " " : ("" + documentTypes.get(0).getUUID());
                        break;
                    case SPECIFIC:
                        // SPECIFIC never gets a default, so the user has to choose a symbol or
                        // model, otherwise the row is dropped on save.
                        value = " ";
                        break;
                    case HABITAT:
                        // Throws IndexOutOfBoundsException when there are no model types.
                        value = modelTypes.get(0).getID();
                        break;
                }
                filter.setFirst(newType);
                filter.setSecond(value);
            } else {
                if (aValue instanceof MTStatusHeader) {
                    filter.setSecond("" + ((MTStatusHeader) aValue).getUUID());
                } else if (aValue instanceof MTCategoryHeader) {
                    filter.setSecond("" + ((MTCategoryHeader) aValue).getUUID());
                } else if (aValue instanceof MTDocumentTypeHeader) {
                    filter.setSecond("" + ((MTDocumentTypeHeader) aValue).getUUID());
                } else if (aValue instanceof MTSymbolHeader) {
                    filter.setSecond("" + ((MTSymbolHeader) aValue).getUUID());
                } else if (aValue instanceof MTModelHeader) {
                    filter.setSecond("" + ((MTModelHeader) aValue).getUUID());
                } else if (aValue instanceof ModelType) {
                    filter.setSecond(((ModelType) aValue).getID());
                } else {
                    // Any other editor value is taken to be a String, such as the " " entry or the
                    // localized select entry.
                    String s = (String) aValue;
                    if (s.trim().isEmpty()) {
                        filter.setSecond(s);
                    } else if (currentType == ListEditorModel.WithType.HABITAT) {
                        // A String in a HABITAT row is stored unchanged as the model type id.
                        filter.setSecond(s);
                    } else if (currentType == ListEditorModel.WithType.SPECIFIC) {
                        if (selectableType.isModel()) {
                            // open model chooser
                            if (widgets != null && widgets.getChoosableTypes().contains(MTModelHeader.class)) {
                                final JDialog dialog = widgets.createChooserDialog(MTModelHeader.class, false, null,
                                        new ChooserDialogCallback<MTModelHeader>() {
                                            @Override
                                            public void done(List<MTModelHeader> chosenValues) {
                                                // Only the first chosen model is used; it is added
                                                // to the caches and to the shared renderer combo,
                                                // because the combo can only show an item that is in
                                                // its list.
                                                MTModelHeader chosenValue = chosenValues.get(0);
                                                mtModels.add(chosenValue);
                                                modelMap.put(chosenValue.getUUID(), chosenValue);
                                                filter.setSecond(chosenValue.getUUID());
                                                DefaultComboBoxModel rendererModel = (DefaultComboBoxModel) ((ExpressionsTableRenderer) modelRenderer).combo.getModel();
                                                rendererModel.addElement(chosenValue);
                                            }

                                            @Override
                                            public void cancelled() {
                                                // none
                                            }
                                        }, Application.getMainFrame(), true, true);
                                if (dialog != null) {
                                    dialog.setTitle(langBundle.getString("chooser.title.model"));
                                    dialog.setVisible(true);
                                }
                            } else {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find a suitable model chooser");
                            }
                        } else {
                            // open symbol chooser
                            SymbolType symbolType = helper.getSymbolType(selectableType.name());
                            SymbolChooserDialog chooser = new SymbolChooserDialog(Application.getMainFrame(), true, symbolType);
                            chooser.setLocationRelativeTo(Application.getMainFrame());
                            chooser.setVisible(true);
                            // When the chooser returns no symbol, the row keeps its previous
                            // value.
                            if (chooser.getSelectedSymbol() != null) {
                                MTSymbolHeader symbol = chooser.getSelectedSymbol();
                                symbols.add(symbol);
                                symbolMap.put(symbol.getUUID(), symbol);
                                filter.setSecond(symbol.getUUID());
                                // Adds the picked symbol to the shared renderer combo, so that the
                                // cell can display it.
                                DefaultComboBoxModel rendererModel = (DefaultComboBoxModel) ((ExpressionsTableRenderer) symbolRenderer).combo.getModel();
                                rendererModel.addElement(symbol);
                            }
                        }
                    }
                }
            }
            // Both cells are refreshed, because changing the type in column 1 also replaces the
            // value in column 2.
            fireTableCellUpdated(rowIndex, 1);
            fireTableCellUpdated(rowIndex, 2);
        }
    }

    /**
     * Sets the label text for a filter type, or the title and icon for a header or model type.
     * Strings such as " " or the select entry are shown as text with no icon. The selected flag
     * does not change the result.
     */
    private void updateRendererLabel(JLabel label, Object value, boolean selected) {
        if (value instanceof ListEditorModel.WithType) {
            switch ((ListEditorModel.WithType) value) {
                case STATUS:
                    label.setText(langBundle.getString("WithFilterEditor.withStatus"));
                    break;
                case CATEGORY:
                    label.setText(langBundle.getString("WithFilterEditor.withCategory"));
                    break;
                case DOCUMENTTYPE:
                    // For a document target the DOCUMENTTYPE label uses the ofType text; for other
                    // targets it uses withDocumentOfType.
                    if (selectableType.isDocument()) {
                        label.setText(langBundle.getString("WithFilterEditor.ofType"));
                    } else {
                        label.setText(langBundle.getString("WithFilterEditor.withDocumentOfType"));
                    }
                    break;
                case SPECIFIC:
                    if (selectableType.isModel()) {
                        label.setText(langBundle.getString("WithFilterEditor.specificModel"));
                    } else {
                        label.setText(langBundle.getString("WithFilterEditor.specificObject"));
                    }
                    break;
                case HABITAT:
                    label.setText(langBundle.getString("WithFilterEditor.inModelOfType"));
                    break;

            }
        } else if (value instanceof MTStatusHeader) {
            MTStatusHeader obj = (MTStatusHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin.png")));
        } else if (value instanceof MTCategoryHeader) {
            MTCategoryHeader obj = (MTCategoryHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
        } else if (value instanceof MTDocumentTypeHeader) {
            MTDocumentTypeHeader obj = (MTDocumentTypeHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new ImageIcon(URLS.createURL("icon:o16/bookmark.png")));
        } else if (value instanceof MTSymbolHeader) {
            MTSymbolHeader obj = (MTSymbolHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new _DrawableIcon(obj.getVariant(), 16));
        } else if (value instanceof ModelType) {
            ModelType modelType = (ModelType) value;
            label.setText(modelType.getName());
            label.setIcon(new _DrawableIcon(modelType, 16));
        } else if (value instanceof MTModelHeader) {
            MTModelHeader obj = (MTModelHeader) value;
            label.setText(obj.getTitle());
            label.setIcon(new _DrawableIcon(obj.getType(), 16));
        } else {
            // A null value shows as empty text.
            label.setText(value == null ? "" : value.toString());
            label.setIcon(null);
        }
    }

    /**
     * Paints every cell it serves with one combo: it selects the cell's value and returns the
     * combo. A non-editable JComboBox ignores setSelectedItem for a value that is not in its list,
     * which is why the chooser code appends newly picked headers to these combos.
     */
    private class ExpressionsTableRenderer implements TableCellRenderer {

        private JComboBox combo;

        public ExpressionsTableRenderer(JComboBox combo) {
            this.combo = combo;
            combo.setRenderer(new ExpressionsListRenderer());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            combo.setSelectedItem(value);
            return combo;
        }
    }

    /**
     * Reuses the UIListCellRenderer label set up by the superclass, then overwrites its text and
     * icon through updateRendererLabel.
     */
    private class ExpressionsListRenderer extends UIListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            updateRendererLabel(this, value, isSelected);
            return this;
        }
    }

    private void setupToolBar() {
        // The cast holds because initComponents creates jToolBar1 as a UIToolBar.
        UIToolBar tb = (UIToolBar) jToolBar1;
        tb.addTop(new AbstractAction("", new javax.swing.ImageIcon(URLS.createURL("icon:o16/plus.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                addFilter();
            }
        });
        removeAction = new AbstractAction("", new javax.swing.ImageIcon(URLS.createURL("icon:o16/delete.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeFilters();

            }
        };
        // Starts disabled, since no row is selected yet; the table selection listener turns it on
        // and off.
        removeAction.setEnabled(false);
        tb.addTop(removeAction);

    }

    /**
     * Appends a row that is valid straight away when possible: a STATUS row with the first cached
     * status for non-document targets, a DOCUMENTTYPE row with the first cached document type for
     * documents. With an empty cache the value is "", which saveChanges drops unless the user
     * picks something.
     */
    private void addFilter() {
        Pair<ListEditorModel.WithType, String> filter;
        if (!(selectableType.isDocument())) {
            // add a status expression pair
            filter = new Pair(ListEditorModel.WithType.STATUS, "");
            if (!statuses.isEmpty()) {
                filter.setSecond("" + statuses.get(0).getUUID());
            }
        } else {
            // add a documenttype expression pair for documents
            filter = new Pair(ListEditorModel.WithType.DOCUMENTTYPE, "");
            if (!documentTypes.isEmpty()) {
                filter.setSecond("" + documentTypes.get(0).getUUID());
            }
        }
        model.addFilter(filter);
        // only enable logic combo when there is more than one filter
        cbLogic.setEnabled(expressions.size() > 1);
    }

    private void removeFilters() {
        // Stops any running edit first, so that the editor commits to its row through setValueAt
        // before the rows shift or disappear.
        if (tblFilters.getCellEditor() != null) {
            tblFilters.getCellEditor().stopCellEditing();
        }
        // Collects the pairs before removing any, because each removal would shift the indices of
        // the rows selected after it.
        Set remove = new HashSet();
        // collect the selected filters by their model rows
        for (int row : tblFilters.getSelectedRows()) {
            // Maps each selected view row to its model row before indexing into expressions.
            row = tblFilters.convertRowIndexToModel(row);
            remove.add(expressions.get(row));
        }
        model.removeAll(remove);
        // only enable logic combo when there is more than one filter
        cbLogic.setEnabled(expressions.size() > 1);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        // Uses createTable instead of a plain JTable, so the per-type editor and renderer
        // overrides are in place.
        tblFilters = createTable();
        jSeparator1 = new javax.swing.JSeparator();
        cbLogic = new javax.swing.JComboBox();
        // Created as a UIToolBar, which setupToolBar's cast relies on.
        jToolBar1 = new UIToolBar(javax.swing.JToolBar.VERTICAL);

        // Closing from the window frame disposes the dialog with result still CANCEL_OPTION and
        // without calling saveChanges.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        // Placeholder model; the constructor replaces it with ExpressionsModel.
        tblFilters.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(tblFilters);

        // Placeholder items; the constructor replaces them with the all-conditions and
        // any-condition entries.
        cbLogic.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(cbLogic, javax.swing.GroupLayout.Alignment.LEADING, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jScrollPane1))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives Ok and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbLogic, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(12, 12, 12)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        // Sizes the dialog from the layout's preferred sizes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Discards the working list; the part is left unchanged, though caches extended by lookups
        // or choosers keep their additions.
        result = CANCEL_OPTION;
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOkActionPerformed
        // saveChanges must run before result is set and before dispose, so that a caller reading
        // OK_OPTION finds the part already updated.
        saveChanges();
        result = OK_OPTION;
        dispose();
    }//GEN-LAST:event_btnOkActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Index 0 means all conditions (AND) and index 1 means any condition (OR); it is enabled only
     * while there are two or more filters.
     */
    private javax.swing.JComboBox cbLogic;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JToolBar jToolBar1;
    /**
     * Shows expressions through ExpressionsModel and allows selecting several intervals of rows
     * for removal.
     */
    private javax.swing.JTable tblFilters;
    // End of variables declaration//GEN-END:variables
}
