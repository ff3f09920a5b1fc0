/*
 * A modal dialog for viewing and editing a repository's variables. The constructor builds the
 * widgets and then calls load, which expands the repository header and reads its variables on a
 * background thread. It then fills VariablesModel with one Row per variable. Edits change only
 * those Row objects, and the stored variables of deleted rows are collected in removed. Nothing is
 * written until OK: saveAndClose validates the keys, then a background thread applies the
 * removals, creations, key replacements and updates. While loading or saving, setEnabledAll keeps
 * the table, the actions and OK disabled.
 */
package se.pelrabex.variables;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * Lets an administrator see and change the variables of a repository: keys that texts, such as
 * the links of documents, hold as {@code ${key}} and that stand for a value, such as the folder
 * of a document root. Variables added here are document roots. Changes are stored when OK is
 * pressed.
 */
public class VariablesDialog extends JDialog {

    /**
     * Fetched once when the class loads and shared by every dialog; all labels, titles and
     * messages come from it.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * The kind of the variables this dialog adds.
     */
    static final String DOCUMENT_ROOT = "mtDocumentRoot";
    /**
     * What a key may hold: a key ends at the first closing brace in a text.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_.\\-]+");
    /**
     * Kept so load can expand it again after a failed save.
     */
    private final MTRepositoryHeader repositoryHeader;
    private final VariablesModel model = new VariablesModel();
    /**
     * Stored variables whose rows were deleted since the last load; new rows that were deleted
     * never get here. saveAndClose removes these from the repository before it writes the rows.
     */
    private final List<MTVariable> removed = new ArrayList<MTVariable>();
    /**
     * Assigned on the loading thread and used by the saving thread; it stays null until load's
     * background work runs, and OK is enabled only after a load has finished.
     */
    private MTRepository repository;
    private JTable table;
    private AbstractAction addAction;
    private AbstractAction removeAction;
    private JButton btnOk;
    private JLabel lblStatus;

    /**
     * @param parent the owner window
     * @param repository the repository whose variables are shown
     */
    public VariablesDialog(Frame parent, MTRepositoryHeader repository) {
        // The format's placeholder receives the repository's title.
        super(parent, String.format(langBundle.getString("VariablesDialog.title"), repository.getTitle()), true);
        this.repositoryHeader = repository;
        // Must come before load, which uses lblStatus, the table, the actions and OK.
        initComponents();
        load();
    }

    private void load() {
        // Every control except Cancel stays off until the rows arrive, so no edit or save can
        // reach a repository that is not yet read.
        setEnabledAll(false);
        lblStatus.setText(langBundle.getString("VariablesDialog.loading"));
        new SwingWorker<List<MTVariable>, Void>() {
            @Override
            protected List<MTVariable> doInBackground() throws Exception {
                repository = repositoryHeader.expand();
                // Runs off the event thread; no Swing component is touched here.
                return repository.findVariables(null);
            }

            @Override
            protected void done() {
                try {
                    List<Row> rows = new ArrayList<Row>();
                    // get() rethrows a failure of doInBackground as ExecutionException; in that
                    // case the controls stay disabled and only Cancel can close the dialog.
                    for (MTVariable variable : get()) {
                        rows.add(new Row(variable));
                    }
                    model.setRows(rows);
                    // A single space rather than empty text keeps the label's height, so the
                    // layout does not jump.
                    lblStatus.setText(" ");
                    setEnabledAll(true);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(VariablesDialog.class.getName()).log(Level.SEVERE, null, ex);
                    lblStatus.setText(langBundle.getString("VariablesDialog.loadFailed"));
                }
            }
        }.execute();
    }

    private void setEnabledAll(boolean enabled) {
        table.setEnabled(enabled);
        addAction.setEnabled(enabled);
        // Remove also needs a selection, the same rule the selection listener applies.
        removeAction.setEnabled(enabled && table.getSelectedRowCount() > 0);
        btnOk.setEnabled(enabled);
    }

