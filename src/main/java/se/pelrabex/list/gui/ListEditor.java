/*
 * A Swing page that edits one MTList, either through graphical filter editors or as a raw script,
 * and shows its query results in the lower half of a split pane. The constructor builds the
 * widgets in initComponents, then setModel registers this editor as a model listener and createUI
 * fills the filter strip and the results panel. A CardLayout swaps between the "ui" and "script"
 * cards. Edits to the title, filters, combo box or script set hasChanges, and fireChange notifies
 * ChangeListeners and enables Save. updateList copies the editor state into the list and checks
 * the script by interpreting it, and SaveListCallable runs updateList on the event thread before
 * saving on the executor thread.
 */
package se.pelrabex.list.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.list.gui.ListEditorModel.Sequence;
import se.pelrabex.list.gui.ListEditorModel.SequencePart;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.Generator;

/**
 * Serves as a host Page and also listens to its ListEditorModel, so filterAdded and filterRemoved
 * keep the filter strip in step with the model's filters.
 */
public class ListEditor extends JPanel implements Page, ListEditorModelListener {

    /**
     * Every user-visible message is looked up by key in this shared bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * True while there are unsaved edits. A list with ID 0 starts dirty, and only a successful
     * save in postSave clears it.
     */
    private boolean hasChanges;
    private ListEditorModel model;
    private JPanel filtersPanel;
    /**
     * Set only by createUI in graphical mode: true when the action object is null or STATIC.
     * Besides hiding the symbol combo, it picks the "list" or "custom relation" wording of the
     * save messages.
     */
    private boolean isStatic;
    /**
     * Once a script-mode switch is confirmed in scriptEdited, only setModel can set this back to
     * true.
     */
    private boolean uiGenerated = true;
    private boolean showingScript = false;
    private ListResults results;
    /**
     * Kept so that languageChanged can detach it while swapping the field text, so the swap does
     * not count as a user edit.
     */
    private DocumentListener titleListener;
    private MTLanguage language;
    /**
     * Per-language title cache, filled when the user leaves a language. updateList writes every
     * entry into the list.
     */
    private Map<MTLanguage, String> titles = new HashMap<MTLanguage, String>();
    /*
     * One ListFilterModel for each filter editor shown in the UI.
     */
    private List<ListFilterModel> filterModels = new ArrayList<ListFilterModel>();
    /**
     * A single thread, so submitted saves run one after another in order and off the event thread.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    private DrawableIconFactory iconFactory;
    private WidgetFactory widgets;
    
    /**
     * initComponents must run before setModel, because setModel writes taScript and createUI fills
     * the combo, filter panel and split pane.
     */
    public ListEditor(ListEditorModel model, DrawableIconFactory iconFactory, WidgetFactory widgets) {
        this.iconFactory = iconFactory;
        this.widgets = widgets;
        initComponents();
        setModel(model);
        // A list that was never stored (ID 0) counts as unsaved from the start, so Save is enabled
        // at once.
        this.hasChanges = (model.getList().getID() == 0);
        this.btnSave.setEnabled(hasChanges);
        
        taScript.setTabSize(4);
        taScript.setFont(new Font("Courier New", Font.PLAIN, 12));
        taErrors.setEditable(false);
        // Picks the starting card from the stored list: the graphical filters or the script text.
        CardLayout layout = ((CardLayout)pnlCard.getLayout());
        if (model.getList().isUIGenerated()) {
            layout.show(pnlCard, "ui");
        } else {
            uiGenerated = false;
            layout.show(pnlCard, "script");
            showingScript = true;
            taScript.setText(model.getList().getScript());
        }
        // Added only after createUI has set the initial combo selection, so loading the list does
        // not mark it changed.
        addComboBoxListener();
        this.tfListName.selectAll();
        // The focus request is deferred until pending events have run, which gives the caller time
        // to add this panel to a window.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tfListName.requestFocusInWindow();
            }
        });
        // Attached after createUI has set the loaded title, so only later typing marks the editor
        // dirty.
        tfListName.getDocument().addDocumentListener(titleListener = new UIDocumentAdapter() {
            protected void onChange(DocumentEvent e) {
                hasChanges = true;
                fireChange();
            }
        });
        // The Shift+Alt+Enter shortcut to script mode exists only for graphical lists.
        // enableScriptMode removes its action after a confirmed switch.
        if (uiGenerated) {
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "scriptEditor");
            getActionMap().put("scriptEditor", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    enableScriptMode();
                }
            });
        }
        // Attached after the script text was loaded, so loading does not trigger the mode-switch
        // prompt in scriptEdited.
        taScript.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                scriptEdited();
            }
        });
        language = model.getStore().getCurrentLanguage();
        
        btnSave.setText(langBundle.getString("Save"));
        btnSave.setIcon(new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png")));
        lblClickedSymbol.setText(langBundle.getString("ListEditor.clickedSymbolType"));
        // Ctrl+S works anywhere in the focused window but clicks Save only while it is enabled,
        // that is while hasChanges holds.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK), "save");
        getActionMap().put("save", new AbstractAction("") {
            public void actionPerformed(ActionEvent e) {
                if (btnSave.isEnabled()) {
                    btnSave.doClick();
                }
            }
        });
    }
    
    public boolean canClose() {
        return true;
    }

    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }
    
    public void addChangeListener(ChangeListener cl) {
        listenerList.add(ChangeListener.class, cl);
    }
    
    public JComponent getComponent() {
        return this;
    }

    public Object getContent() {
        return model.getList();
    }

    /**
     * Each call makes a new callable bound to the current model's list object.
     */
    public Callable<Boolean> getSaveCallable() {
        return new SaveListCallable(model.getList());
    }

    public boolean isSaved() {
        return !hasChanges;
    }
    
    public void removeChangeListener(ChangeListener cl) {
        listenerList.remove(ChangeListener.class, cl);
    }
    
    /**
     * Only detaches from the model, so model events stop reaching this panel.
     */
    public void dispose() {
        model.removeListEditorModelListener(this);
    }

    /**
     * The title listener is removed first so the setText calls below are not treated as edits.
     * Example: typing "Orders" under EN and switching to SV stores {EN: "Orders"}. SV has no cache
     * entry, so the field shows the list's title. Switching back to EN restores "Orders".
     */
    private void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        tfListName.getDocument().removeDocumentListener(titleListener);
        titles.put(oldLanguage, tfListName.getText());
        if (titles.containsKey(newLanguage)) {
            tfListName.setText(titles.get(newLanguage));
        } else {
            tfListName.setText(model.getList().getTitle());
        }
        tfListName.getDocument().addDocumentListener(titleListener);
    }
    
    public void setLanguage(MTLanguage language) {
        MTLanguage oldLanguage = this.language;
        this.language = language;
        languageChanged(oldLanguage, this.language);
    }
    
    /**
     * Sizes of 24 or more get the 24-pixel icon; anything smaller gets the 16-pixel one.
     */
    public Icon getIcon(int dimension) {
        if (dimension >= 24) {
            return new ImageIcon(URLS.createURL("icon:o24/list.png"));
        } else {
            return new ImageIcon(URLS.createURL("icon:o16/list.png"));
        }
    }

    public String getTitle() {
        return tfListName.getText();
    }
    
    public boolean isUIGenerated() {
        return uiGenerated;
    }
    
    public ListEditorModel getModel() {
        return model;
    }
    
    /**
     * In graphical mode the script is generated fresh from the model; in script mode it is the
     * text area content as typed.
     */
    public String toScript() {
        return uiGenerated ? getModel().generateScript() : taScript.getText();
    }
    
    /**
     * Detaching from the previous model first stops its events from adding or removing filters
     * here. createUI then rebuilds the page from the new model.
     */
    public final void setModel(ListEditorModel model) {
        if (this.model != null) {
            this.model.removeListEditorModelListener(this);
        }
        this.model = model;
        this.uiGenerated = model.getList().isUIGenerated();
        this.taScript.setText(model.getList().getScript());
        this.model.addListEditorModelListener(this);
        createUI();
    }
    
    /**
     * Pushes the new factory to the filter editors already on screen, not only to those created
     * later.
     */
    public void setWidgetFactory(WidgetFactory widgets) {
        this.widgets = widgets;
        for (int i = 0; i < filtersPanel.getComponentCount(); ++i) {
            Component child = filtersPanel.getComponent(i);
            if (child instanceof ListFilterEditor) {
                ((ListFilterEditor) child).setWidgetFactory(widgets);
            }
        }
    }
    
    /**
     * Inserts just after the editor for previous. When previous is null or not found, it appends.
     * Example: filterModels [A, B, C] with previous B gives index 2, so the new filter goes
     * between B and C. filtersPanel uses the same index, which keeps the panel children and
     * filterModels in the same order.
     */
    public void filterAdded(Sequence filter, Sequence previous, boolean newFilter) {
        int index = filterModels.size();
        for (int i = 0; i < filterModels.size(); ++i) {
            if (previous == filterModels.get(i).getFilter()) {
                index = i + 1;
                break;
            }
        }
        ListFilterModel filterModel = new ListFilterModel(model, filter);
        filterModels.add(index, filterModel);
        // Changes made inside a filter editor mark the whole list as changed through listChanged.
        ListFilterEditor editor = new ListFilterEditor(filterModel, iconFactory, widgets, newFilter) {
            public void listChanged() {
                hasChanges = true;
                fireChange();
            }
        };
        filtersPanel.add(editor, index);
        filtersPanel.revalidate();
        filtersPanel.repaint();
    }
    
    /**
     * Matches the filter by identity, and assumes every child of filtersPanel is a
     * ListFilterEditor. If no editor holds the filter, nothing changes.
     */
    public void filterRemoved(Sequence filter) {
        Component removed = null;
        for (Component c : filtersPanel.getComponents()) {
            ListFilterEditor editor = (ListFilterEditor)c;
            if (filter == editor.getFilterModel().getFilter()) {
                removed = editor;
                filterModels.remove(editor.getFilterModel());
                break;
            }
        }
        if (removed != null) {
            filtersPanel.remove(removed);
            filtersPanel.revalidate();
            filtersPanel.repaint();
        }
    }
    
    private void updateResults() {
        // Results are not refreshed at all when the list's action object is the literal
        // "SELECTION@MODEL".
        if (!"SELECTION@MODEL".equals(model.getList().getActionObject())) {
            SymbolType symbolType = null;
            // Pushes the current editor state into the list first. Its success flag is ignored
            // here.
            updateList();
            if (uiGenerated) {
                // Static graphical lists leave symbolType null, so results.update gets null.
                if (!isStatic) {
                    symbolType = convertToSymbolType(getModel().getActionObject());
                }
            } else {
                String ac = model.getList().getActionObject();
                // In script mode, a null, "STATIC" or blank action object also leaves symbolType
                // null.
                if (ac != null && !"STATIC".equals(ac) && !ac.trim().isEmpty()) {
                    //Only if it is not static we show results
                    symbolType = convertToSymbolType(ac);
                }
            }
            results.update(symbolType);
        }
    }
    
    /**
     * The Save button follows hasChanges after every notification, so it turns off once postSave
     * clears the flag.
     */
    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener cl : listenerList.getListeners(ChangeListener.class)) {
            cl.stateChanged(evt);
        }
        btnSave.setEnabled(hasChanges);
    }
    
    private void createUI() {
        tfListName.setText(model.getList().getTitle());
        if (model.getList().isUIGenerated()) {
            // Null and STATIC both count as static. Such lists, and those with a MODEL_SELECTION
            // action object, hide the symbol combo.
            isStatic = model.getActionObject() == null
                || model.getActionObject() == DataType.STATIC;
            if (!isStatic && model.getActionObject() != DataType.MODEL_SELECTION) {
                // The combo lists every symbol type the helper knows, preselected to the one
                // matching the current action object.
                DefaultComboBoxModel cbModel = new DefaultComboBoxModel();
                for (SymbolType type : helper.getSymbolTypes()) {
                    cbModel.addElement(type);
                }
                cbClickedSymbol.setModel(cbModel);
                cbClickedSymbol.setSelectedItem(convertToSymbolType(model.getActionObject()));
                cbClickedSymbol.setRenderer(new ActionObjectRenderer());
            } else {
                lblClickedSymbol.setVisible(false);
                cbClickedSymbol.setVisible(false);
            }
            // The panel is replaced and filterModels cleared before the filters are replayed, so
            // indexes in both start from zero together.
            filtersPanel = new JPanel(new HorizontalLayout());
            filterModels.clear();
            filtersPanel.setBackground(Color.WHITE);
            Sequence prev = null;
            // Chaining prev makes each filter land right after the one before it, keeping model
            // order. The newFilter flag is true only for an unsaved list.
            for (Sequence filter : model.getFilters()) {
                filterAdded(filter, prev, model.getList().getID() == 0);
                prev = filter;
            }
            spFilters.setViewportView(filtersPanel);
            spFilters.getViewport().setBackground(Color.WHITE);
        }
        // Results are recreated on every createUI. Their hooks route back here: getList and
        // isCompilable call updateList first so they see the latest script, and stateChanged marks
        // the editor dirty.
        results = new ListResults(model.getStore()) {
            @Override
            public void updateResults() {
                ListEditor.this.updateResults();
            }
            
            @Override
            public MTList getList() {
                updateList();
                return model.getList();
            }
            
            @Override
            public void stateChanged() {
                hasChanges = true;
                fireChange();
            }
            
            @Override
            public boolean isCompilable(){
               return updateList()&&model.getList().isCompilable();
            }            
        };
        updateResults();
        jSplitPane1.setBottomComponent(results);
        // Overrides the 200 set in initComponents, once the results panel is in place.
        jSplitPane1.setDividerLocation(350);
        taScript.setBorder(new LineNumberBorder());
        // Only stored lists that compile run their query at once. The run is deferred until
        // pending events have been handled.
        if(getModel().getList().getID()!=0&&results.isCompilable()){
             SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    results.execute();
                }  
            });
        }
    }
    
    private void addComboBoxListener() {
        cbClickedSymbol.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // ItemListener also reports the deselected item. Handling only SELECTED gives one
                // update per change of choice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    SymbolType type = (SymbolType)e.getItem();
                    // The action object is built from the "s@" prefix and the chosen type's ID.
                    model.setActionObject(DataType.fromString("s@", type.getID()));
                    updateResults();
                    pnlCard.repaint();
                    hasChanges = true;
                    fireChange();
                }
            }
        });
    }
    
    /**
     * Shows each combo entry by name with a 16-pixel symbol icon. Every entry is expected to be a
     * SymbolType, which is what the model built in createUI holds.
     */
    private class ActionObjectRenderer extends UIListCellRenderer {

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            super.updateRendererComponent(label, value);
            SymbolType type = (SymbolType) value;
            label.setText(type.getName());
            label.setIcon(new _DrawableIcon(type, 16));
        }

    }
    
    /*
     * Compiles the script in the background and collects the error messages.
     */
    private class CompileWorker extends SwingWorker<Void, Void> {

        /**
         * Written on the worker thread in doInBackground and read on the event thread in done,
         * which SwingWorker runs after the background work ends.
         */
        private String script;
        private String errors;
        
        public CompileWorker(String script) {
            this.script = script;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            TppInterpreter interpreter = new TppInterpreter(script);
            try {
                SqlGenerator gen = new SqlGenerator();
                interpreter.interpret((Generator) gen);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Running in finally means the error area always gets text, even when interpret
                // throws.
                this.errors = (interpreter.hasErrors()? interpreter.getErrorsAsString() : langBundle.getString("Script_compiled_successfully."));
            }
            return null;
        }
        
        @Override
        protected void done() {
            taErrors.setText(errors);
        }
        
    }
    
    /*
     * Invoked by the script editor key binding. Switches to the script
     * editing mode, and generates the script.
     */
    private void enableScriptMode() {
        // The user confirms first; after No the list stays in graphical mode.
        scriptEdited();
        // Still being in graphical mode here means the user declined, so nothing is switched.
        if (uiGenerated) {
            return;
        }
        // This setText fires the script document listener, but uiGenerated is already false, so
        // scriptEdited only marks the change and asks nothing.
        taScript.setText(model.generateScript());
        taErrors.setText("");
        CardLayout layout = ((CardLayout)pnlCard.getLayout());
        layout.show(pnlCard, "script");
        showingScript = true;
        // Only the action is removed, so the key binding stays but no longer does anything.
        getActionMap().remove("scriptEditor");
    }
    
    /**
     * Marks the editor dirty before any prompt. In graphical mode the user must confirm the
     * one-way move to script mode. Yes only flips the flags, and the caller shows the script card.
     * No puts the "ui" card back.
     */
    private void scriptEdited() {
        hasChanges = true;
        fireChange();
        if (uiGenerated) {
            int result = JOptionPane.showConfirmDialog(this, langBundle.getString("You_will_no_longer_be_able_to_edit_this_list_in_the_graphical_mode._Are_you_sure?"), 
                        langBundle.getString("Switch_to_script_mode"), JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                uiGenerated = false;
                showingScript = true;
            } else {
                CardLayout layout = ((CardLayout)pnlCard.getLayout());
                layout.show(pnlCard, "ui");
                showingScript = false;
            }
        }
    }
    
    /**
     * Reads Swing fields, so it must run on the event thread, which is why SaveListCallable uses
     * invokeAndWait. The script is checked by interpreting it with a GeneratorAdapter. On errors
     * only the script is reset to its earlier value, the titles and mode flag stay updated, and
     * the result is false.
     */
    private boolean updateList() {
        MTList list = getModel().getList();
        list.setUIGenerated(uiGenerated);
        for (Map.Entry<MTLanguage, String> entry : titles.entrySet()) {
            list.setTitle(entry.getKey(), entry.getValue());
        }
        // Written after the per-language loop, so the text now in the field is the list's last
        // title write.
        list.setTitle(tfListName.getText());
        String current = list.getScript();
        if (list.isUIGenerated()) {
            list.setScript(getModel().generateScript());
        } else {
            list.setScript(taScript.getText());
        }
        TppInterpreter interpreter = new TppInterpreter(list.getScript());
        interpreter.interpret((Generator) new GeneratorAdapter());
        if (interpreter.hasErrors()) {
            list.setScript(current);
            return false;
        }
        return true;
    }
    
    /**
     * The enum constant's name is used as the symbol type ID.
     */
    private SymbolType convertToSymbolType(DataType symbolType) {
        return helper.getSymbolType(symbolType.name());         
    }
    
    private SymbolType convertToSymbolType(String typeID) {
        return helper.getSymbolType(typeID);
    }
    
    /**
     * Saves one list off the event thread. The volatile flags carry the outcome from the executor
     * thread to postSave on the event thread.
     */
    private class SaveListCallable implements Callable<Boolean> {
        
        private MTList list;
        private volatile boolean compilable = false;
        private volatile boolean error = false;
        
        public SaveListCallable(MTList list) {
            this.list = list;
        }
        
        /**
         * Runs on a single-thread executor (the editor's or the binder's), not the event thread,
         * and waits while updateList reads the editor on the event thread; the save then runs
         * here. The outcome is shown later on the event thread by postSave.
         */
        @Override
        public Boolean call() throws Exception {
            boolean ok = false;
            try {
                // Wrapping updateList in a FutureTask brings its result back to this thread. If
                // updateList throws, get throws ExecutionException, which the catch below records
                // as an error.
                FutureTask<Boolean> update = new FutureTask<>(ListEditor.this::updateList);
                SwingUtilities.invokeAndWait(update);
                if (update.get()) {
                    this.compilable = true;
                    // compilable is set before save, so if save throws, both flags are true.
                    // postSave checks error first and shows the database message.
                    list.save();
                    ok = true;
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                this.error = true;
            }

            // postSave is queued whatever the outcome, so the user always gets feedback or a
            // cleared dirty state.
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   postSave();
               }
            });
            
            return ok;
        }
        
        /**
         * Cases in order: a thrown exception shows the database error, a successful compile clears
         * hasChanges, and otherwise the script had errors and nothing was saved.
         */
        private void postSave() {
            if (this.error) {
                String errorMsg = (isStatic? 
                   langBundle.getString("Failed_to_save_the_list_to_database.")
                   :langBundle.getString("Failed_to_save_the_custom_relation_to_database."));
                JOptionPane.showMessageDialog(ListEditor.this, 
                                        errorMsg, 
                                        langBundle.getString("Error"), 
                                        JOptionPane.ERROR_MESSAGE);
            } else if (this.compilable) {
                hasChanges = false;
                fireChange();
            } else {
                String errorMsg = (isStatic? 
                   langBundle.getString("listeditor.list.compile_errormsg")
                   :langBundle.getString("listeditor.customrelation.compile_errormsg"));
                JOptionPane.showMessageDialog(ListEditor.this, 
                                        errorMsg,
                                        langBundle.getString("Error"), 
                                        JOptionPane.ERROR_MESSAGE);                
            }
        }
        
    }
    
    /**
     * Builds the widget tree. The card names "ui" and "script" are the keys later passed to
     * CardLayout.show.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        tfListName = new JTextField();
        btnSave = new JButton();
        jSplitPane1 = new JSplitPane();
        pnlCard = new JPanel();
        pnlUI = new JPanel();
        lblClickedSymbol = new JLabel();
        cbClickedSymbol = new JComboBox<>();
        spFilters = new JScrollPane();
        pnlScript = new JPanel();
        jScrollPane1 = new JScrollPane();
        taScript = new JTextArea();
        jScrollPane2 = new JScrollPane();
        taErrors = new JTextArea();
        btnCompile = new JButton();
        pnlResults = new JPanel();

        // Placeholder title. createUI replaces it with the list's title.
        tfListName.setText("New list");

        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        pnlCard.setLayout(new CardLayout());

        lblClickedSymbol.setText("Clicked symbol type:");

        // Placeholder entries, replaced in createUI only for non-static graphical lists. Otherwise
        // the combo is hidden.
        cbClickedSymbol.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout pnlUILayout = new GroupLayout(pnlUI);
        pnlUI.setLayout(pnlUILayout);
        pnlUILayout.setHorizontalGroup(pnlUILayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlUILayout.createSequentialGroup()
                .addComponent(lblClickedSymbol)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(cbClickedSymbol, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE))
            .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
        );
        pnlUILayout.setVerticalGroup(pnlUILayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlUILayout.createSequentialGroup()
                .addGroup(pnlUILayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblClickedSymbol)
                    .addComponent(cbClickedSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spFilters, GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Adds the filter card under "ui".
        pnlCard.add(pnlUI, "ui");

        taScript.setColumns(20);
        taScript.setRows(5);
        jScrollPane1.setViewportView(taScript);

        taErrors.setColumns(20);
        taErrors.setRows(5);
        jScrollPane2.setViewportView(taErrors);

        btnCompile.setText("Compile script");
        btnCompile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCompileActionPerformed(evt);
            }
        });

        GroupLayout pnlScriptLayout = new GroupLayout(pnlScript);
        pnlScript.setLayout(pnlScriptLayout);
        pnlScriptLayout.setHorizontalGroup(pnlScriptLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(pnlScriptLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlScriptLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 626, Short.MAX_VALUE)
                    .addComponent(btnCompile, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        pnlScriptLayout.setVerticalGroup(pnlScriptLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, pnlScriptLayout.createSequentialGroup()
                .addComponent(btnCompile)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Adds the script card under "script".
        pnlCard.add(pnlScript, "script");

        jSplitPane1.setLeftComponent(pnlCard);

        pnlResults.setLayout(new BorderLayout());
        // In a vertical split this is the bottom slot. createUI later swaps this panel for the
        // results view.
        jSplitPane1.setRightComponent(pnlResults);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jSplitPane1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 650, Short.MAX_VALUE)
                    .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(btnSave, GroupLayout.PREFERRED_SIZE, 104, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(tfListName, GroupLayout.PREFERRED_SIZE, 303, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.CENTER)
                    .addComponent(btnSave, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addComponent(tfListName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 393, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Compiles a copy of the current text in the background. Only the error area is updated; the
     * list itself is left unchanged.
     */
    private void btnCompileActionPerformed(ActionEvent evt) {
        new CompileWorker(taScript.getText()).execute();
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
        // A blank or whitespace-only title blocks the save with a message worded for a list or a
        // custom relation, depending on isStatic.
        String title = tfListName.getText().trim();
        if (title.isEmpty()) {
            String msg = (isStatic? langBundle.getString("You_should_specify_a_title_for_the_list.") : 
                langBundle.getString("You_should_specify_a_title_for_the_custom_relation."));
            JOptionPane.showMessageDialog(ListEditor.this, 
                                    msg, 
                                    langBundle.getString("Missing_title"), 
                                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // i tracks the position of seq in model.getFilters(), so filterModels.get(i) relies on
        // createUI having built filterModels in that same order.
        int i = 0;
        for (Sequence seq : model.getFilters()) {
            List<SequencePart> parts = seq.getParts();
            // Only filters whose first part targets a document are checked.
            if (parts != null && !parts.isEmpty() && parts.get(0).getTargetSymbol().isDocument()) {
                // A document part with no expression must be limited by a real containing model. A
                // missing UUID or NEW_DOCUMENT_LIST_UUID in the second part stops the save.
                if (parts.get(0).getSymbolWithExpression() == null) {
                    if (parts.size() > 1 && (parts.get(1).getDocumentContainedInModelUUID() == null || 
                            parts.get(1).getDocumentContainedInModelUUID().equals(ListEditorModel.NEW_DOCUMENT_LIST_UUID))) {
                        String msg = langBundle.getString("listeditor.list.unconstrained.document.error");
                        JOptionPane.showMessageDialog(ListEditor.this, 
                                                msg, 
                                                langBundle.getString("Missing_constraint"), 
                                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                } else {
                    // With an expression present, a second part pointing at NEW_DOCUMENT_LIST_UUID
                    // is removed from the filter instead of blocking the save.
                    if (parts.size() > 1 && parts.get(1).getDocumentContainedInModelUUID() != null && 
                            parts.get(1).getDocumentContainedInModelUUID().equals(ListEditorModel.NEW_DOCUMENT_LIST_UUID)) {
                        filterModels.get(i).removePart(seq, parts.get(1));
                    }
                }
            }
            i++;
        }
        // Queued on the single-thread executor, so the button handler returns at once and the
        // result is shown later by postSave.
        service.submit(getSaveCallable());
    }

    private ButtonGroup buttonGroup1;
    private JButton btnCompile;
    private JButton btnSave;
    private JComboBox cbClickedSymbol;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JLabel lblClickedSymbol;
    /**
     * Card container holding pnlUI and pnlScript.
     */
    private JPanel pnlCard;
    private JPanel pnlResults;
    private JPanel pnlScript;
    private JPanel pnlUI;
    private JScrollPane spFilters;
    private JTextArea taErrors;
    private JTextArea taScript;
    private JTextField tfListName;

}
