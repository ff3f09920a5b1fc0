/*
 * Shows a dialog listing the store's current languages in a two-column table (the language and its
 * default flag) and lets the user create, edit or remove a language, or mark one as the default.
 * updateModel loads the list off the event thread, stores it in the shared languages field and
 * installs a fresh LanguageTableModel that reads rows straight from that field. Each change runs
 * its store work in a background thread or SwingWorker and then refreshes the table from a done
 * callback on the event thread. Creating and removing are refused while the main frame's binder
 * reports unsaved changes.
 */
package galvovan.language;

import galvovan.Application;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class LanguageDialog extends UIDialog {
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Backing list for the table model; row i of the table is element i here, since no sorter is
     * installed. It is null until the first load in updateModel completes.
     */
    private List<MTLanguage> languages;
    private LanguageTableModel model;
    /**
     * Captured once at construction; createNewLanguage looks the store up again instead of using
     * this field.
     */
    private final MTStore store;
    private javax.swing.Action createLanguageAction;
    private javax.swing.Action removeLanguageAction;
    private javax.swing.Action editLanguageAction;
    private javax.swing.JButton closeButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable languageTable;
    private javax.swing.JToolBar tbRight;

    public LanguageDialog(
            java.awt.Frame parent,
            boolean modal) {
        super(parent, modal);
        store = ExtensionFramework.getStore();
        // initComponents must run before createActions, which casts tbRight and adds actions to
        // it; updateModel runs last because it disables the actions created there.
        initComponents();
        createActions();
        this.setTitle(langBundle.getString("Languages"));
        updateModel();
    }

    /**
     * Disables every action and the table before loading, so nothing can index into a languages
     * list that is about to be replaced.
     */
    private void updateModel() {
        createLanguageAction.setEnabled(false);
        removeLanguageAction.setEnabled(false);
        editLanguageAction.setEnabled(false);
        languageTable.setEnabled(false);
        SwingWorker<List<MTLanguage>, Object> swingWorker = new SwingWorker<List<MTLanguage>, Object>() {
            @Override
            protected List<MTLanguage> doInBackground() throws Exception {
                return ExtensionFramework.getStore().getCurrentLanguages();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure of the background call as an ExecutionException;
                    // in that case it is logged and the actions and table stay disabled.
                    languages = get();
                    createLanguageAction.setEnabled(true);
                    languageTable.setEnabled(true);
                    // A new model is built on each reload and replaces whatever the table showed
                    // before, including the placeholder from initComponents.
                    model = new LanguageTableModel();
                    languageTable.setModel(model);
                    // Column 1 is the Boolean default-flag column, so it is kept narrow while
                    // column 0 takes the remaining width.
                    languageTable.getColumnModel().getColumn(1).setMaxWidth(150);
                    languageTable.getColumnModel().getColumn(1).setPreferredWidth(150);
                    // getColumnClass reports MTLanguage for column 0, so this renderer draws the
                    // language cells.
                    languageTable.setDefaultRenderer(MTLanguage.class, new LanguageTableCellRenderer());
                    languageTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    languageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            int index = languageTable.getSelectedRow();
                            // Removing needs a selection and at least two rows. For example, with
                            // a single language, selecting it enables edit but leaves remove
                            // disabled.
                            removeLanguageAction.setEnabled(model.getRowCount() > 1 && index != -1);
                            editLanguageAction.setEnabled(index != -1);
                        }
                    });
                    model.fireTableDataChanged();
                } catch (InterruptedException ex) {
                    Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        swingWorker.execute();
    }

    /**
     * Reads the new language's settings from CreateLanguageDialog, creates it in the current
     * repository and saves it on a separate thread, copying content from the chosen source
     * language.
     */
    private void createNewLanguage() {
        if (((BinderImpl) Application.getMainFrame().getBinder()).hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("A_new_language_cannot_be_created_while_there_are_unsaved_changes"),
                    langBundle.getString("Unsaved_changes"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        if (dialog.showDialog() == JOptionPane.OK_OPTION) {
            String title = dialog.getLanguageName();
            final MTLocale locale = dialog.getLanguageLocale();
            // The hyphenation dictionary is stored only when the dialog's hyphenation option is
            // set; otherwise the language gets null.
            String hyphen = dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null;
            final long copyFromID = dialog.getCopyFromLanguage().getID();
            final MTStore store = ExtensionFramework.getStore();
            final MTLanguage language = store.getCurrentRepository().createLanguage();
            language.setTitle(title);
            language.setLocale(locale);
            language.setHyphenationDictionary(hyphen);
            // Falls back to the store's current language when no language in a freshly fetched
            // list has the chosen ID. If several languages match, the last one wins.
            MTLanguage l = store.getCurrentLanguage();
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (lang.getID() == copyFromID) {
                    l = lang;
                }
            }
            // Copied to a final variable so the anonymous thread below can capture it.
            final MTLanguage copyFrom = l;

            // The progress dialog is given a callback that reloads the language list through
            // updateModel.
            final CreateLanguageProgress progress = new CreateLanguageProgress(this, true, new Runnable() {
                public void run() {
                    updateModel();
                }
            });
            new Thread() {
                @Override
                public void run() {
                    // Runs outside the event thread; progress is handed to save so it can report
                    // on this background work.
                    language.save(progress, copyFrom);
                }
            }.start();

        }
    }

    private void editLanguage() {
        // The row index is used directly as a list index. This is reached only through the edit
        // action, which the selection listener enables only while a row is selected.
        final MTLanguage lang = languages.get(languageTable.getSelectedRow());
        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        if (dialog.showDialogForEditing(lang) == JOptionPane.OK_OPTION) {
            // The new values are written to the in-memory language object before the save runs.
            lang.setTitle(dialog.getLanguageName());
            lang.setLocale(dialog.getLanguageLocale());
            lang.setHyphenationDictionary(dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null);

            final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();
            // The progress dialog is created here on the event thread, then shown and hidden from
            // the background method.
            ProgressBarDialog.createDialog(progressBar);

            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    progressBar.setDialogTitle(langBundle.getString("Edit_language"));
                    progressBar.setProgressText(langBundle.getString("Applying_changes..."));
                    progressBar.setIndeterminate(true);
                    progressBar.showDialog();
                    // The finally block hides the progress dialog whether or not save throws.
                    try {
                        lang.save();
                    } finally {
                        progressBar.hideDialog(true);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // When the edited language is the store's current one, it is set again as
                        // current after the save.
                        if (lang.equals(store.getCurrentLanguage())) {
                            store.setCurrentLanguage(lang);
                        }
                        model.fireTableDataChanged();
                    } catch (Exception ex) {
                        // get() rethrows a save failure, which is raised again here, unchecked, on
                        // the event thread.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Refuses removal in this order: the current language, the default language, then any unsaved
     * changes. Only after all three checks pass does it ask for confirmation.
     */
    private void removeLanguage() {
        final MTLanguage lang = languages.get(languageTable.getSelectedRow());
        if (lang.equals(store.getCurrentLanguage())) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("The_current_language_can_not_be_removed."),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (lang.isDefaultLanguage()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("Cannot_remove_the_default_language"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (((BinderImpl) Application.getMainFrame().getBinder()).hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("A_language_cannot_be_removed_while_there_are_unsaved_changes"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int result = JOptionPane.showConfirmDialog(this,
                langBundle.getString("Are_you_sure_you_wish_to_remove_this_language") + "\n"
                + langBundle.getString("All_language_entries_in_the_repository_for_this_language_will_be_removed"),
                langBundle.getString("Remove_language"),
                JOptionPane.YES_NO_OPTION);
        if (result != JOptionPane.YES_OPTION) {
            return;
        }
        // All open pages are closed before the entries are removed.
        Application.getMainFrame().getBinder().closeAllPages(false, null);
        final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();
        ProgressBarDialog.createDialog(progressBar);
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                try {
                    progressBar.setDialogTitle(langBundle.getString("Removing_language"));
                    progressBar.setProgressText(langBundle.getString("Removing_language_entries..."));
                    progressBar.setIndeterminate(true);
                    progressBar.showDialog();
                    // The boolean from remove decides below whether the local list is updated; the
                    // list is not reloaded from the store.
                    return lang.remove();
                } finally {
                    progressBar.hideDialog(true);
                }
            }

            @Override
            protected void done() {
                try {
                    if (get()) {
                        // On success, only the local list is trimmed and the table is told its
                        // data changed.
                        languages.remove(lang);
                        model.fireTableDataChanged();
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();

    }

    /**
     * The cast depends on initComponents having created tbRight as a UIToolBar. All three actions
     * start disabled; updateModel enables create, and the selection listener enables edit and
     * remove.
     */
    private void createActions() {
        UIToolBar toolBar = (UIToolBar) tbRight;

        createLanguageAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/plus.png"))) {
            public void actionPerformed(
                    ActionEvent e) {
                createNewLanguage();
            }
        };
        createLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Create_new_language..."));
        createLanguageAction.setEnabled(false);
        toolBar.addTop(createLanguageAction);

        editLanguageAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/pencil.png"))) {
            public void actionPerformed(
                    ActionEvent e) {
                editLanguage();
            }
        };
        editLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Edit_language"));
        editLanguageAction.setEnabled(false);
        toolBar.addTop(editLanguageAction);

        removeLanguageAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {
            public void actionPerformed(
                    ActionEvent e) {
                removeLanguage();
            }
        };
        removeLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Remove_language"));
        removeLanguageAction.setEnabled(false);

        toolBar.addTop(removeLanguageAction);

    }

    /**
     * The placeholder model with four empty rows is shown only until updateModel installs the real
     * one. The layout places the table beside a 30-pixel vertical toolbar, with the close button
     * right-aligned below both.
     */
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        languageTable = new javax.swing.JTable();
        closeButton = new javax.swing.JButton();
        tbRight = new UIToolBar(JToolBar.VERTICAL);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        languageTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }));
        jScrollPane1.setViewportView(languageTable);

        closeButton.setText(langBundle.getString("Close"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        tbRight.setFloatable(false);
        tbRight.setOrientation(javax.swing.SwingConstants.VERTICAL);
        tbRight.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tbRight, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(0, 358, Short.MAX_VALUE)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 87, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(tbRight, javax.swing.GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(closeButton)
                .addContainerGap())
                );

        pack();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Disposing matches the DISPOSE_ON_CLOSE behaviour set for the window's own close control.
        dispose();
    }

    /**
     * Reads the enclosing dialog's languages list live, so every change to that list must be
     * followed by a fireTableDataChanged call. Column 0 holds the language and column 1 its
     * default flag.
     */
    private class LanguageTableModel extends AbstractTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int row, int column) {
            MTLanguage language = languages.get(row);
            if (column == 0) {
                return language;
            } else {
                // Returned boxed as a Boolean, which getColumnClass declares, so the column is
                // shown and edited as a checkbox.
                return language.isDefaultLanguage();
            }
        }

        @Override
        public void setValueAt(Object val,
                int row,
                int column) {
            final MTLanguage lang = languages.get(row);
            final boolean def = (Boolean) val;
            // Acts only when a non-default row is checked. Unchecking the current default does
            // nothing, and the cell goes on showing true because getValueAt reads the unchanged
            // flag.
            if (!lang.isDefaultLanguage() && def) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        lang.setAsDefaultLanguage();
                        lang.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            // The cursor is restored before get(), so it is reset even when the
                            // background work failed.
                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            get();
                            // The whole list is reloaded because setting one default changes the
                            // flags shown on other rows.
                            updateModel();
                            fireTableDataChanged();
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (column == 0) {
                return MTLanguage.class;
            } else {
                return Boolean.class;
            }
        }

        @Override
        public boolean isCellEditable(int row,
                int column) {
            // Only the default-flag column can be edited; language cells are read-only.
            return column == 1;
        }

        @Override
        public String getColumnName(
                int columnIndex) {
            if (columnIndex == 0) {
                return langBundle.getString("Name");
            } else {
                return langBundle.getString("Default_language");
            }
        }

        public int getRowCount() {
            // languages is non-null here because a model is created only after a load has
            // finished.
            return languages.size();
        }
    }
}