    /**
     * Picks the first free default key, "root", then "root2", "root3" and so on: with rows keyed
     * root and root2 the new row gets root3, and "root1" is never made.
     */
    private void addVariable() {
        Set<String> keys = new HashSet<String>();
        for (Row row : model.rows) {
            keys.add(row.key);
        }
        String key = "root";
        for (int i = 2; keys.contains(key); i++) {
            key = "root" + i;
        }
        // The row is appended at the end, then selected and opened for editing in its key column
        // so the user can rename it at once.
        model.addRow(new Row(key));
        int index = model.getRowCount() - 1;
        table.getSelectionModel().setSelectionInterval(index, index);
        table.editCellAt(index, 0);
    }

    private void removeSelected() {
        // An open editor is stopped first, so its pending value is not written to a row index that
        // the removals below shift or delete.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        int[] selected = table.getSelectedRows();
        // Rows go from the highest selected index down, so each removal leaves the lower indices
        // valid: for a selection of 1 and 3, row 3 goes first, whereas removing row 1 first would
        // move the old row 3 to index 2.
        for (int i = selected.length - 1; i >= 0; i--) {
            Row row = model.removeRow(table.convertRowIndexToModel(selected[i]));
            if (row.variable != null) {
                removed.add(row.variable);
            }
        }
    }

    /**
     * @return a message telling what is wrong, or null if every key is valid and unique
     */
    private String validateRows() {
        // Keys arrive already trimmed by setValueAt. The first bad row decides the message: an
        // empty key or "my key" fails the pattern, and a second row keyed "docs" after another
        // "docs" is reported as a duplicate.
        Set<String> keys = new HashSet<String>();
        for (Row row : model.rows) {
            if (!KEY_PATTERN.matcher(row.key).matches()) {
                return String.format(langBundle.getString("VariablesDialog.invalidKey"), row.key);
            }
            if (!keys.add(row.key)) {
                return String.format(langBundle.getString("VariablesDialog.duplicateKey"), row.key);
            }
        }
        return null;
    }

