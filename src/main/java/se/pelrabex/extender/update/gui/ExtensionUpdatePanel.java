/*
 * Settings page for keeping extensions up to date. It loads the plug-in preferences from the
 * application profile into its controls, enables only those the profile marks editable, and writes
 * them back in save once vetoSave has returned false. Each button builds a new ExtensionManager
 * for the server text currently in the field and runs the network or bundle work in a SwingWorker.
 * The busy flag disables the buttons meanwhile; each done() clears it and reloads the installed
 * table. The table model holds parallel lists of bundles and their descriptions, matched by row.
 */
package se.pelrabex.extender.update.gui;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extender.update.ExtensionManagerException;

/**
 * The extension page of the settings: how extensions are kept up to date and from which update
 * server, the installed extensions, and checking for updates, installing new extensions and
 * uninstalling them. Settings the application profile locks are shown but cannot be changed.
 */
public class ExtensionUpdatePanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
    private JCheckBox cbAutoCheck;
    private JCheckBox cbAutoInstallUpdates;
    private JCheckBox cbAutoInstallExtensions;
    private JTextField tfServer;
    private JTable tblInstalled;
    private InstalledModel installedModel;
    private JButton btnCheck;
    private JButton btnInstall;
    private JButton btnUninstall;
    /**
     * True while a worker started from this page runs. It is only read and set on the event
     * thread, by setBusy and the button handlers.
     */
    private boolean busy;

    public ExtensionUpdatePanel() {
        // The controls must exist before loadSettings and reloadInstalled fill them.
        initComponents();
        loadSettings();
        reloadInstalled();
    }

    /**
     * Keeps the settings from being saved while an extension is being installed or while the
     * update server field does not hold a URL; the user is told why.
     * @return true if the settings must not be saved
     */
    public boolean vetoSave() {
        // Saving while a worker runs is refused, since that work uses the server text currently in
        // the field.
        if (busy) {
            JOptionPane.showMessageDialog(this, langBundle.getString("ExtensionUpdatePanel.busy"),
                    langBundle.getString("Extensions"), JOptionPane.WARNING_MESSAGE);
            return true;
        }
        // A disabled field is locked by the profile and save skips it, so it is not checked. A
        // blank entry or one without a protocol throws MalformedURLException and blocks saving.
        if (tfServer.isEnabled()) {
            try {
                new URL(tfServer.getText().trim());
            } catch (MalformedURLException ex) {
                JOptionPane.showMessageDialog(this,
                        String.format(langBundle.getString("ExtensionUpdatePanel.invalidServer"), tfServer.getText().trim()),
                        langBundle.getString("Extensions"), JOptionPane.ERROR_MESSAGE);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the settings the application profile lets the user change.
     */
    public void save() {
        // Each setting is written only when the profile lets the user edit it, so locked values
        // are never overwritten from the page.
        if (profile.getEditability(ApplicationPreference.PluginAutoCheckUpdates)) {
            profile.setPluginAutoCheckUpdates(cbAutoCheck.isSelected());
        }
        if (profile.getEditability(ApplicationPreference.PluginAutoInstallUpdates)) {
            profile.setPluginAutoInstallUpdates(cbAutoInstallUpdates.isSelected());
        }
        if (profile.getEditability(ApplicationPreference.PluginAutoInstallExtensions)) {
            profile.setPluginAutoInstallExtensions(cbAutoInstallExtensions.isSelected());
        }
        if (profile.getEditability(ApplicationPreference.PluginUpdateServer)) {
            // The server is stored trimmed, the same form createManager uses.
            profile.setPluginUpdateServer(tfServer.getText().trim());
        }
    }

    private void loadSettings() {
        cbAutoCheck.setSelected(profile.isPluginAutoCheckUpdates());
        // Locked settings still show their profile value but cannot be changed.
        cbAutoCheck.setEnabled(profile.getEditability(ApplicationPreference.PluginAutoCheckUpdates));
        cbAutoInstallUpdates.setSelected(profile.isPluginAutoInstallUpdates());
        cbAutoInstallUpdates.setEnabled(profile.getEditability(ApplicationPreference.PluginAutoInstallUpdates));
        cbAutoInstallExtensions.setSelected(profile.isPluginAutoInstallExtensions());
        cbAutoInstallExtensions.setEnabled(profile.getEditability(ApplicationPreference.PluginAutoInstallExtensions));
        tfServer.setText(profile.getPluginUpdateServer());
        tfServer.setEnabled(profile.getEditability(ApplicationPreference.PluginUpdateServer));
    }

    /**
     * The manager for the server in the field, so that a server can be tried before it is saved.
     */
    private ExtensionManager createManager() {
        // A blank field gives a manager whose server read fails with the translated no-server
        // message, which showError passes on to the user.
        return new ExtensionManager(tfServer.getText().trim());
    }

    private void reloadInstalled() {
        List<Bundle> bundles = new ArrayList<Bundle>();
        List<Extension> extensions = new ArrayList<Extension>();
        // Without a running framework there are no bundles to ask, so the table is emptied.
        if (ExtensionFramework.isStarted()) {
            ExtensionManager manager = createManager();
            for (Bundle bundle : ExtensionFramework.getInstalledPlugins()) {
                Extension extension = manager.createExtensionFromBundle(bundle);
                // Extensions whose header hides them get no row. Bundles and descriptions are
                // added together, so index i in both lists is the same bundle.
                if (extension.isVisible()) {
                    bundles.add(bundle);
                    extensions.add(extension);
                }
            }
        }
        // Replacing the data also clears the table selection; updateButtons then disables
        // uninstall until a row is chosen again.
        installedModel.set(bundles, extensions);
        updateButtons();
    }

    private void updateButtons() {
        boolean started = ExtensionFramework.isStarted();
        btnCheck.setEnabled(!busy && started);
        btnInstall.setEnabled(!busy && started);
        // Uninstall works on the selected row, so it also needs a selection.
        btnUninstall.setEnabled(!busy && started && tblInstalled.getSelectedRow() >= 0);
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        updateButtons();
    }

    private void showError(Throwable ex) {
        // Failures from SwingWorker.get arrive wrapped in ExecutionException; the cause decides
        // what the user sees.
        Throwable cause = ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
        // Only a localized manager message is shown as it is; anything else gets the generic
        // failure text, and the details go to the log.
        String message = cause instanceof ExtensionManagerException && ((ExtensionManagerException) cause).isLocalized()
                ? cause.getMessage()
                : langBundle.getString("ExtensionUpdatePanel.failed");
        JOptionPane.showMessageDialog(this, message, langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    private void checkForUpdates() {
        final ExtensionManager manager = createManager();
        setBusy(true);
        new SwingWorker<Map<Extension, Extension.Version>, Void>() {
            @Override
            protected Map<Extension, Extension.Version> doInBackground() throws Exception {
                // Reading the server here lets an unreachable server be reported as such.
                manager.getAvailableExtensions();
                // The result maps each extension that has an update to the version found, as
                // AutoExtensionUpdater.check returns it.
                return new AutoExtensionUpdater(manager).check();
            }

            @Override
            protected void done() {
                // busy is cleared first, so the buttons work again whatever the outcome.
                setBusy(false);
                try {
                    Map<Extension, Extension.Version> updates = get();
                    // A null or empty result is reported as up to date.
                    if (updates == null || updates.isEmpty()) {
                        JOptionPane.showMessageDialog(ExtensionUpdatePanel.this, langBundle.getString("ExtensionUpdatePanel.upToDate"),
                                langBundle.getString("Extensions"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        // The dialog has no owner and is placed over this panel. The table is
                        // reloaded once setVisible returns.
                        FoundUpdatesDialog dialog = new FoundUpdatesDialog(null, updates);
                        dialog.setLocationRelativeTo(ExtensionUpdatePanel.this);
                        dialog.setVisible(true);
                        reloadInstalled();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.WARNING, null, ex);
                    showError(ex);
                }
            }
        }.execute();
    }

    private void installNew() {
        final ExtensionManager manager = createManager();
        setBusy(true);
        new SwingWorker<List<Extension>, Void>() {
            @Override
            protected List<Extension> doInBackground() throws Exception {
                return manager.findInstallable();
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    List<Extension> installable = new ArrayList<Extension>();
                    // Hidden extensions are filtered out here, on the event thread, after the
                    // background search.
                    for (Extension extension : get()) {
                        if (extension.isVisible()) {
                            installable.add(extension);
                        }
                    }
                    if (installable.isEmpty()) {
                        JOptionPane.showMessageDialog(ExtensionUpdatePanel.this, langBundle.getString("ExtensionUpdatePanel.nothingToInstall"),
                                langBundle.getString("Extensions"), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    JList<Extension> list = new JList<Extension>(installable.toArray(new Extension[installable.size()]));
                    list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
                        @Override
                        public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                            Extension ext = (Extension) value;
                            // Each entry shows name, newest fitting version and description, for
                            // example "Foo 1.2 - Adds bar"; an empty description adds nothing.
                            String text = ext.getName() + " " + ext.getVersion().getVersionNumber()
                                    + (ext.getDescription().isEmpty() ? "" : " - " + ext.getDescription());
                            return super.getListCellRendererComponent(l, text, index, isSelected, cellHasFocus);
                        }
                    });
                    int answer = JOptionPane.showConfirmDialog(ExtensionUpdatePanel.this, new JScrollPane(list),
                            langBundle.getString("ExtensionUpdatePanel.chooseToInstall"), JOptionPane.OK_CANCEL_OPTION);
                    // Cancelling, closing the dialog or choosing nothing installs nothing. The
                    // same manager is reused, so its cached server list is not read again.
                    if (answer == JOptionPane.OK_OPTION && !list.getSelectedValuesList().isEmpty()) {
                        install(manager, list.getSelectedValuesList());
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.WARNING, null, ex);
                    showError(ex);
                }
            }
        }.execute();
    }

    private void install(final ExtensionManager manager, final List<Extension> extensions) {
        setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Extensions are installed one after another. The first failure ends the loop, and
                // the extensions installed before it stay installed.
                for (Extension extension : extensions) {
                    manager.install(extension, new LoggingCallback());
                }
                return null;
            }

            @Override
            protected void done() {
                setBusy(false);
                // The table is reloaded before the outcome is checked, so it also shows what was
                // installed before a failure.
                reloadInstalled();
                // get rethrows a failure from doInBackground as an ExecutionException.
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.WARNING, null, ex);
                    showError(ex);
                }
            }
        }.execute();
    }

    private void uninstallSelected() {
        int row = tblInstalled.getSelectedRow();
        if (row < 0) {
            return;
        }
        // Table rows map directly to model indexes, since the table has no sorter or filter.
        final Bundle bundle = installedModel.bundles.get(row);
        Extension extension = installedModel.extensions.get(row);
        int answer = JOptionPane.showConfirmDialog(this,
                String.format(langBundle.getString("ExtensionUpdatePanel.confirmUninstall"), extension.getName()),
                langBundle.getString("Extensions"), JOptionPane.YES_NO_OPTION);
        // Anything other than Yes, including closing the dialog, leaves the bundle installed.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        final ExtensionManager manager = createManager();
        setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                manager.uninstall(bundle, new LoggingCallback());
                return null;
            }

            @Override
            protected void done() {
                setBusy(false);
                reloadInstalled();
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.WARNING, null, ex);
                    showError(ex);
                }
            }
        }.execute();
    }

    private void initComponents() {
        setLayout(new BorderLayout(0, 8));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel settings = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        // With gridx 0, a width of two columns and the default relative gridy, the three check
        // boxes stack in rows spanning both columns.
        c.gridwidth = 2;
        c.insets = new Insets(0, 0, 4, 0);
        cbAutoCheck = new JCheckBox(langBundle.getString("ExtensionUpdatePanel.autoCheck"));
        settings.add(cbAutoCheck, c);
        cbAutoInstallUpdates = new JCheckBox(langBundle.getString("ExtensionUpdatePanel.autoInstallUpdates"));
        settings.add(cbAutoInstallUpdates, c);
        cbAutoInstallExtensions = new JCheckBox(langBundle.getString("ExtensionUpdatePanel.autoInstallExtensions"));
        settings.add(cbAutoInstallExtensions, c);
        c.gridwidth = 1;
        // Row 3 comes right after the three check box rows and holds the server label and field.
        c.gridy = 3;
        settings.add(new JLabel(langBundle.getString("ExtensionUpdatePanel.updateServer")), c);
        c.gridx = 1;
        // Only the field takes spare width and stretches across it.
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 6, 4, 0);
        tfServer = new JTextField(30);
        settings.add(tfServer, c);
        add(settings, BorderLayout.NORTH);

        installedModel = new InstalledModel();
        tblInstalled = new JTable(installedModel);
        // Single selection, because uninstall acts on one row.
        tblInstalled.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblInstalled.setFillsViewportHeight(true);
        // Every selection change re-evaluates whether uninstall is enabled.
        tblInstalled.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });
        JPanel installed = new JPanel(new BorderLayout(0, 4));
        installed.add(new JLabel(langBundle.getString("ExtensionUpdatePanel.installed")), BorderLayout.NORTH);
        installed.add(new JScrollPane(tblInstalled), BorderLayout.CENTER);
        add(installed, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridBagLayout());
        GridBagConstraints b = new GridBagConstraints();
        b.gridx = 0;
        b.fill = GridBagConstraints.HORIZONTAL;
        b.anchor = GridBagConstraints.NORTH;
        b.insets = new Insets(0, 6, 4, 0);
        btnCheck = new JButton(langBundle.getString("ExtensionUpdatePanel.check"));
        btnInstall = new JButton(langBundle.getString("ExtensionUpdatePanel.install"));
        btnUninstall = new JButton(langBundle.getString("ExtensionUpdatePanel.uninstall"));
        buttons.add(btnCheck, b);
        buttons.add(btnInstall, b);
        // The last button takes the spare height, so with the NORTH anchor all three buttons stay
        // at the top.
        b.weighty = 1;
        buttons.add(btnUninstall, b);
        add(buttons, BorderLayout.EAST);

        btnCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkForUpdates();
            }
        });
        btnInstall.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                installNew();
            }
        });
        btnUninstall.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                uninstallSelected();
            }
        });
    }

    /**
     * The installed extensions: name, version and whether the bundle runs.
     */
    private class InstalledModel extends AbstractTableModel {

        /**
         * Parallel lists in which index i of both describes the same bundle. set replaces them as
         * a whole and never changes them in place.
         */
        private List<Bundle> bundles = new ArrayList<Bundle>();
        private List<Extension> extensions = new ArrayList<Extension>();

        void set(List<Bundle> bundles, List<Extension> extensions) {
            this.bundles = bundles;
            this.extensions = extensions;
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return extensions.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return langBundle.getString("Name");
                case 1:
                    return langBundle.getString("ExtensionUpdatePanel.version");
                default:
                    return langBundle.getString("ExtensionUpdatePanel.state");
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    return extensions.get(row).getName();
                case 1:
                    // An installed extension has a single version, the bundle's own.
                    return extensions.get(row).getVersion().getVersionNumber();
                default:
                    // The state is read each time the cell is painted, so it follows the bundle's
                    // current state.
                    return bundles.get(row).getState() == Bundle.ACTIVE
                            ? langBundle.getString("ExtensionUpdatePanel.active")
                            : langBundle.getString("ExtensionUpdatePanel.inactive");
            }
        }
    }

    /**
     * Progress of work started from this page goes to the log; the page shows the outcome.
     */
    private static class LoggingCallback implements InstallCallback {

        /**
         * Download progress is ignored; the page only reports the outcome.
         */
        @Override
        public void extensionDownloading(Extension ex, long bytesRead, long totalBytes) {
        }

        @Override
        public void extensionDownloaded(Extension ex, File bundleJarFile) {
            Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.INFO, "Downloaded {0}", bundleJarFile);
        }

        @Override
        public void extensionBackuped(Extension ex, File backupPath) {
            Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.INFO, "Backed up to {0}", backupPath);
        }

        @Override
        public void extensionUpdated(Extension ex, File bundleJarFile) {
            Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.INFO, "Updated {0}", ex.getName());
        }

        @Override
        public void extensionInstalled(Extension ex, File bundleJarFile) {
            Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.INFO, "Installed {0}", ex.getName());
        }

        @Override
        public void extensionUninstalled(Extension ex) {
            Logger.getLogger(ExtensionUpdatePanel.class.getName()).log(Level.INFO, "Uninstalled {0}", ex.getName());
        }
    }
}
