/*
 * Shows the revision log of a model or symbol in a four-column table that fills in while the
 * dialog is already open. The constructor builds the table over an empty LogModel. load then
 * starts a SwingWorker that fetches the log off the event dispatch thread through findLog, copies
 * it and sorts it newest first. In done, back on the event dispatch thread, the worker hands the
 * list to LogModel.setEntries. Until then, or when fetching fails, the table has no rows; a
 * failure is logged and shown to the user.
 */
package galvovan.revision.gui;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The revision log of a model or symbol, newest first: when, by whom, what happened (a new
 * revision, a lock, changes) and the message written for it.
 */
public class RevisionLogDialog extends UIDialog {

    /**
     * Looked up once for the class from the current language; every title, column name and event
     * text in this file comes from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTDataObject object;
    private final LogModel logModel = new LogModel();

    /**
     * @param parent the window to show the dialog over
     * @param modal  whether the dialog is modal
     * @param object the model or symbol whose log is shown
     */
    public RevisionLogDialog(Frame parent, boolean modal, MTDataObject object) {
        super(parent, modal);
        this.object = object;
        setTitle(langBundle.getString("Revision_log") + ": " + object.getTitle());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The table and its LogModel exist before load runs, so the rows the worker delivers
        // always have a model to land in.
        initComponents();
        setSize(650, 400);
        // load only starts the worker and returns at once, so the constructor never waits for the
        // log.
        load();
    }

    private void initComponents() {
        JTable table = new JTable(logModel);
        // Preferred widths of 130, 120, 100 and 280 pixels, 630 in all, give the message column
        // the most room.
        table.getColumnModel().getColumn(0).setPreferredWidth(130);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(280);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));

        setContentWithButtons(scrollPane, createDisposeButton(langBundle.getString("Close")));
    }

    private void load() {
        new SwingWorker<List<MTRevisionLogEntry>, Void>() {
            @Override
            protected List<MTRevisionLogEntry> doInBackground() throws Exception {
                // findLog's list is copied into a new ArrayList so the sort below reorders only
                // the copy, never the list the model or symbol holds.
                List<MTRevisionLogEntry> entries = new ArrayList<>(findLog(object));
                // Newest first.
                Collections.sort(entries, (o1, o2) -> -o1.getTimestamp().compareTo(o2.getTimestamp()));
                return entries;
            }

            @Override
            protected void done() {
                try {
                    // get() returns the sorted list at once here, because done runs only after
                    // doInBackground has finished; setEntries then refreshes the table on the
                    // event dispatch thread.
                    logModel.setEntries(get());
                } catch (InterruptedException ex) {
                    // An interrupted wait is only logged, and the table stays empty.
                    Logger.getLogger(RevisionLogDialog.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(RevisionLogDialog.class.getName()).log(Level.SEVERE, null, ex);
                    // An exception thrown by findLog or by the sort arrives wrapped in this
                    // ExecutionException; it is logged and also shown to the user, and the table
                    // stays empty.
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * Runs off the event dispatch thread: a model or symbol that is not loaded yet is loaded.
     */
    private static List<MTRevisionLogEntry> findLog(MTDataObject object) {
        // Complete models and symbols hand over their log directly, while headers and symbols are
        // loaded first by the calls below.
        if (object instanceof MTCompleteModel) {
            return ((MTCompleteModel) object).getRevisionLog();
        } else if (object instanceof MTModelHeader) {
            return ((MTModelHeader) object).load().getRevisionLog();
        } else if (object instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol) object).getRevisionLog();
        } else if (object instanceof MTSymbol) {
            return ((MTSymbol) object).load().getRevisionLog();
        } else if (object instanceof MTSymbolHeader) {
            // A symbol header is expanded and then loaded before its log can be read.
            return ((MTSymbolHeader) object).expand().load().getRevisionLog();
        }
        // Any other kind of object gets an empty log, so the dialog then shows no rows instead of
        // failing.
        return new ArrayList<>();
    }

    /**
     * One log entry a row: time, user, event and message.
     */
    private static class LogModel extends AbstractTableModel {

        /**
         * Starts empty so the table can be drawn before the worker delivers; setEntries later
         * swaps in the worker's list as a whole.
         */
        private List<MTRevisionLogEntry> entries = new ArrayList<>();

        void setEntries(List<MTRevisionLogEntry> entries) {
            this.entries = entries;
            // Tells the JTable to read the row count and every cell again, since the whole list
            // changed.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return langBundle.getString("RevisionLogDialog.time");
                case 1:
                    return langBundle.getString("RevisionLogDialog.user");
                case 2:
                    return langBundle.getString("RevisionLogDialog.event");
                // Column 3 and any other index fall through to the message.
                default:
                    return langBundle.getString("RevisionLogDialog.message");
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            MTRevisionLogEntry entry = entries.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return StringUtil.dateTime(entry.getTimestamp());
                case 1:
                    // An entry without a user shows an empty cell.
                    return entry.getUser() == null ? "" : entry.getUser().getFullName();
                case 2:
                    // isNewRevision is tested before the event type, so a new-revision entry reads
                    // as such whatever its type; every entry that is neither that nor
                    // CHANGES_IN_REVISION is shown as locked.
                    if (entry.isNewRevision()) {
                        return langBundle.getString("RevisionLogDialog.newRevision");
                    } else if (entry.getEventType() == MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION) {
                        return langBundle.getString("RevisionLogDialog.changed");
                    }
                    return langBundle.getString("RevisionLogDialog.locked");
                default:
                    // The message of the entry that caused this one comes first.
                    String message = entry.getTrigger() == null ? entry.getMessage() : entry.getTrigger().getMessage();
                    // When a trigger exists its message is used even if it is null, in which case
                    // the cell is empty; there is no fallback to the entry's own message.
                    return message == null ? "" : message;
            }
        }
    }
}
