/*
 * Shows the models of the store's current workspace in a tree grouped by model type, and keeps
 * that tree in step with the store. A LoadWorker reads the whole list off the event thread and
 * hands it to ModelTreeModel.setModels. After that, store model events change single rows through
 * addModel, removeModel and updateModel, and these changes are always posted to the event thread.
 * Repository and workspace state events either start a new read or empty the tree, and both paths
 * cancel the read before. A double click or Enter on a model row looks the model up again in the
 * workspace and passes it to the shell.
 */
package se.pelrabex.mt.modeltree;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;
import se.pelrabex.mt.ui.tree.UIThreadedTree;

/**
 * The Models sidebar: the models of the store's current workspace as a tree of model types. It
 * follows the store's model events and the opening and closing of repositories; a double click
 * or Enter on a model opens it through the shell.
 */
public class ModelSidebar extends JPanel implements Sidebar {

    /**
     * Loaded once for the class; every label and tool tip of the sidebar is looked up in it by
     * key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    /**
     * Holds the folders and model rows; it is changed only from the event thread, which is why the
     * store listeners post their changes with invokeLater.
     */
    private final ModelTreeModel treeModel;
    private final JTree tree = new UIThreadedTree();
    private final Action refreshAction;
    private final MTModelStoreListener modelListener;
    private final MTRepositoryStateListener stateListener;
    /**
     * The read whose result may still be shown, or null when none is running; done() compares
     * itself with this field to drop any read that was replaced or cleared.
     */
    private LoadWorker loader;

