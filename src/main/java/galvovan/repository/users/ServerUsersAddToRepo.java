/*
 * Shows a dialog listing the repositories the current user may manage, each with a tick box, and
 * adds the given users to every ticked one when OK is pressed. The list arrives as a Future. A
 * background worker waits on it, then fills two parallel lists, repositories and checked, on the
 * event thread and enables OK. The table model reads both lists by row index, so they must keep
 * the same length and order.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lets the user tick the repositories that selected server users are to become users of, and adds
 * them there. The repositories arrive from the server while the dialog is open.
 */
public class ServerUsersAddToRepo extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersModel model;
    private final List<MTUser> users;
    /**
     * Filled only in the worker's done; until then the table has no rows.
     */
    private final List<MTRepository> repositories = new ArrayList<>();
    /**
     * The tick state of each row, at the same index as in repositories. Every row starts unticked.
     */
    private final List<Boolean> checked = new ArrayList<>();
    private final RepositoriesTableModel tableModel = new RepositoriesTableModel();
    private final JLabel status = new JLabel();
    private final JButton okButton;

    public ServerUsersAddToRepo(Dialog parent, boolean modal, ServerUsersModel model, List<MTUser> users,
            final Future<List<MTRepository>> repositories) {
        super(parent, modal);
        this.model = model;
        this.users = users;
        setTitle(langBundle.getString("ServerUsersEditor.addToRepository"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTable table = new JTable(tableModel);
        // Column 0 holds the tick box and is kept narrow; column 1 shows the title.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.setTableHeader(null);
        JScrollPane scrollPane = new JScrollPane(table);

        okButton = new JButton(new AbstractAction(langBundle.getString("OK")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addUsers();
            }
        });
        // Stays disabled until the repositories have arrived. If reading them failed it stays
        // disabled for good, leaving only Cancel.
        okButton.setEnabled(false);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
        // The pattern receives the number of users to add.
        content.add(new JLabel(String.format(langBundle.getString("ServerUsersAddToRepo.chooseRepositories"), users.size())),
                BorderLayout.NORTH);
        content.add(scrollPane, BorderLayout.CENTER);
        content.add(status, BorderLayout.SOUTH);
        status.setText(langBundle.getString("ServerUsersAddToRepo.loading"));

        setContentWithButtons(content, okButton, createDisposeButton(langBundle.getString("Cancel")));
        setSize(400, 380);

        new SwingWorker<List<MTRepository>, Void>() {
            @Override
            protected List<MTRepository> doInBackground() throws Exception {
                // Here repositories is the constructor's Future parameter, which shadows the
                // field. get blocks this background thread, not the event thread, until the list
                // is read.
                return repositories.get();
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread, so the lists the table reads are only changed
                    // there. get rethrows a failed read wrapped in an ExecutionException, which is
                    // caught below.
                    for (MTRepository repository : get()) {
                        // The qualified name reaches the list field, hidden here by the parameter
                        // of the same name.
                        ServerUsersAddToRepo.this.repositories.add(repository);
                        checked.add(Boolean.FALSE);
                    }
                    tableModel.fireTableDataChanged();
                    status.setText("");
                    okButton.setEnabled(true);
                } catch (Exception ex) {
                    status.setText("");
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * Adds the users to each ticked repository in row order, then closes. A RuntimeException from
     * the model stops the loop and is shown while the dialog stays open; additions already made to
     * earlier repositories remain.
     */
    private void addUsers() {
        try {
            for (int i = 0; i < repositories.size(); i++) {
                if (checked.get(i)) {
                    model.addUsers(repositories.get(i), users);
                }
            }
            dispose();
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        }
    }

    /**
     * The repositories with a tick box each.
     */
    private class RepositoriesTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return repositories.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return column == 0 ? checked.get(row) : repositories.get(row).getTitle();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // The Boolean column class makes JTable edit column 0 with a tick box, so the
                // value always arrives as a Boolean.
                checked.set(row, (Boolean) value);
            }
        }
    }
}
