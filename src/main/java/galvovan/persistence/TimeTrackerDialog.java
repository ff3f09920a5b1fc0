/*
 * Non-modal dialog that saves named marks as repository timestamps of its own kind and lists them.
 * Saving and loading run in SwingWorkers. mark() disables the button while it saves and always
 * calls load() afterwards. load() reads every timestamp with SQL, keeps those of this kind and
 * hands them to the table model. The model shows them in query order with the time since the
 * previous row.
 */
package galvovan.persistence;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Admin tool that tracks time in the open repository: it stores named time marks as repository
 * timestamps of its own kind and lists them with the time passed since the mark before.
 */
public class TimeTrackerDialog extends UIDialog {

    /**
     * The kind of the timestamps this dialog stores and lists.
     */
    public static final String TIMESTAMP_KIND = "time-tracker";

    /**
     * Read once, when the class loads, in the language in effect at that moment.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Returns timestamps of every kind, in time order; load() keeps only this dialog's kind.
     */
    private static final String QUERY = "SELECT KIND, TITLE, AT_TIME FROM MT_TIMESTAMP ORDER BY AT_TIME";

    private final MTStore store;
    private final MarkModel marks = new MarkModel();
    private final JTextField titleField = new JTextField(25);
    private final JButton markButton = new JButton(langBundle.getString("TimeTrackerDialog.mark"));

    private TimeTrackerDialog(Frame parent) {
        super(parent, false);
        this.store = ExtensionFramework.getStore();
        setTitle(langBundle.getString("TimeTrackerDialog.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        initComponents();
        setSize(500, 350);
        setLocationRelativeTo(parent);
        // Fills the table in the background; the table starts empty until the query returns.
        load();
    }

    /**
     * Shows the time tracker of the open repository.
     */
    public static void showDialog() {
        new TimeTrackerDialog(Application.getMainFrame()).setVisible(true);
    }

    private void initComponents() {
        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        top.add(new JLabel(langBundle.getString("Title")), BorderLayout.WEST);
        top.add(titleField, BorderLayout.CENTER);
        top.add(markButton, BorderLayout.EAST);
        markButton.addActionListener(e -> mark());
        getRootPane().setDefaultButton(markButton);

        JTable table = new JTable(marks);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton(langBundle.getString("Close"));
        closeButton.addActionListener(e -> dispose());
        buttons.add(closeButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Stores a mark with the title typed, at the present time, and lists the marks again.
     */
    private void mark() {
        // Trimmed but not checked, so an empty title is stored as is.
        final String title = titleField.getText().trim();
        // Disabled until done(), so only one save runs at a time.
        markButton.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Each mark gets a new random ID and this dialog's kind, so marks never clash with
                // each other or with other timestamps.
                MTTimestamp timestamp = store.getCurrentRepository().createTimestamp(UUID.randomUUID().toString(), TIMESTAMP_KIND);
                timestamp.setTitle(title);
                timestamp.save();
                return null;
            }

            @Override
            protected void done() {
                markButton.setEnabled(true);
                try {
                    get();
                    // Cleared only after a successful save, so after a failure the typed title is
                    // still there for another try.
                    titleField.setText("");
                } catch (InterruptedException ex) {
                    Logger.getLogger(TimeTrackerDialog.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(TimeTrackerDialog.class.getName()).log(Level.SEVERE, null, ex);
                    ExceptionHandler.show(ex);
                }
                // Reloads whether or not the save worked, so the table matches the repository.
                load();
            }
        }.execute();
    }

    /**
     * Reads the marks of this tracker from the repository's timestamps.
     */
    private void load() {
        new SwingWorker<List<Mark>, Void>() {
            @Override
            protected List<Mark> doInBackground() throws Exception {
                List<Mark> result = new ArrayList<>();
                List<Object> rows = store.runUnsafeSQL(QUERY);
                if (rows.isEmpty() || !(rows.get(0) instanceof List)) {
                    // A String is the store's error message.
                    throw new IllegalStateException(rows.isEmpty() ? QUERY : String.valueOf(rows.get(0)));
                }
                // The first row holds the column names.
                for (int i = 1; i < rows.size(); i++) {
                    List<?> row = (List<?>) rows.get(i);
                    // Column positions follow QUERY: 0 KIND, 1 TITLE, 2 AT_TIME. Rows of other
                    // kinds or without a Date are skipped, and a null title becomes "".
                    if (TIMESTAMP_KIND.equals(row.get(0)) && row.get(2) instanceof Date) {
                        result.add(new Mark(row.get(1) == null ? "" : row.get(1).toString(), (Date) row.get(2)));
                    }
                }
                return result;
            }

            @Override
            protected void done() {
                try {
                    // On failure the marks already shown are kept.
                    marks.setMarks(get());
                } catch (InterruptedException ex) {
                    Logger.getLogger(TimeTrackerDialog.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(TimeTrackerDialog.class.getName()).log(Level.SEVERE, null, ex);
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * @return the time between two marks as hours, minutes and seconds, e.g. "1:05:09"
     */
    static String formatDuration(long millis) {
        // Negative times count as zero and milliseconds are dropped. For example, 3,909,000 ms
        // gives 3909 s, shown as "1:05:09". Hours do not wrap, so 90,000 s gives "25:00:00".
        long seconds = Math.max(0, millis) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static class Mark {

        private final String title;
        private final Date time;

        Mark(String title, Date time) {
            this.title = title;
            this.time = time;
        }
    }

    /**
     * The marks, oldest first: title, time, and the time since the mark before.
     */
    private static class MarkModel extends AbstractTableModel {

        private List<Mark> marks = new ArrayList<>();

        void setMarks(List<Mark> marks) {
            // Takes the given list as its own without copying and tells the table that every row
            // changed.
            this.marks = marks;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return marks.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return langBundle.getString("Title");
                case 1:
                    return langBundle.getString("TimeTrackerDialog.time");
                default:
                    return langBundle.getString("TimeTrackerDialog.elapsed");
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Mark mark = marks.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return mark.title;
                case 1:
                    return StringUtil.dateTime(mark.time);
                default:
                    // Measured from the row above, which relies on the query's AT_TIME order. The
                    // first row has no mark before it and shows nothing.
                    return rowIndex == 0 ? ""
                            : formatDuration(mark.time.getTime() - marks.get(rowIndex - 1).time.getTime());
            }
        }
    }
}
