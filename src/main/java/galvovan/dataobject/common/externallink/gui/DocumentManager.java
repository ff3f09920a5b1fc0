/*
 * Builds a dialog around a JXTreeTable that switches between two models, the full document tree
 * and the search results, as the filter model reports search events. Row selection decides which
 * actions are enabled, and every action works on getChosenDocuments, which keeps only document
 * rows. In chooser mode, choose stores the picked documents before closing and Cancel empties
 * them; in managing mode the toolbar also offers remove and link checking. Adding, removing and
 * reloading update both models, so the table stays consistent whichever one is shown. The filter
 * and type list models are disposed when the window closes.
 */
package galvovan.dataobject.common.externallink.gui;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;

/**
 * The document manager: all documents of the repository in a tree table (in batches when there are
 * many), a search field that filters them by title and by document lists, and actions to open,
 * add and remove documents and to check their links. As a chooser it returns the documents the user picks.
 */
public class DocumentManager extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Fixed at construction. It sets the selection mode, which buttons exist and what a
     * double-click does.
     */
    private final boolean chooser;
    private final MTStore store;
    private final DocumentTreeTableModel documentModel;
    private final FilterModel filterModel;
    private final TypeListModel typeListModel;
    private final JXTreeTable table;
    private final UISearchField<Set<MTList>> searchField;
    /**
     * Always replaced as a whole, never changed in place. It stays empty unless choose runs, and
     * Cancel resets it.
     */
    private List<MTDocumentHeader> selectedDocs = new ArrayList<>();
    private Action openAction;
    private Action removeAction;
    /**
     * Stays null outside chooser mode; updateActions checks for that.
     */
    private Action chooseAction;
    private Action checkLinksAction;

    /**
     * @param parent  the window to show the dialog over
     * @param modal   whether the dialog is modal
     * @param chooser true to let the user choose documents, read with {@link #getSelectedDocs()}
     *                after the dialog has closed; false to manage them
     */
    public DocumentManager(Frame parent, boolean modal, boolean chooser) {
        super(parent, modal);
        this.chooser = chooser;
        this.store = ExtensionFramework.getStore();
        setTitle(langBundle.getString(chooser ? "DocumentManager.chooseTitle" : "DocumentManager.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        documentModel = new DocumentTreeTableModel(store);
        filterModel = new FilterModel(langBundle.getString("Documents"), store);
        typeListModel = new TypeListModel(store);
        // The type lists are loaded before the search field is built around its filter context
        // panel.
        typeListModel.load();

        table = new JXTreeTable(documentModel);
        table.setRootVisible(false);
        table.setShowsRootHandles(true);
        table.setColumnControlVisible(true);
        // Only chooser mode lets several documents be picked at once; managing works on a single
        // row.
        table.setSelectionMode(chooser ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        table.setTreeCellRenderer(new DocumentRenderer());
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Waits until a selection gesture settles, so the actions are not updated for
                // every row passed on the way.
                if (!e.getValueIsAdjusting()) {
                    updateActions();
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts only when the click lands on some row and the current selection holds at
                // least one document. Clicks below the last row, or a selection of batch rows
                // only, do nothing.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0
                        && !getChosenDocuments().isEmpty()) {
                    if (DocumentManager.this.chooser) {
                        choose();
                    } else {
                        openSelected();
                    }
                }
            }
        });

        Action reloadAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/refresh.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        };
        reloadAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("DocumentManager.reload"));
        // The reload action sits in the search field next to the search. Reloading refreshes both
        // the tree and the current search results.
        searchField = new UISearchField<>(new FilterContextPanel(typeListModel, langBundle), filterModel, reloadAction, null);
        searchField.setSearchHelp(langBundle.getString("DocumentManager.searchHelp"));
        filterModel.addSearchListener(new UISearchListener() {
            @Override
            public void searchStarted() {
                // The table shows the filter model from the moment a search starts.
                showFiltered(true);
            }

            @Override
            public void searchFinished() {
                // If a finished search leaves no filter in force, the table returns to the full
                // tree.
                showFiltered(filterModel.isFiltered());
            }

            @Override
            public void searchReset() {
                showFiltered(false);
            }
        });

        initComponents();
        // initComponents creates openAction and removeAction, so updateActions can run only after
        // it.
        updateActions();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The titles follow the current language, which may have changed since loading.
                documentModel.validateModel();
                // Focus goes to the search field so the user can type at once.
                searchField.requestFocusInWindow();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // Both models are released only when the window is closed, not when it is merely
                // hidden.
                filterModel.dispose();
                typeListModel.dispose();
            }
        });
        setSize(750, 500);
    }

    /**
     * @return in chooser mode, the documents chosen when the dialog was closed with the choose
     *         button; an empty list otherwise
     */
    public List<MTDocumentHeader> getSelectedDocs() {
        // Returns a read-only view, so a caller cannot change the stored choice.
        return Collections.unmodifiableList(selectedDocs);
    }

    private void initComponents() {
        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        top.add(searchField, BorderLayout.CENTER);

        UIToolBar toolBar = new UIToolBar(SwingConstants.HORIZONTAL);
        toolBar.setFloatable(false);
        openAction = new AbstractAction(langBundle.getString("Open"), new ImageIcon(URLS.createURL("icon:o16/document_empty.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelected();
            }
        };
        checkLinksAction = new AbstractAction(langBundle.getString("DocumentManager.checkLinks"), new ImageIcon(URLS.createURL("icon:o16/link.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkLinks();
            }
        };
        Action addAction = new AbstractAction(langBundle.getString("DocumentManager.add"), new ImageIcon(URLS.createURL("icon:o16/add.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addDocument();
            }
        };
        removeAction = new AbstractAction(langBundle.getString("Remove"), new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        };
        toolBar.addLeft(openAction);
        toolBar.addLeft(addAction);
        // Remove and link checking appear only when managing. removeAction is still created in
        // chooser mode, so updateActions needs no null check for it.
        if (!chooser) {
            toolBar.addLeft(removeAction);
            toolBar.addLeft(checkLinksAction);
        }
        top.add(toolBar, BorderLayout.SOUTH);

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (chooser) {
            chooseAction = new AbstractAction(langBundle.getString("DocumentManager.choose")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    choose();
                }
            };
            JButton chooseButton = new JButton(chooseAction);
            buttons.add(chooseButton);
            JButton cancelButton = new JButton(langBundle.getString("Cancel"));
            // Cancel clears any earlier choice, so getSelectedDocs is empty after cancelling.
            cancelButton.addActionListener(e -> {
                selectedDocs = new ArrayList<>();
                dispose();
            });
            buttons.add(cancelButton);
            // Pressing Enter in the dialog triggers Choose.
            getRootPane().setDefaultButton(chooseButton);
        } else {
            JButton closeButton = new JButton(langBundle.getString("Close"));
            closeButton.addActionListener(e -> dispose());
            buttons.add(closeButton);
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Shows the search result while a filter is in force, all documents otherwise.
     */
    private void showFiltered(boolean filtered) {
        Object wanted = filtered ? filterModel : documentModel;
        // The model is swapped only when it differs from the one shown. Actions are then updated,
        // because the selection now refers to the other model's rows.
        if (table.getTreeTableModel() != wanted) {
            table.setTreeTableModel(filtered ? filterModel : documentModel);
            updateActions();
        }
    }

    /**
     * @return the documents of the selected rows; batches and placeholders are left out
     */
    private List<MTDocumentHeader> getChosenDocuments() {
        List<MTDocumentHeader> result = new ArrayList<>();
        for (int row : table.getSelectedRows()) {
            TreePath path = table.getPathForRow(row);
            // Batch and placeholder rows are not MTDocumentHeader and are skipped, as is a row
            // with no path.
            if (path != null && path.getLastPathComponent() instanceof MTDocumentHeader) {
                result.add((MTDocumentHeader) path.getLastPathComponent());
            }
        }
        return result;
    }

    private void updateActions() {
        boolean any = !getChosenDocuments().isEmpty();
        openAction.setEnabled(any);
        removeAction.setEnabled(any);
        if (chooseAction != null) {
            chooseAction.setEnabled(any);
        }
    }

    private void openSelected() {
        for (MTDocumentHeader doc : getChosenDocuments()) {
            Application.open(doc);
        }
    }

    /**
     * Adds a document, edited by the editor of documents, and shows it once it is stored.
     */
    private void addDocument() {
        // Creates the document with a fresh random UUID string, then opens the properties editor
        // on it.
        MTDocument doc = store.getCurrentRepository().createDocument(UUID.randomUUID().toString(), "LINK");
        ExtensionFramework.getService(Shell.class).edit(doc, "properties");
        // The document joins the tree only if its ID is no longer 0 after editing and the tree has
        // loaded. Filtering is run again so a matching new document also appears in the results.
        if (doc.getID() != 0 && documentModel.isLoaded()) {
            documentModel.addDocument(doc);
            filterModel.redoLastFiltering();
        }
    }

    private void removeSelected() {
        List<MTDocumentHeader> docs = getChosenDocuments();
        // One confirmation covers all the chosen documents; No leaves everything unchanged.
        if (JOptionPane.showConfirmDialog(this, langBundle.getString("DocumentManager.confirmRemove"), getTitle(),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            for (MTDocumentHeader doc : docs) {
                store.getCurrentRepository().removeDocument(doc);
                // Each document leaves the store and the search results one by one. The tree drops
                // them all in one call, and then the sidebars reload.
                filterModel.documentRemoved(doc);
            }
            documentModel.removeDocuments(docs);
            DocumentServiceListener.reloadSidebars();
        }
    }

    private void choose() {
        selectedDocs = getChosenDocuments();
        // dispose closes the dialog, which lets a modal caller's setVisible return, so the caller
        // can then read getSelectedDocs.
        dispose();
    }

    private void checkLinks() {
        // The link dialog is modal, so setVisible blocks until it closes and the reload runs only
        // afterwards.
        CheckLinksDialog dialog = new CheckLinksDialog(this, true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // Links may have been repaired, which changes what the documents show.
        reload();
    }

    private void reload() {
        documentModel.reload();
        // Runs the last search again on the reloaded tree data, so the results match it.
        filterModel.redoLastFiltering();
    }

    /**
     * Shows a document with its icon and title, anything else (batches, the loading placeholder)
     * as text.
     */
    private static class DocumentRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass is given the title instead of the header object itself; anything else
            // is passed on unchanged.
            Object shown = value;
            if (value instanceof MTDocumentHeader) {
                shown = ((MTDocumentHeader) value).getTitle();
            }
            super.getTreeCellRendererComponent(tree, shown, sel, expanded, leaf, row, hasFocus);
            if (value instanceof MTDocumentHeader) {
                MTDocumentHeader doc = (MTDocumentHeader) value;
                // A document without its own icon gets the empty-document icon. Other non-leaf
                // rows, such as batches, get a folder, and the remaining leaves get no icon.
                setIcon(doc.getIcon() == null ? new ImageIcon(URLS.createURL("icon:o16/document_empty.png"))
                        : new ImageIcon(doc.getIcon()));
            } else if (!leaf) {
                setIcon(new ImageIcon(URLS.createURL("icon:o16/folder.png")));
            } else {
                setIcon(null);
            }
            return this;
        }
    }
}
