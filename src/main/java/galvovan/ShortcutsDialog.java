/*
 * Shows every KeyboardShortcut constant in a sortable two-column table, with a readable name and
 * the key combination for each. Both columns are computed from the enum when the table asks for
 * them. A Close button disposes the dialog.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the program's keyboard shortcuts, each with the keys that trigger it.
 */
public class ShortcutsDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ShortcutsDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setTitle(langBundle.getString("ShortcutsDialog.title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The row sorter lets the user sort by either column from its header. The column class is
        // Object, so rows are ordered by their shown text.
        JTable table = new JTable(new ShortcutsTableModel());
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        setContentWithButtons(scrollPane, createDisposeButton(langBundle.getString("Close")));
        setSize(520, 560);
    }

    /**
     * The shortcut's name as a reader would write it: COPY_SPECIAL becomes "Copy special".
     */
    static String describe(KeyboardShortcut shortcut) {
        String text = shortcut.name().replace('_', ' ').toLowerCase(Locale.ENGLISH);
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The keys of a stroke, e.g. "Ctrl+Shift+C".
     */
    static String keys(KeyStroke stroke) {
        String modifiers = KeyEvent.getModifiersExText(stroke.getModifiers());
        String key = KeyEvent.getKeyText(stroke.getKeyCode());
        // A stroke with no modifiers gives empty modifier text, so only the key is shown, for
        // example "F1".
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /**
     * One row for each shortcut: what it does and its keys.
     */
    private static class ShortcutsTableModel extends AbstractTableModel {

        /**
         * Taken once per model, in declaration order; that is also the table's order until the
         * user sorts it.
         */
        private final KeyboardShortcut[] shortcuts = KeyboardShortcut.values();

        @Override
        public int getRowCount() {
            return shortcuts.length;
        }

        @Override
        public int getColumnCount() {
            // Column 0 holds the action name and column 1 its keys. getColumnName and getValueAt
            // both rely on this split.
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? langBundle.getString("ShortcutsDialog.action")
                    : langBundle.getString("ShortcutsDialog.keys");
        }

        @Override
        public Object getValueAt(int row, int column) {
            KeyboardShortcut shortcut = shortcuts[row];
            return column == 0 ? describe(shortcut) : keys(shortcut.getKeyStroke());
        }
    }
}