    private void saveAndClose() {
        // Commits an edit in progress; if the editor refuses its value, the save stops and the
        // dialog stays open as it was.
        if (table.getCellEditor() != null && !table.getCellEditor().stopCellEditing()) {
            return;
        }
        String problem = validateRows();
        if (problem != null) {
            JOptionPane.showMessageDialog(this, problem, langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        setEnabledAll(false);
        lblStatus.setText(langBundle.getString("VariablesDialog.saving"));
        // The background thread works on copies of both lists, so nothing the event thread does to
        // the model's list or removed affects the loop; the Row objects themselves are shared.
        final List<Row> rows = new ArrayList<Row>(model.rows);
        final List<MTVariable> toRemove = new ArrayList<MTVariable>(removed);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Removed first, so that a key taken from a removed variable can be used again.
                for (MTVariable variable : toRemove) {
                    variable.remove();
                }
                // Rows are handled in table order. A new row is created with this dialog's kind; a
                // stored row with a changed key is replaced and keeps its original type; a stored
                // row with only title or value changes is saved in place; any other row is
                // skipped.
                for (Row row : rows) {
                    if (row.variable == null) {
                        MTVariable variable = repository.createVariable(DOCUMENT_ROOT, row.key);
                        variable.setTitle(row.title);
                        variable.setValue(row.value);
                        variable.save();
                    } else if (!row.key.equals(row.variable.getKey())) {
                        // A key cannot be changed, so the variable is replaced by one with the
                        // new key.
                        row.variable.remove();
                        MTVariable variable = repository.createVariable(row.variable.getType(), row.key);
                        // The replacement always takes the row's current title and value, whether
                        // or not the changed flag is set.
                        variable.setTitle(row.title);
                        variable.setValue(row.value);
                        variable.save();
                    } else if (row.changed) {
                        row.variable.setTitle(row.title);
                        row.variable.setValue(row.value);
                        row.variable.save();
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    dispose();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(VariablesDialog.class.getName()).log(Level.SEVERE, null, ex);
                    // A failure can come after some writes have already succeeded, so unsaved
                    // edits in the table are dropped.
                    lblStatus.setText(" ");
                    JOptionPane.showMessageDialog(VariablesDialog.this, langBundle.getString("VariablesDialog.saveFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    // What was stored is read again, so the table shows the repository's state.
                    removed.clear();
                    load();
                }
            }
        }.execute();
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel(langBundle.getString("VariablesDialog.description")), BorderLayout.NORTH);

        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // This JTable client property ends an edit when the table loses focus, for example when OK
        // is clicked, so the typed text reaches the model.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setFillsViewportHeight(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Mirrors setEnabledAll, so a selection made while loading or saving does not
                // re-enable Remove.
                removeAction.setEnabled(table.isEnabled() && table.getSelectedRowCount() > 0);
            }
        });
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(560, 220));
        content.add(scroll, BorderLayout.CENTER);

        UIToolBar toolBar = new UIToolBar(JToolBar.VERTICAL);
        toolBar.setFloatable(false);
        addAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addVariable();
            }
        };
        addAction.putValue(AbstractAction.SHORT_DESCRIPTION, langBundle.getString("VariablesDialog.add"));
        removeAction = new AbstractAction("", new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        };
        removeAction.putValue(AbstractAction.SHORT_DESCRIPTION, langBundle.getString("Remove"));
        toolBar.addTop(addAction);
        toolBar.addTop(removeAction);
        content.add(toolBar, BorderLayout.EAST);

        JPanel south = new JPanel(new BorderLayout());
        lblStatus = new JLabel(" ");
        south.add(lblStatus, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnOk = new JButton(langBundle.getString("Ok"));
        JButton btnCancel = new JButton(langBundle.getString("Cancel"));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        south.add(buttons, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAndClose();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Discards all edits: the repository is only written by the save worker, so
                // closing here leaves it untouched.
                dispose();
            }
        });
        pack();
    }

    /**
     * One variable as edited: the stored variable, or null for a new one, and the values shown.
     */
    private static class Row {

        /**
         * Null for rows added in this dialog; save uses that to choose between creating and
         * updating.
         */
        private final MTVariable variable;
        private String key;
        private String title;
        private String value;
        /**
         * Set by setValueAt when the title or value changes; key changes are not tracked here but
         * found at save by comparing key with variable.getKey().
         */
        private boolean changed;

        Row(MTVariable variable) {
            this.variable = variable;
            this.key = variable.getKey();
            // A missing title or value is shown as empty text, so the comparisons in setValueAt
            // never meet null.
            this.title = variable.getTitle() == null ? "" : variable.getTitle();
            this.value = variable.getValue() == null ? "" : variable.getValue();
        }

        Row(String key) {
            this.variable = null;
            this.key = key;
            this.title = "";
            this.value = "";
        }
    }

    /**
     * The variables: key, title and value, all editable.
     */
    private class VariablesModel extends AbstractTableModel {

        private List<Row> rows = new ArrayList<Row>();

        /**
         * Keeps the given list itself, not a copy, and redraws the whole table.
         */
        void setRows(List<Row> rows) {
            this.rows = rows;
            fireTableDataChanged();
        }

        void addRow(Row row) {
            rows.add(row);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        Row removeRow(int index) {
            Row row = rows.remove(index);
            fireTableRowsDeleted(index, index);
            return row;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return langBundle.getString("VariablesDialog.key");
                case 1:
                    return langBundle.getString("Title");
                default:
                    return langBundle.getString("VariablesDialog.value");
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The key is editable for stored variables too; at save such an edit becomes a remove
            // and a create.
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Row r = rows.get(row);
            switch (column) {
                case 0:
                    return r.key;
                case 1:
                    return r.title;
                default:
                    return r.value;
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Row r = rows.get(row);
            // Null becomes empty text, and other values are trimmed: " docs " is stored as "docs".
            String text = value == null ? "" : value.toString().trim();
            switch (column) {
                case 0:
                    // No flag is set for a key; save compares keys directly.
                    r.key = text;
                    break;
                case 1:
                    // The flag is only ever raised: changing a title from "A" to "B" and back to
                    // "A" still leaves it true, so the row is saved.
                    r.changed |= !text.equals(r.title);
                    r.title = text;
                    break;
                default:
                    r.changed |= !text.equals(r.value);
                    r.value = text;
                    break;
            }
            fireTableCellUpdated(row, column);
        }
    }
}
