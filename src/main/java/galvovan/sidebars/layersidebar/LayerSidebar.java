/*
 * Builds a Swing sidebar that lists the layer types of the model type shown in the selected
 * modeling page, and lets the user toggle their visibility and add, edit, remove and reorder them.
 * A LayerModel backs the table. Binder events attach a ModelChangeListener to each opened
 * ModelingModel and switch the table's context when a page is selected, and model events feed
 * layer changes back into the LayerModel. Edits in the visibility column flow the other way,
 * through tableChanged, to every open model of the same type. Removal and z-order saves run on
 * SwingWorkers that show a wait cursor until they finish, and every editing action is gated by
 * layersEditable.
 */
package galvovan.sidebars.layersidebar;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * Acts as the Sidebar content and also as the listener of its own table model and selection model,
 * so cell edits arrive in tableChanged and selection changes arrive in valueChanged.
 */
public class LayerSidebar extends JPanel implements Sidebar, TableModelListener, ListSelectionListener {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Opacity given to a layer type whose visibility cell holds TriBoolean.TRULSE; the other
     * states use full opacity 1.
     */
    private static final float OPACITY = 0.3f;
    private ListSelectionModel selectionModel;
    /**
     * True only when the current user has MANAGE_LAYERS and the current workspace is not locked.
     * Every enable call for the editing actions is and-ed with it, so false keeps them disabled.
     */
    private boolean layersEditable = false;
    /**
     * Set true for the duration of refresh so that tableChanged also reacts to UPDATE events
     * raised then, not only to those from an active cell edit.
     */
    private boolean refreshed = false;

    /**
     * One instance is attached to each ModelingModel opened in a page and stored in
     * modelListeners, so pageClosed can detach exactly that instance.
     */
    private class ModelChangeListener extends ModelingModelAdapter {

        @Override
        public void modelChanged(ModelingModelEvent evt) {
            ModelingModel source = evt.getSource();
            // LAYER_TYPE_ADDED and LAYER_TYPE_REMOVED rebuild this model type's rows from the
            // model's layer types. LAYER_VISIBILITY_CHANGED only copies the model's visibility into
            // the table.
            if (evt.getID() == ModelingModelEvent.LAYER_TYPE_ADDED || evt.getID() == ModelingModelEvent.LAYER_TYPE_REMOVED) {
                layerModel.contextChanged(source.getModelType(), source.getLayerTypes());
            } else if (evt.getID() == ModelingModelEvent.LAYER_VISIBILITY_CHANGED) {
                // Each layer type is compared with equals against the visible list; a type missing
                // from getVisibleLayerTypes is set invisible, so the table ends up mirroring the
                // model's visibility row by row.
                for (MTLayerType type : source.getLayerTypes()) {
                    boolean isVisible = false;
                    for (MTLayerType visibleType : source.getVisibleLayerTypes()) {
                        if (visibleType.equals(type)) {
                            isVisible = true;
                            break;
                        }
                    }
                    layerModel.setVisibility(type, isVisible);
                }
            }

            // Re-applying the context for the selected model makes the table show that model
            // type's rows again after they were rebuilt or updated above; events from other models
            // leave the shown context alone.
            if (currentModel != null && currentModel.equals(source)) {
                layerModel.setContext(currentModel.getModelType());
            }
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            final ModelingModel source = evt.getSource();
            // Only when initContext returns true is the layer model's visible set for this model
            // type copied into the newly loaded model.
            if (layerModel.initContext(source.getModelType(), source.getLayerTypes())) {
                source.setVisibleLayerTypes(layerModel.getVisibleTypes(source.getModelType()));
            }
        }
    }

    /**
     * Registered once with the store in the instance initializer; it resets the sidebar when a
     * repository closes and recomputes layersEditable when a workspace opens.
     */
    private class RepoListener implements MTRepositoryStateListener {