    /**
     * Shows the models of the current workspace, if a repository is open, and listens to the
     * store until {@link #dispose()}.
     */
    public ModelSidebar(MTStore store) {
        super(new BorderLayout());
        this.store = store;
        // The localized title becomes the root object; ModelTreeModel recognizes the root by
        // identity, so this same object must stay the root.
        treeModel = new ModelTreeModel(langBundle.getString("Models"));
        tree.setModel(treeModel);
        // With the root hidden the type folders are the top rows, and root handles give them
        // expand controls.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // At most one selected row, so Enter always opens a single node.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new ModelTreeRenderer());
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    // Only a click on a row opens; a click beside the rows does not.
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        // open ignores anything that is not a model header, so a double click on a
                        // folder only does the tree's own expand or collapse.
                        open(path.getLastPathComponent());
                    }
                }
            }
        });
        // The key stroke and the action are tied by the name openModel, so both entries must use
        // the same string.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openModel");
        tree.getActionMap().put("openModel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath path = tree.getSelectionPath();
                if (path != null) {
                    open(path.getLastPathComponent());
                }
            }
        });

        UIToolBar toolBar = new UIToolBar(JToolBar.HORIZONTAL);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        refreshAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/refresh.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A manual refresh goes through the same reload as the repository events, so a
                // read already running is cancelled first.
                reload();
            }
        };
        refreshAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("ModelSidebar.refreshToolTip"));
        toolBar.addRight(refreshAction);

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(toolBar, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);

        // Store events may come on any thread; the tree is changed on the event thread only, and
        // only for the current workspace.
        modelListener = new MTModelStoreAdapter() {
            @Override
            public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
                // The workspace check runs on the store's calling thread at the time of the event;
                // only the tree change is deferred.
                if (isCurrent(workspace)) {
                    SwingUtilities.invokeLater(() -> treeModel.addModel(model));
                }
            }

            @Override
            public void modelRemoved(String uuid, ModelType type, MTWorkspace workspace, MTRepository repo) {
                if (isCurrent(workspace)) {
                    SwingUtilities.invokeLater(() -> treeModel.removeModel(uuid));
                }
            }

            @Override
            public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                // Changes to the model and to its revisions all lead to the same re-sort of its
                // row.
                changed(model, workspace);
            }

            @Override
            public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
                changed(model, workspace);
            }

            @Override
            public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
                changed(model, workspace);
            }

            @Override
            public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                changed(model, workspace);
            }

            private void changed(MTModel model, MTWorkspace workspace) {
                if (isCurrent(workspace)) {
                    SwingUtilities.invokeLater(() -> {
                        // The model's row is put back in title order; if it was selected, it
                        // stays so.
                        TreePath selected = tree.getSelectionPath();
                        // Compared by UUID, not by object, because updateModel removes the old
                        // header and inserts the new one. The old path therefore never matches
                        // again, and removing the row drops it from the selection.
                        boolean wasSelected = selected != null
                                && selected.getLastPathComponent() instanceof MTModelHeader
                                && ((MTModelHeader) selected.getLastPathComponent()).getUUID().equals(model.getUUID());
                        treeModel.updateModel(model);
                        // findModel gives the path through the new header and its folder, which is
                        // what setSelectionPath needs; when nothing was selected no path is looked
                        // up.
                        TreePath path = wasSelected ? treeModel.findModel(model.getUUID()) : null;
                        if (path != null) {
                            tree.setSelectionPath(path);
                        }
                    });
                }
            }
        };
        stateListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // reload reads and writes the loader field and the refresh action, so like the
                // tree changes it is run on the event thread.
                SwingUtilities.invokeLater(() -> reload());
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Emptied while the repository closes, and any running read is cancelled so its
                // result cannot fill the tree again.
                SwingUtilities.invokeLater(() -> clear());
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                SwingUtilities.invokeLater(() -> reload());
            }
        };
        // The listeners are added before the first read. A model event during that read changes
        // the tree, and the read's list then replaces the whole tree when it finishes.
        store.addRepositoryStateListener(stateListener);
        store.getModelStore().addMTModelStoreListener(modelListener);
        // With no workspace the tree starts empty; a later repositoryOpened or workspaceOpened
        // starts the first read.
        if (store.getCurrentWorkspace() != null) {
            reload();
        }
    }

    /**
     * @return the tree of the models
     */
    JTree getTree() {
        return tree;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Models");
    }

    @Override
    public Icon getIcon() {
        // A new icon is built on every call; nothing is cached.
        return new ImageIcon(URLS.createURL("icon:o24/documents_empty_landscape.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/documents_empty_landscape.png"));
    }

    @Override
    public JComponent getContent() {
        return this;
    }

    @Override
    public SidebarSettings getSettings() {
        // The tree has nothing to set.
        return null;
    }

    @Override
    public void dispose() {
        // Both listeners are removed so the store no longer calls into this sidebar; changes
        // already posted with invokeLater still run afterwards.
        store.removeRepositoryStateListener(stateListener);
        store.getModelStore().removeMTModelStoreListener(modelListener);
        if (loader != null) {
            // Cancelling makes done() return early, so a read that finishes later cannot fill a
            // disposed tree.
            loader.cancel(true);
            loader = null;
        }
    }

    private boolean isCurrent(MTWorkspace workspace) {
        MTWorkspace current = store.getCurrentWorkspace();
        // False whenever no workspace is current, so store events that arrive then are ignored;
        // the match uses equals on the store's workspace objects.
        return current != null && current.equals(workspace);
    }

    /**
     * Reads the models of the current workspace again; a read still running is dropped.
     */
    private void reload() {
        if (loader != null) {
            // A cancelled worker's done() returns at once, and even if the old read already
            // finished, replacing loader below makes its done() see it is no longer current.
            // Example: reload A, then reload B before A ends; A is dropped and only B's list
            // reaches the tree.
            loader.cancel(true);
        }
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace == null) {
            clear();
            return;
        }
        loader = new LoadWorker(workspace);
        // Stays disabled until this read's done() or a clear enables it again.
        refreshAction.setEnabled(false);
        // Starts doInBackground on a worker thread and returns at once; the tree keeps its old
        // rows until done().
        loader.execute();
    }

    private void clear() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        refreshAction.setEnabled(true);
        treeModel.setModels(List.of());
    }

    private void open(Object node) {
        // Type folders and the root are not opened.
        if (!(node instanceof MTModelHeader)) {
            return;
        }
        Shell shell = ExtensionFramework.getService(Shell.class);
        // When no Shell service is found, the open does nothing.
        if (shell != null) {
            // The model as stored now: a header of the tree that was opened before keeps the
            // diagram it read then, which edits made through another copy have left behind.
            MTModelHeader model = (MTModelHeader) node;
            MTWorkspace workspace = store.getCurrentWorkspace();
            MTModelHeader stored = workspace == null ? null : workspace.findModel(model.getUUID());
            // Falls back to the tree's header when there is no current workspace or findModel does
            // not find the UUID.
            shell.open(stored != null ? stored : model);
        }
    }

    /**
     * Reads the models of one workspace, the one current when the read was asked for.
     */
    private class LoadWorker extends SwingWorker<List<MTModelHeader>, Void> {

        /**
         * Fixed when the read is asked for; if the current workspace changes meanwhile, a new
         * reload replaces this worker and this worker's result is dropped.
         */
        private final MTWorkspace workspace;

        LoadWorker(MTWorkspace workspace) {
            this.workspace = workspace;
        }

        @Override
        protected List<MTModelHeader> doInBackground() throws Exception {
            List<MTModelHeader> models = new ArrayList<>();
            // Runs off the event thread; the query result is copied into a plain list, so done()
            // on the event thread needs nothing more from the query.
            for (MTModelHeader model : workspace.createQuery().models().selectAll().execute()
                    .getIterator(MTModelHeader.class)) {
                models.add(model);
            }
            return models;
        }

        @Override
        protected void done() {
            // A dropped read changes nothing; the one that dropped it shows its own.
            if (isCancelled() || loader != this) {
                return;
            }
            // Cleared before get(), so a failed read also ends the loading state and enables
            // refresh again.
            loader = null;
            refreshAction.setEnabled(true);
            try {
                // get() does not wait here, since done() runs after doInBackground has ended. An
                // exception thrown by the read arrives wrapped in ExecutionException, and the tree
                // then keeps its previous rows.
                treeModel.setModels(get());
            } catch (InterruptedException | ExecutionException ex) {
                ExceptionHandler.show(ex);
            }
        }
    }

    /**
     * Shows a model type's folder with the type's icon and name, and a model with its prefix and
     * title.
     */
    private static class ModelTreeRenderer extends UITreeCellRenderer {

        /**
         * Made once per renderer and shared by every folder row.
         */
        private final Icon folderIcon = new ImageIcon(URLS.createURL("icon:o16/folder.png"));

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The base call sets colors, selection and the default text and icon; the branches
            // below replace only text and icon, and the root or any other value keeps the base
            // rendering.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) value;
                String title = model.getTitle() != null ? model.getTitle() : "";
                String prefix = model.getPrefix();
                // A missing title shows as empty and an empty prefix is left out: prefix P1 and
                // title Order give "P1 Order", while no prefix gives "Order".
                setText(prefix != null && !prefix.isEmpty() ? prefix + " " + title : title);
                // The icon is looked up by the model's type id each time a row is painted.
                setIcon(new ImageIcon(URLS.createURL("icon:model/16/" + model.getTypeID())));
            } else if (value instanceof ModelTreeModel.TypeNode) {
                setText(((ModelTreeModel.TypeNode) value).getName());
                setIcon(folderIcon);
            }
            return this;
        }
    }
}
