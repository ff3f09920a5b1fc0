/*
 * Lists each extension that has an update in a modal dialog and installs the ones the user leaves
 * ticked. The constructor splits the map into three lists kept in step by index. The inner table
 * model reads those lists as rows and writes the tick column back into them. Pressing update
 * collects the ticked extensions, locks the dialog and hands them to AutoExtensionUpdater on a
 * SwingWorker thread. When that work ends, the result is stored and the dialog closes, after which
 * getUpdated can be read.
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;

/**
 * Shows the updates found for the installed extensions and lets the user choose which to
 * install. The dialog is modal; once it is closed {@link #getUpdated()} tells which bundles were
 * updated.
 */
public class FoundUpdatesDialog extends JDialog {

    /**
     * Loaded once for the class; every label and column heading below is looked up in it by key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * extensions, versions and chosen are parallel lists: index i in each is table row i, so they
     * must keep the same size and order.
     */
    private final List<Extension> extensions;
    private final List<Extension.Version> versions;
    private final List<Boolean> chosen;
    /**
     * Starts as an empty list, so cancelling, ticking nothing or a failed update all leave
     * getUpdated returning an empty list rather than null.
     */
    private List<Bundle> updated = Collections.emptyList();
    /**
     * Its enabled state doubles as the flag that allows ticking in the table; see isCellEditable.
     */
    private JButton btnUpdate;
    private JButton btnCancel;
    private JProgressBar progress;

    /**
     * @param owner the owner frame, or null
     * @param updates each installed extension that has an update, with the version found
     */
    public FoundUpdatesDialog(Frame owner, Map<Extension, Extension.Version> updates) {
        super(owner, langBundle.getString("FoundUpdatesDialog.title"), true);
        // Row order is the map's iteration order, and every extension starts ticked, so pressing
        // update at once installs all of them.
        extensions = new ArrayList<Extension>(updates.keySet());
        versions = new ArrayList<Extension.Version>();
        chosen = new ArrayList<Boolean>();
        for (Extension extension : extensions) {
            // A null version is kept; the model shows blank cells for it.
            versions.add(updates.get(extension));
            chosen.add(Boolean.TRUE);
        }
        initComponents();
    }

    /**
     * @return the bundles updated; empty if the dialog was cancelled
     */
    public List<Bundle> getUpdated() {
        return updated;
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel(langBundle.getString("FoundUpdatesDialog.message")), BorderLayout.NORTH);

        JTable table = new JTable(new UpdatesModel());
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.setFillsViewportHeight(true);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new java.awt.Dimension(520, 180));
        content.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout());
        progress = new JProgressBar();
        // Hidden until an update runs; indeterminate because no progress figures reach this
        // dialog.
        progress.setIndeterminate(true);
        progress.setVisible(false);
        south.add(progress, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnUpdate = new JButton(langBundle.getString("FoundUpdatesDialog.update"));
        btnCancel = new JButton(langBundle.getString("Cancel"));
        buttons.add(btnUpdate);
        buttons.add(btnCancel);
        south.add(buttons, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        btnUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateChosen();
            }
        });
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        getRootPane().setDefaultButton(btnUpdate);
        pack();
    }

    private void updateChosen() {
        final List<Extension> toUpdate = new ArrayList<Extension>();
        for (int i = 0; i < extensions.size(); i++) {
            if (chosen.get(i)) {
                toUpdate.add(extensions.get(i));
            }
        }
        // Nothing ticked counts as a cancel: the dialog closes and updated stays empty.
        if (toUpdate.isEmpty()) {
            dispose();
            return;
        }
        // Disabling the update button also locks the tick column through isCellEditable. Blocking
        // the window's close button means only done() can close the dialog, once the background
        // work has ended.
        btnUpdate.setEnabled(false);
        btnCancel.setEnabled(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progress.setVisible(true);
        new SwingWorker<List<Bundle>, Void>() {
            @Override
            protected List<Bundle> doInBackground() throws Exception {
                // Runs off the event thread, so the dialog keeps repainting while the update
                // works.
                return new AutoExtensionUpdater().update(toUpdate);
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event thread, so updated is set before dispose lets the
                    // modal caller continue. A failure inside update comes back from get() as an
                    // ExecutionException; it is logged and updated keeps its empty value.
                    updated = get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(FoundUpdatesDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
                dispose();
            }
        }.execute();
    }

    /**
     * One row for each extension: whether to update it, its name, the installed version, the
     * version found and what the update brings.
     */
    private class UpdatesModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return extensions.size();
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 1:
                    return langBundle.getString("Name");
                case 2:
                    return langBundle.getString("FoundUpdatesDialog.installed");
                case 3:
                    return langBundle.getString("FoundUpdatesDialog.available");
                case 4:
                    return langBundle.getString("FoundUpdatesDialog.info");
                default:
                    return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean for column 0 makes JTable draw and edit that column as a checkbox.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the tick column is editable, and only while no update is running.
            return column == 0 && btnUpdate.isEnabled();
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return chosen.get(row);
                case 1:
                    return extensions.get(row).getName();
                case 2:
                    return extensions.get(row).getVersion().getVersionNumber();
                case 3:
                    return versions.get(row) == null ? "" : versions.get(row).getVersionNumber();
                // Column 4: the found version's update info, trimmed, or blank when there is none.
                default:
                    String info = versions.get(row) == null ? null : versions.get(row).getUpdateInfo();
                    return info == null ? "" : info.trim();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // Writes the checkbox value straight into chosen, which updateChosen reads when
                // the button is pressed.
                chosen.set(row, (Boolean) value);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