        @Override
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            Runnable swingRunner = new Runnable() {

                @Override
                public void run() {
                    refresh(true);
                }
            };
            // refresh touches Swing components, so it must run on the event dispatch thread.
            // invokeAndWait blocks the calling thread until the reset has finished, and any
            // failure there is only logged.
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(swingRunner);
                } catch (Exception ex) {
                    Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        @Override
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        @Override
        public void workspaceOpened(MTWorkspaceHeader workspace) {
            // Same privilege and lock test as in the instance initializer, repeated because the
            // user or the workspace can differ once a new workspace opens.
            layersEditable = ExtensionFramework.getStore().getCurrentUser().hasPrivileges(new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS});
            layersEditable = layersEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();
        }
    }
    /**
     * Reacts only to pages whose content is an MTCompleteModel. Opening attaches a listener and
     * dims layers, closing detaches it and drops the type's rows when no other page still needs
     * them, and selecting switches the table context.
     */
    private BinderAdapter binderAdapter = new BinderAdapter() {

        @Override
        public void pageClosed(BinderEvent evt) {
            if (evt.getPage().getContent() instanceof MTCompleteModel && evt.getPage() instanceof ModelingPage) {
                ModelingPage page = (ModelingPage) evt.getPage();
                ModelingModel m = page.getModelingModel();

                m.removeModelingModelListener(null);
                // Looked up by the ModelingModel key; a model with no entry, for example one
                // opened before this sidebar registered with the binder, is skipped.
                if (modelListeners.get(m) != null) {
                    m.removeModelingModelListener(modelListeners.get(m));
                    modelListeners.remove(m);
                }

                ModelType modelType = m.getModelType();
                // Check if any other open page uses the same model type as the closed page. If not, clear that type from the layer model.
                boolean hasOthers = false;
                Binder binder = Application.getMainFrame().getBinder();
                for (Page otherPage : binder.findAllPages()) {
                    if (page != otherPage && otherPage instanceof ModelingPage) {
                        ModelType otherType = ((ModelingPage) otherPage).getModelingModel().getModelType();
                        if (Objects.equals(otherType, modelType)) {
                            hasOthers = true;
                            break;
                        }
                    }
                }

                // Example: two pages of the same model type are open and one closes; hasOthers
                // becomes true and the rows stay for the remaining page. Closing the second page
                // then clears the type.
                if (!hasOthers) {
                    layerModel.clearType(modelType);
                }
            }
        }

        @Override
        public void pageOpened(BinderEvent evt) {
            if (evt.getPage().getContent() instanceof MTCompleteModel && evt.getPage() instanceof ModelingPage) {
                ModelingPage page = (ModelingPage) evt.getPage();
                ModelingModel m = page.getModelingModel();
                ModelChangeListener listener = new ModelChangeListener();
                // Layer types already in the table whose visibility cell is TRULSE get OPACITY in
                // the newly opened model, so the new page matches the dimming already shown for
                // that type. rowForLayerType returns -1 for types not yet in the table, and those
                // keep their opacity.
                for (MTLayerType type : m.getLayerTypes()) {
                    int row = layerModel.rowForLayerType(type);
                    if (row != -1) {
                        TriBoolean bool = (TriBoolean) layerModel.getValueAt(row, 0);
                        if (bool == TriBoolean.TRULSE) {
                            m.setLayerTypeOpacity(type, OPACITY);
                        }
                    }

                }


                m.addModelingModelListener(listener);
                modelListeners.put(m, listener);
            }
        }

        @Override
        public void pageSelected(BinderEvent evt) {
            // Any page without MTCompleteModel content empties the table and disables the actions;
            // otherwise the page is treated as a ModelingPage and its model becomes currentModel.
            if (!(evt.getPage().getContent() instanceof MTCompleteModel)) {
                clearInfo();
            } else {
                ModelingPage source = (ModelingPage) evt.getPage();
                ModelingModel model = currentModel = source.getModelingModel();
                // Only add and refresh are enabled here; the row-dependent actions wait for a
                // selection, which reaches updateButtons through valueChanged.
                addAction.setEnabled(layersEditable);
                refreshAction.setEnabled(layersEditable);
                layerModel.setContext(model.getModelType());
            }
        }
    };
    /**
     * Model of the selected modeling page, or null when no such page is selected or after a
     * repository reset. Most actions and tableChanged read its model type.
     */
    private ModelingModel currentModel;
    private LayerModel layerModel;
    private LayerSidebarTransferHandler transferHandler;

    {
        // Make sure we know when the repository is closed.
        ExtensionFramework.getStore().addRepositoryStateListener(new RepoListener());
        // Runs before the constructor body, so the privilege state is already known when
        // createActions and the first selection updates use it.
        layersEditable = ExtensionFramework.getStore().getCurrentUser().hasPrivileges(new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS});
        layersEditable = layersEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();
    }
    /**
     * Maps each open ModelingModel to the listener attached in pageOpened, so pageClosed can
     * remove that same listener and drop the entry.
     */
    private Map<ModelingModel, ModelChangeListener> modelListeners = new HashMap<ModelingModel, ModelChangeListener>();

    /**
     * Order matters: initComponents creates table and tb, which createActions and the rest of this
     * setup use. The LayerModel replaces the placeholder model before column widths are set,
     * because setModel recreates the columns.
     */
    public LayerSidebar() {
        initComponents();
        createActions();
        layerModel = new LayerModel();
        table.setModel(layerModel);

        layerModel.addTableModelListener(this);
        table.setTableHeader(null); // We don't need any headers.
        table.setShowGrid(false); // No grid, just our fancy checkbox.

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        LayerTableCellRenderer renderer = new LayerTableCellRenderer();

        // One renderer serves both the TriBoolean visibility column and all other cells; only
        // TriBoolean cells get an editor, a TriCheckbox built from three eye icons.
        table.setDefaultRenderer(TriBoolean.class, renderer);
        table.setDefaultRenderer(Object.class, renderer);
        table.setDefaultEditor(TriBoolean.class,
                new TriCheckboxTableEditor(new TriCheckbox(new ImageIcon(
                URLS.createURL("icon:o16/eye.png")), new ImageIcon(
                URLS.createURL("icon:o16/eye_delete.png")), new ImageIcon(
                URLS.createURL("icon:o16/eye_disabled.png"))), table));

        // Column 0 is held at 20 pixels for the checkbox, while column 1 keeps at least 125
        // pixels.
        table.getColumnModel().getColumn(0).setWidth(20);
        table.getColumnModel().getColumn(0).setMaxWidth(20);
        table.getColumnModel().getColumn(1).setMinWidth(125);

        table.setRowHeight(20);
        table.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                table.repaint();
            }
        });
        selectionModel = table.getSelectionModel();
        selectionModel.addListSelectionListener(this);
        // Several rows may be selected, but valueChanged then turns dragging off and updateButtons
        // disables the row actions.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setDragEnabled(true);
        // DropMode.ON reports drops onto an existing row rather than between rows; the drop itself
        // is handled by the transfer handler that initTableDnD installs.
        table.setDropMode(DropMode.ON);
        initTableDnD();

        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // A double left click on column 1 opens the settings dialog for the selected
                    // row, subject to the same checks as the edit action.
                    if (e.getClickCount() == 2) {
                        int column = table.columnAtPoint(e.getPoint());
                        if (column == 1) {
                            editSelected();
                        }
                    }
                }

            }
        });
        table.getSelectionModel().addListSelectionListener(this);
        // Registering with the binder last means page events only arrive once the table, the layer
        // model and the actions exist.
        Application.getMainFrame().getBinder().addBinderListener(binderAdapter);
    }
    private Action addAction;
    private Action editAction;
    private Action removeAction;
    private Action moveUpAction;
    private Action moveDownAction;
    private Action refreshAction;

    /**
     * Builds icon-only actions that delegate to the private operations and places them in tb,
     * which must already be the UIToolBar made by initComponents: add, edit and remove on the
     * left, a gap, then the move actions, with refresh on the right.
     */
    private void createActions() {
        addAction = new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/plus.png"))) {

            public void actionPerformed(ActionEvent e) {
                addLayer();
            }
        };
        editAction = new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/pencil.png"))) {

            public void actionPerformed(ActionEvent e) {
                editSelected();
            }
        };
        removeAction =
                new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {

                    public void actionPerformed(ActionEvent e) {
                        removeLayer();
                    }
                };
        moveUpAction =
                new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/arrow_up.png"))) {

                    public void actionPerformed(ActionEvent e) {
                        moveUp();
                    }
                };
        moveDownAction =
                new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/arrow_down.png"))) {

                    public void actionPerformed(ActionEvent e) {
                        moveDown();
                    }
                };
        refreshAction =
                new AbstractAction("",
                new ImageIcon(URLS.createURL("icon:o16/refresh.png"))) {

                    public void actionPerformed(ActionEvent e) {
                        // refresh(false) rebuilds the layer model from the open pages and keeps
                        // the selected model, unlike the repository-close path.
                        refresh(false);
                    }
                };

        UIToolBar toolBar = (UIToolBar) tb;
        toolBar.addLeft(addAction);
        toolBar.addLeft(editAction);
        toolBar.addLeft(removeAction);
        toolBar.addSpaceLeft();

        toolBar.addLeft(moveUpAction);
        toolBar.addLeft(moveDownAction);

        toolBar.addRight(refreshAction);

    }

    /**
     * Used when a page without model content is selected; passing null to setContext detaches the
     * table from any model type.
     */
    private void clearInfo() {
        currentModel = null;
        table.clearSelection();
        layerModel.setContext(null);
        setEnabledButtons(false);
    }

    /**
     * Discards the LayerModel and transfer handler and builds new ones. With resetForNewRepository
     * true, as on repository close, the table is left empty and currentModel cleared. With false,
     * every open ModelingPage re-seeds the model and has all its layer types made visible at
     * opacity 1, and the selected model's context is restored.
     */
    private void refresh(boolean resetForNewRepository) {
        refreshed = true;
        // Clear the old model.
        layerModel.clear();
        // Dispose of the old model. Remove its listener.
        layerModel.removeTableModelListener(this);
        // Create a new one and make sure we add our listener to it.
        layerModel = new LayerModel();
        // The listener must move to the new model, or tableChanged would keep hearing only the
        // discarded one.
        layerModel.addTableModelListener(this);
        // The old transfer handler was built around the discarded layer model, so it is disposed
        // and initTableDnD later creates one for the new model.
        transferHandler.dispose();
        if (resetForNewRepository) {
            currentModel = null;
        } else {
            if (Application.getMainFrame() != null) {
                Binder binder = Application.getMainFrame().getBinder();
                for (Page page : binder.findAllPages()) {
                    if (page instanceof ModelingPage) {
                        ModelingPage modelingPage = (ModelingPage) page;
                        ModelingModel modelingModel = modelingPage.getModelingModel();
                        layerModel.initContext(modelingModel.getModelType(), modelingModel.getLayerTypes());
                        // Make all layers visible and fully opaque again
                        List<MTLayerType> layerTypes = modelingModel.getLayerTypes();
                        modelingModel.setVisibleLayerTypes(layerTypes);
                        for (MTLayerType layerType : layerTypes) {
                            modelingModel.setLayerTypeOpacity(layerType, 1f);
                        }

                    }
                }
                // The selected page survives a manual refresh, so its model type becomes the shown
                // context again.
                if (currentModel != null) {
                    layerModel.setContext(currentModel.getModelType());
                }
            }
        }
        // setModel rebuilds the column model, which is why the renderer and column widths below
        // must be applied again.
        table.setModel(layerModel);
        table.setDefaultRenderer(Object.class, new LayerTableCellRenderer());
        table.getColumnModel().getColumn(0).setWidth(20);
        table.getColumnModel().getColumn(0).setMaxWidth(20);
        table.getColumnModel().getColumn(1).setMinWidth(125);
        // Updates the table appearance.
        table.setSize(table.getSize());
        initTableDnD();
        refreshed = false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("[Layers]");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o24/layers.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/layers.png"));
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public JComponent getContent() {
        return this;
    }

    @Override
    public void dispose() {
    }

    /**
     * Turns visibility edits into model changes. Only UPDATE events raised while a cell is being
     * edited or during refresh pass. For column 0, the whole visible set of the current model type
     * is pushed to every open model of that type, then the edited row's layer type gets OPACITY if
     * its cell is TRULSE and 1 otherwise.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        // Only react while a model is selected.
        if (Application.getMainFrame() == null || currentModel == null) {
            return;
        }

        if (e.getType() == TableModelEvent.UPDATE && (table.isEditing() || refreshed)) {
            int col = e.getColumn();
            int row = e.getFirstRow();

            ModelType currentType = currentModel.getModelType();
            if (col == 0) {
                List<MTLayerType> visibleTypes = layerModel.getVisibleTypes(currentType);
                for (ModelingModel m : findOpenModelsByType(currentType)) {
                    m.setVisibleLayerTypes(visibleTypes);
                }
                // Column 2 of the layer model is read as the row's MTLayerType. Both instanceof
                // checks skip rows whose cells do not hold those types, and then only the visible
                // set is pushed.
                if (layerModel.getValueAt(row, col) instanceof TriBoolean && layerModel.getValueAt(row, 2) instanceof MTLayerType) {
                    TriBoolean bool = (TriBoolean) layerModel.getValueAt(row, col);
                    MTLayerType layerType = (MTLayerType) layerModel.getValueAt(row, 2);

                    float opacity = 1;
                    if (bool == TriBoolean.TRULSE) {
                        opacity = OPACITY;
                    }

                    for (ModelingModel m : findOpenModelsByType(currentType)) {
                        m.setLayerTypeOpacity(layerType, opacity);
                    }
                }
            }
        }
    }

    /**
     * The last table row is never treated as a layer row: selecting it, or nothing, enables only
     * add and refresh. Example with 5 rows: selecting row 3, the last layer row, disables move
     * down, row 0 disables move up, and rows 1 and 2 leave both enabled when layers are editable.
     */
    private void updateButtons() {
        int row = table.getSelectedRow();
        if (row == -1) {
            setEnabledButtons(false);
            if (currentModel != null) {
                addAction.setEnabled(layersEditable);
                refreshAction.setEnabled(layersEditable);
            }
        } else if (row == table.getRowCount() - 1) {
            setEnabledButtons(false);
            addAction.setEnabled(layersEditable);
            refreshAction.setEnabled(layersEditable);
        } else {
            // With several rows selected the four row actions are turned off, while add and
            // refresh keep whatever state they had.
            if (table.getSelectedRowCount() > 1) {
                moveDownAction.setEnabled(false);
                moveUpAction.setEnabled(false);
                removeAction.setEnabled(false);
                editAction.setEnabled(false);
            } else {
                setEnabledButtons(true);
            }
            if (row == table.getRowCount() - 2) {
                moveDownAction.setEnabled(false);
            }
            if (row == 0) {
                moveUpAction.setEnabled(false);
            }
        }
    }

    /**
     * Opens LayerSettingsDialog on the selected row's layer type for currentModel; nothing happens
     * when layers are not editable, when no row is selected, or when the last row is selected.
     */
    private void editSelected() {
        if (!layersEditable) {
            return;
        }
        int index = table.getSelectedRow();
        if (index >= 0 && index != table.getRowCount() - 1) {
            LayerSettingsDialog.showDialog(Application.getMainFrame(),
                    layerModel.layerTypeAtRow(index), currentModel, ExtensionFramework.getStore());
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Buttons wait for the final selection event, but drag enabling is updated on every event,
        // so a multi-row selection cannot start a drag.
        if (!e.getValueIsAdjusting()) {
            updateButtons();
        }

        if (table.getSelectedRowCount() > 1) {
            table.setDragEnabled(false);
        } else {
            table.setDragEnabled(true);
        }

    }

    /**
     * Every action, add and refresh included, ends up disabled when layersEditable is false,
     * whatever value is passed.
     */
    private void setEnabledButtons(boolean enabled) {
        enabled = enabled && layersEditable;
        addAction.setEnabled(enabled);
        editAction.setEnabled(enabled);
        removeAction.setEnabled(enabled);
        moveDownAction.setEnabled(enabled);
        moveUpAction.setEnabled(enabled);
        refreshAction.setEnabled(enabled);
    }

    /**
     * Calls remove on the layer type on a worker thread. done then runs on the event thread: it
     * removes the type from every open model of the current model type and rebuilds the table rows
     * from currentModel. The wait cursor shown by removeLayer is hidden in every case.
     */
    private class RemoveWorker extends SwingWorker<Void, Void> {

        private volatile MTLayerType layerType;

        public RemoveWorker(MTLayerType type) {
            layerType = type;
        }

        @Override
        protected Void doInBackground() throws Exception {
            layerType.remove();
            return null;
        }

        @Override
        protected void done() {

            // get rethrows a failure from doInBackground as an ExecutionException, so the model
            // updates below only run after a successful remove. An MTAccessException cause shows a
            // privilege message, and any other cause goes to ExceptionHandler.
            try {
                get();
                for (Page p : Application.getMainFrame().getBinder().findAllPages()) {
                    if (p instanceof ModelingPage) {
                        ModelingModel tmp = ((ModelingPage) p).getModelingModel();
                        if (tmp.getModelType().equals(currentModel.getModelType())) {
                            tmp.removeLayerType(layerType);
                        }
                    }
                }
                layerModel.contextChanged(currentModel.getModelType(), currentModel.getLayerTypes());

            } catch (InterruptedException ex) {
                Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                if (ex.getCause() instanceof MTAccessException) {
                    // The user is missing required privileges for calling the internal task.
                    JOptionPane.showMessageDialog(LayerSidebar.this, langBundle.getString("You_don't_have_the_privileges_needed_to_perform_this_action."),
                            langBundle.getString("Missing_privilege"), JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } else {
                    ExceptionHandler.show(ex);
                }
            } finally {
                Application.hideWaitCursor();
            }
        }
    }

    /**
     * Saves each changed layer type in list order on a worker thread. A failure stops the loop at
     * that type, leaving later ones unsaved, and done reports it the same way as RemoveWorker and
     * hides the wait cursor.
     */
    private class SaveWorker extends SwingWorker<Void, Void> {

        private volatile List<MTLayerType> layerTypes;

        public SaveWorker(List<MTLayerType> type) {
            layerTypes = type;
        }

        @Override
        protected Void doInBackground() throws Exception {
            for (MTLayerType layerType : layerTypes) {
                layerType.save();
            }
            return null;
        }

        @Override
        protected void done() {

            try {
                get();
            } catch (InterruptedException ex) {
                Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                if (ex.getCause() instanceof MTAccessException) {
                    // The user is missing required privileges for calling the internal task.
                    JOptionPane.showMessageDialog(LayerSidebar.this, langBundle.getString("You_don't_have_the_privileges_needed_to_perform_this_action."),
                            langBundle.getString("Missing_privilege"), JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(LayerSidebar.class.getName()).log(Level.SEVERE, null, ex);
                } else {
                    ExceptionHandler.show(ex);
                }
            } finally {
                Application.hideWaitCursor();
            }
        }
    }

    /**
     * Returns the models of all open ModelingPages whose model type equals the given one, in
     * binder order, or an empty list when there is no main frame. type must not be null, since
     * equals is called on it.
     */
    private Collection<ModelingModel> findOpenModelsByType(ModelType type) {
        List<ModelingModel> result = new ArrayList<ModelingModel>();
        if (Application.getMainFrame() == null) {
            return result;
        }
        Binder binder = Application.getMainFrame().getBinder();
        for (Page page : binder.findAllPages()) {
            if (page instanceof ModelingPage) {
                ModelingModel modelingModel = ((ModelingPage) page).getModelingModel();
                ModelType otherPageType = modelingModel.getModelType();
                if (type.equals(otherPageType)) {
                    result.add(modelingModel);
                }
            }
        }
        return result;
    }

    /**
     * The dialog is opened with no layer type, so it creates one; a non-null result is added to
     * every open model whose model type equals the current one.
     */
    private void addLayer() {
        MTLayerType type =
                LayerSettingsDialog.showDialog(Application.getMainFrame(), null, currentModel, ExtensionFramework.getStore());
        if (type != null) {
            for (Page p : Application.getMainFrame().getBinder().findAllPages()) {
                if (p instanceof ModelingPage) {
                    ModelingModel tmp = ((ModelingPage) p).getModelingModel();
                    if (tmp.getModelType().equals(currentModel.getModelType())) {
                        tmp.addLayerType(type);
                    }
                }
            }
        }
    }

    /**
     * The last row is never removed. The wait cursor is shown before the worker starts, and
     * RemoveWorker.done hides it again.
     */
    private void removeLayer() {
        int row = table.getSelectedRow();
        if (row != -1 && row != table.getRowCount() - 1) {
            MTLayerType layer = (MTLayerType) table.getValueAt(row, 1);
            RemoveWorker remover = new RemoveWorker(layer);
            Application.displayWaitCursor();
            remover.execute();
        }
    }

    /**
     * Works only with exactly one selected row that is neither the first nor the last. moveRow
     * reports the layer types whose rows changed, and each gets z-order (rowCount - 1) - row - 1,
     * so the top row gets the highest value. Example: with 5 rows, moving row 2 to row 1 gives the
     * type now at row 1 z-order 2 and the type pushed down to row 2 z-order 1.
     */
    private void moveUp() {
        if (table.getSelectedRowCount() == 1) {
            int from = table.getSelectedRow();
            if (from > 0 && from < table.getRowCount() - 1) {

                List<MTLayerType> changedTypes = layerModel.moveRow(from, from - 1);
                Integer[] zorders = new Integer[changedTypes.size()];
                for (int i = 0; i < changedTypes.size(); i++) {
                    zorders[i] = (layerModel.getRowCount() - 1) - layerModel.rowForLayerType(changedTypes.get(i)) - 1;
                }
                switchLayerTypeZOrders(changedTypes, zorders);
                // The selection follows the moved row, which also re-runs updateButtons through
                // valueChanged.
                selectionModel.setSelectionInterval(from - 1, from - 1);
            }
        }
    }

    /**
     * Mirror of moveUp. The bound from < rowCount - 2 keeps a row from moving onto the last row.
     * Example: with 5 rows, row 3 cannot move down, and row 2 can move to row 3, which then gets
     * z-order 4 - 3 - 1 = 0.
     */
    private void moveDown() {
        if (table.getSelectedRowCount() == 1) {
            int from = table.getSelectedRow();
            if (from < table.getRowCount() - 2) {

                List<MTLayerType> changedTypes = layerModel.moveRow(from, from + 1);
                Integer[] zorders = new Integer[changedTypes.size()];
                for (int i = 0; i < changedTypes.size(); i++) {
                    zorders[i] = (layerModel.getRowCount() - 1) - layerModel.rowForLayerType(changedTypes.get(i)) - 1;
                }
                switchLayerTypeZOrders(changedTypes, zorders);
                selectionModel.setSelectionInterval(from + 1, from + 1);
            }
        }
    }

    /**
     * Applies new z-orders in three places: every open model of the current model type through
     * setLayerZOrder, each changed MTLayerType through setZOrder, and the store through a
     * SaveWorker. changedTypes and zOrders are matched by index and must have the same length;
     * currentModel must not be null.
     */
    void switchLayerTypeZOrders(List<MTLayerType> changedTypes, Integer[] zOrders) {
        Collection<ModelingModel> models =
                findOpenModelsByType(currentModel.getModelType());
        for (ModelingModel model : models) {
            for (int i = 1; i < changedTypes.size(); i++) {
                model.setLayerZOrder(changedTypes, Arrays.asList(zOrders));
            }
        }

        for (int i = 0; i < zOrders.length; i++) {
            changedTypes.get(i).setZOrder(zOrders[i]);
        }
        SaveWorker worker = new SaveWorker(changedTypes);
        Application.displayWaitCursor();
        worker.execute();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        table = new JTable();
        tb = new UIToolBar(SwingConstants.HORIZONTAL);

        jScrollPane1.setBorder(null);

        // Placeholder four-column model that the constructor replaces with a LayerModel before any
        // column settings are applied.
        table.setModel(new DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        jScrollPane1.setViewportView(table);

        tb.setFloatable(false);
        tb.setRollover(true);

        // Toolbar above the table, both stretching horizontally; only the scroll pane grows
        // vertically, while the toolbar stays at its preferred 28 pixels.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE).addComponent(tb, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(tb, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE).addContainerGap()));
    }//GEN-END:initComponents
    /**
     * Builds a transfer handler bound to the table, this sidebar and the current layerModel, so it
     * must be called again whenever layerModel is replaced, as refresh does.
     */
    private void initTableDnD() {
        transferHandler = new LayerSidebarTransferHandler(table, this, layerModel);
        table.setTransferHandler(transferHandler);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JScrollPane jScrollPane1;
    private JTable table;
    private JToolBar tb;
    // End of variables declaration//GEN-END:variables
}
