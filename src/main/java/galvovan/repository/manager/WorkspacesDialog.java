/*
 * Lists the repository's workspaces and lets the user create a snapshot, rename or remove one, or
 * pick one to open. Each edit goes through change, which runs the repository call on a SwingWorker
 * and then rebuilds the list through list, reselecting the id the call returned. The Open action
 * stores the selection in chosen and disposes, and showDialog returns chosen once setVisible comes
 * back, so it stays null on Cancel. The workspace the repository is open in, currentID, can never
 * be removed from here.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;

/**
 * The workspaces of an open repository, its snapshots: the user makes a snapshot of the content
 * of the workspace the repository is open in (a locked workspace, so read-only), renames or
 * removes one, and chooses the workspace to open the repository in.
 */
class WorkspacesDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTRepository repository;
    private final long currentID;
    private final DefaultListModel<MTWorkspaceHeader> workspaces = new DefaultListModel<>();
    private final JList<MTWorkspaceHeader> list = new JList<>(workspaces);
    /**
     * Set only by the Open action and null until then, which showDialog's caller reads as a
     * cancel.
     */
    private MTWorkspaceHeader chosen;

    /**
     * @param currentID the id of the workspace the repository is open in, which stays
     */
    WorkspacesDialog(Frame owner, MTRepository repository, long currentID) {
        super(owner, true);
        this.repository = repository;
        this.currentID = currentID;
        setTitle(langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"));
        Action open = action("Open", () -> {
            chosen = list.getSelectedValue();
            dispose();
        });
        // Rename and Remove read the selected row without a null check; the selection listener
        // below keeps them disabled while nothing is selected.
        Action rename = action("galvovan.repository.viewer.menu.rename", this::rename);
        Action remove = action("Remove", this::remove);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A fixed width keeps the list, and so the packed dialog, from sizing itself by the
        // longest title.
        list.setFixedCellWidth(200);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Renders each header by its title instead of its toString.
                return super.getListCellRendererComponent(list, ((MTWorkspaceHeader) value).getTitle(), index,
                        isSelected, cellHasFocus);
            }
        });
        list.addListSelectionListener(e -> {
            MTWorkspaceHeader selected = list.getSelectedValue();
            open.setEnabled(selected != null);
            rename.setEnabled(selected != null);
            // The open workspace is excluded; e.g. with currentID 3, selecting the header with id
            // 3 leaves Remove disabled while Open and Rename stay enabled.
            remove.setEnabled(selected != null && selected.getID() != currentID);
        });
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(new JButton(action("WorkspacesDialog.createSnapshot", this::createSnapshot)));
        buttons.add(new JButton(rename));
        buttons.add(new JButton(remove));
        JPanel side = new JPanel(new BorderLayout());
        side.add(buttons, BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        content.add(new JLabel(langBundle.getString("RepositorySourceView.chooseWorkspace")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(side, BorderLayout.EAST);
        setContentWithButtons(content, new JButton(open), createDisposeButton(langBundle.getString("Cancel")));
        // Filling the list selects the open workspace, which fires the listener above and so sets
        // the actions' enabled state before the dialog is first shown.
        list(currentID);
        pack();
    }

    /**
     * Shows the dialog and waits for it to close.
     *
     * @return the workspace to open the repository in, or null if the user cancelled
     */
    MTWorkspaceHeader showDialog() {
        setLocationRelativeTo(getOwner());
        setVisible(true);
        // chosen is read after setVisible returns, so it holds whatever the Open action stored
        // before disposing.
        return chosen;
    }

    /**
     * Wraps a Runnable as a Swing action named by the language bundle's text for key; every caller
     * passes a bundle key, including plain ones like "Open" and "Remove".
     */
    private Action action(String key, Runnable run) {
        return new AbstractAction(langBundle.getString(key)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
    }

    private void createSnapshot() {
        String title = UIInputDialog.showInputDialog(this, langBundle.getString("WorkspacesDialog.name"), "", false);
        // A cancelled input (null) or a title of only blanks does nothing; otherwise the trimmed
        // title names the snapshot, and its new id is returned so it ends up selected.
        if (title != null && !title.trim().isEmpty()) {
            change(() -> repository.createSnapshot(title.trim()).getID());
        }
    }

    private void rename() {
        // Captured here on the event thread, so the background work uses this object and not
        // whatever is selected when it runs.
        MTWorkspaceHeader workspace = list.getSelectedValue();
        String title = UIInputDialog.showInputDialog(this, langBundle.getString("WorkspacesDialog.name"),
                workspace.getTitle(), false);
        if (title != null && !title.trim().isEmpty()) {
            change(() -> {
                repository.renameWorkspace(workspace, title.trim());
                // Returning the renamed workspace's id keeps it selected after the list is
                // rebuilt.
                return workspace.getID();
            });
        }
    }

    private void remove() {
        MTWorkspaceHeader workspace = list.getSelectedValue();
        if (JOptionPane.showConfirmDialog(this,
                String.format(langBundle.getString("WorkspacesDialog.confirmRemove"), workspace.getTitle()),
                langBundle.getString("Remove"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                == JOptionPane.YES_OPTION) {
            change(() -> {
                repository.removeSnapshot(workspace);
                // The removed workspace no longer exists, so the open workspace is selected
                // instead.
                return currentID;
            });
        }
    }

    /**
     * Runs a change of the workspaces in the background, the dialog busy meanwhile, then lists
     * them again with the workspace of the id the change answers selected.
     */
    private void change(Callable<Long> work) {
        // Busy is turned off again in done, which SwingWorker runs on the event thread whether the
        // work returned or threw.
        setBusy(true);
        new SwingWorker<Long, Void>() {
            @Override
            protected Long doInBackground() throws Exception {
                return work.call();
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    // get returns the id from doInBackground, or throws ExecutionException
                    // wrapping what the work threw.
                    list(get());
                } catch (InterruptedException | ExecutionException ex) {
                    // The unwrapped cause is the repository's own exception; the list is then
                    // rebuilt with the open workspace selected, since no id came back.
                    ExceptionHandler.show(ex.getCause() != null ? ex.getCause() : ex);
                    list(currentID);
                }
            }
        }.execute();
    }

    private void list(long selectedID) {
        // Clearing drops the selection, so the listener disables the actions until a matching row
        // is selected again.
        workspaces.clear();
        for (MTWorkspaceHeader workspace : repository.findWorkspaceHeaders()) {
            workspaces.addElement(workspace);
            if (workspace.getID() == selectedID) {
                // The row just added is the last one; e.g. with headers of ids 1, 5, 7 and
                // selectedID 5, the second header is added and index 1 is selected. If no id
                // matches, nothing is selected.
                list.setSelectedIndex(workspaces.size() - 1);
            }
        }
    }
}
