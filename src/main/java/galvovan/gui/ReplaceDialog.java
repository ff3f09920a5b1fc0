/*
 * Modal dialog that lists objects whose names already exist and lets the user, for each one, give
 * a new name, overwrite the existing object or skip it. showDialog builds the dialog over the main
 * frame, blocks until the dialog is hidden, and returns OK_OPTION or CANCEL_OPTION. The inner
 * table model reads and edits the caller's Entry objects directly, so the decisions end up in the
 * list that was passed in. setValueAt keeps rename, overwrite and skip mutually exclusive.
 */
package galvovan.gui;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;

import se.pelrabex.mt.ui.dialog.UIDialog;

public class ReplaceDialog extends UIDialog {

    public static final int OK_OPTION = 0;
    public static final int CANCEL_OPTION = 2;

    /**
     * Because the dialog is modal, setVisible(true) returns only after OK or Cancel hides it or
     * the window is closed, and mUserOption then holds the choice. The entries in aEntries are
     * edited in place whatever the outcome, and callers read the decisions from that same list.
     */
    public static int showDialog(List<Entry> aEntries) {
        ReplaceDialog dialog = new ReplaceDialog(aEntries);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        dialog.setVisible(true);
        return dialog.mUserOption;
    }
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Starts at CANCEL_OPTION, so every way of closing except OK reports cancel.
     */
    private int mUserOption = CANCEL_OPTION;
    private final List<Entry> mEntries;

    private ReplaceDialog(List<Entry> aEntries) {
        super(Application.getMainFrame(), true);
        initComponents();
        setTitle(langBundle.getString("The_following_objects_already_exists"));
        mEntries = aEntries;
        // The model shows the caller's list itself rather than a copy, and the row count is the
        // list's size at each query.
        DaTableModel model = new DaTableModel();
        mTable.setModel(model);
        // Caps the overwrite and skip checkbox columns at 100 pixels so that the name column takes
        // the remaining width.
        mTable.getColumn(DaTableModel.COL_OVERWRITE).setMaxWidth(100);
        mTable.getColumn(DaTableModel.COL_SKIP).setMaxWidth(100);
    }

    @SuppressWarnings({"unchecked", "static-access"})
    private void initComponents() {

        mCancelButton = new JButton();
        mOkButton = new JButton();
        jScrollPane1 = new JScrollPane();
        mTable = new JXTable();

        // Closing the window leaves mUserOption at CANCEL_OPTION.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        mCancelButton.setText(langBundle.getString("Cancel"));
        mCancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                mCancelButtonActionPerformed(evt);
            }
        });

        mOkButton.setText(langBundle.getString("Ok"));
        mOkButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                mOkButtonActionPerformed(evt);
            }
        });

        mTable.setModel(new DefaultTableModel(new Object[][]{{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}}, new String[]{"Title 1", "Title 2", "Title 3", "Title 4"}));
        jScrollPane1.setViewportView(mTable);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 420, 32767).addGroup(layout.createSequentialGroup().addComponent(mOkButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(mCancelButton, -2, 85, -2))).addContainerGap()));
        // Linking on axis 0 (horizontal) gives the OK and Cancel buttons the same width.
        layout.linkSize(0, mCancelButton, mOkButton);
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 282, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(mCancelButton).addComponent(mOkButton)).addContainerGap()));

        pack();
    }

    /**
     * Hiding the dialog, rather than disposing it, ends the modal wait in showDialog, which then
     * reads mUserOption.
     */
    private void mOkButtonActionPerformed(ActionEvent evt) {
        mUserOption = OK_OPTION;
        setVisible(false);
    }

    private void mCancelButtonActionPerformed(ActionEvent evt) {
        mUserOption = CANCEL_OPTION;
        setVisible(false);
    }
    private JButton mCancelButton;
    private JButton mOkButton;
    private JXTable mTable;
    private JScrollPane jScrollPane1;

    /**
     * One colliding object. oldName is the name as found and never changes. newName starts equal
     * to it and takes the user's rename. The overwrite and skip flags record the chosen action.
     */
    public static class Entry {

        public Entry(String name, String type, boolean overwrite, boolean skip) {
            oldName = name;
            newName = name;
            this.type = type;
            this.overwrite = overwrite;
            this.skip = skip;
        }
        public String oldName;
        public String newName;
        public String type;
        public boolean overwrite = false;
        public boolean skip = false;
    }

    /**
     * Four-column view over mEntries: the name (editable newName), the type (read-only), and
     * overwrite and skip shown as checkboxes.
     */
    private class DaTableModel extends AbstractTableModel {

        public static final int COL_NAME = 0;
        public static final int COL_TYPE = 1;
        public static final int COL_OVERWRITE = 2;
        public static final int COL_SKIP = 3;

        public DaTableModel() {
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public int getRowCount() {
            return mEntries.size();
        }

        @Override
        public Object getValueAt(int aRow, int aColumn) {
            // Any column other than name, overwrite or type falls to the last branch and returns
            // the skip flag.
            Entry entry = mEntries.get(aRow);
            if (aColumn == COL_NAME) {
                return entry.newName;
            } else if (aColumn == COL_OVERWRITE) {
                return entry.overwrite;
            } else if (aColumn == COL_TYPE) {
                return entry.type;
            } else {
                return entry.skip;
            }
        }

        @Override
        public void setValueAt(Object aObject, int aRow, int aColumn) {
            Entry entry = mEntries.get(aRow);
            if (aColumn == COL_NAME) {
                String name = (String) aObject;
                entry.newName = name;
                // a renamed entry no longer collides, so neither overwrite nor skip applies
                if (!entry.newName.equals(entry.oldName)) {
                    entry.overwrite = false;
                    entry.skip = false;
                }
            } else if (aColumn == COL_OVERWRITE) {
                boolean overwrite = (Boolean) aObject;
                entry.overwrite = overwrite;
                if (overwrite) {
                    entry.newName = entry.oldName;
                    entry.skip = false;
                }
            } else {
                boolean skip = (Boolean) aObject;
                entry.skip = skip;
                if (skip) {
                    entry.newName = entry.oldName;
                    entry.overwrite = false;
                }
            }
            // The whole row is refreshed because a single edit can change other cells in the same
            // row.
            fireTableRowsUpdated(aRow, aRow);
        }

        @Override
        public String getColumnName(int columnIndex) {
            // Uses the same fall-through as getValueAt: every index other than name, overwrite and
            // type is titled Skip.
            if(columnIndex == COL_NAME)
                return langBundle.getString("Name");
            else if (columnIndex == COL_OVERWRITE) {
                return langBundle.getString("Overwrite");
            }
            else if(columnIndex == COL_TYPE){
                return langBundle.getString("Type");
            }
            else{
                return langBundle.getString("Skip");
            }
            
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn) {
            return aColumn != COL_TYPE;
        }

        @Override
        public Class<?> getColumnClass(int aCol) {
            // Returning Boolean.class makes the table render and edit the overwrite and skip cells
            // as checkboxes.
            if (aCol == COL_OVERWRITE || aCol == COL_SKIP) {
                return Boolean.class;
            }
            return String.class;
        }
    }
}
