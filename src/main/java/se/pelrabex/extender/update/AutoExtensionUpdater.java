/*
 * Drives extension updates and installs through an `ExtensionManager` that talks to the update
 * server. `check` only asks what is newer. `update` and `install` work through extensions one at a
 * time on the calling thread; each gets a progress window that also serves as the manager's
 * install callback. The list of open windows is shared between the calling thread and the Swing
 * event thread and is guarded by its own monitor. `hideAll` closes whatever is still shown, from
 * any thread.
 */
package se.pelrabex.extender.update;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * Checks the update server for newer versions of the installed extensions, updates them and
 * installs the extensions not yet installed, showing a small progress window for each extension
 * it works on.
 */
public class AutoExtensionUpdater {

    /**
     * Loaded once with the class, so a later change of language is not reflected in window texts.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ExtensionManager manager;
    /**
     * The windows not yet closed. Every access is synchronized on this list, because it is used
     * from the working thread, the event thread and `hideAll`'s caller.
     */
    private final List<ProgressWindow> windows = new ArrayList<ProgressWindow>();

    /**
     * Works against the update server of the application profile.
     */
    public AutoExtensionUpdater() {
        this(new ExtensionManager(ApplicationProfileDudemeister.instance().getPluginUpdateServer()));
    }

    /**
     * @param manager the manager that talks to the update server
     */
    public AutoExtensionUpdater(ExtensionManager manager) {
        this.manager = manager;
    }

    /**
     * @return each installed extension that has a newer version on the update server, with that
     *         version; empty if all are up to date; null if the update server cannot be read
     */
    public Map<Extension, Extension.Version> check() {
        // Keeps the order in which the manager listed the installed extensions.
        Map<Extension, Extension.Version> result = new LinkedHashMap<Extension, Extension.Version>();
        try {
            for (Extension installed : manager.getInstalledExtensions()) {
                // A null result means the extension is up to date, so it is left out of the map.
                Extension update = manager.findUpdate(installed);
                if (update != null) {
                    result.put(installed, update.getVersion());
                }
            }
        } catch (ExtensionManagerException ex) {
            // One failure abandons the whole check. The null return tells callers that the server
            // could not be read, as opposed to an empty map meaning everything is current.
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Could not check for extension updates", ex);
            return null;
        }
        return result;
    }

    /**
     * Updates the given installed extensions to their newest fitting versions, one at a time; an
     * extension that fails is logged and skipped.
     * @param extensions installed extensions
     * @return the bundles that were updated
     */
    public List<Bundle> update(List<Extension> extensions) {
        List<Bundle> updated = new ArrayList<Bundle>();
        for (Extension installed : extensions) {
            Bundle bundle = manager.findBundle(installed);
            // An extension with no installed bundle is skipped without a window or a log entry.
            if (bundle == null) {
                continue;
            }
            ProgressWindow progress = showProgress(String.format(langBundle.getString("AutoExtensionUpdater.updating"), installed.getName()));
            try {
                // The server is asked again here, so the version installed may be newer than the
                // one `check` reported. If no update is found now, the bundle is not counted.
                Extension update = manager.findUpdate(installed);
                if (update != null) {
                    manager.update(bundle, update, progress);
                    updated.add(bundle);
                }
            } catch (ExtensionManagerException ex) {
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.WARNING, "Could not update " + installed.getName(), ex);
            } finally {
                // The window is closed even on failure. An unchecked exception still ends the
                // loop, but only after the window is closed.
                progress.close();
            }
        }
        return updated;
    }

    /**
     * Installs every extension the update server offers that is not installed and has a version
     * that fits this framework; an extension that fails is logged and skipped.
     */
    public void install() {
        List<Extension> installable;
        try {
            installable = manager.findInstallable();
        } catch (ExtensionManagerException ex) {
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Could not read the extensions on the update server", ex);
            // Without the server's list nothing can be installed, so the whole run stops here.
            return;
        }
        for (Extension extension : installable) {
            ProgressWindow progress = showProgress(String.format(langBundle.getString("AutoExtensionUpdater.installing"), extension.getName()));
            try {
                manager.install(extension, progress);
            } catch (ExtensionManagerException ex) {
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.WARNING, "Could not install " + extension.getName(), ex);
            } finally {
                progress.close();
            }
        }
    }

    /**
     * Closes the progress windows that are still shown.
     */
    public void hideAll() {
        // The list is copied under the lock and the windows are closed outside it. `close` removes
        // each window from the list, so closing while iterating the list itself would fail.
        List<ProgressWindow> open;
        synchronized (windows) {
            open = new ArrayList<ProgressWindow>(windows);
        }
        for (ProgressWindow window : open) {
            window.close();
        }
    }

    private ProgressWindow showProgress(String text) {
        ProgressWindow window = new ProgressWindow(text);
        synchronized (windows) {
            windows.add(window);
        }
        return window;
    }

    /**
     * A small window with the extension's name and the download progress; none is shown when
     * there is no screen.
     */
    private class ProgressWindow implements InstallCallback {

        /**
         * Created, read and cleared only inside tasks on the event thread, so they need no
         * locking. Both stay null when there is no screen.
         */
        private JDialog dialog;
        private JProgressBar bar;

        ProgressWindow(final String text) {
            if (!GraphicsEnvironment.isHeadless()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (windows) {
                            // A window that was closed before this task ran is never shown.
                            if (!windows.contains(ProgressWindow.this)) {
                                return;
                            }
                        }
                        dialog = new JDialog();
                        dialog.setTitle(langBundle.getString("Extensions"));
                        JPanel panel = new JPanel(new BorderLayout(0, 6));
                        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
                        panel.add(new JLabel(text), BorderLayout.NORTH);
                        bar = new JProgressBar();
                        // Stays indeterminate until the download reports its total size.
                        bar.setIndeterminate(true);
                        panel.add(bar, BorderLayout.CENTER);
                        dialog.setContentPane(panel);
                        dialog.pack();
                        // The dialog is at least 320 pixels wide so that short names do not give a
                        // tiny window.
                        dialog.setSize(Math.max(dialog.getWidth(), 320), dialog.getHeight());
                        dialog.setLocationRelativeTo(null);
                        dialog.setVisible(true);
                    }
                });
            }
        }

        /**
         * Can be called from any thread. Removal from the list happens under the lock, and
         * disposal happens on the event thread. With no dialog there is nothing to dispose.
         */
        void close() {
            synchronized (windows) {
                windows.remove(this);
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dispose();
                        dialog = null;
                    }
                }
            });
        }

        @Override
        public void extensionDownloading(Extension ex, final long bytesRead, final long totalBytes) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A total of zero or less leaves the bar indeterminate. Otherwise it shows a
                    // percentage computed in long arithmetic: 3,000 of 12,000 bytes gives 3,000 *
                    // 100 / 12,000 = 25.
                    if (bar != null && totalBytes > 0) {
                        bar.setIndeterminate(false);
                        bar.setValue((int) (bytesRead * 100 / totalBytes));
                    }
                }
            });
        }

        @Override
        public void extensionDownloaded(Extension ex, File bundleJarFile) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (bar != null) {
                        // The bar goes back to indeterminate after the download, while the rest of
                        // the work runs.
                        bar.setIndeterminate(true);
                    }
                }
            });
        }

        @Override
        public void extensionBackuped(Extension ex, File backupPath) {
            // The remaining steps are only logged; the window does not change for them.
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Backed up {0} to {1}", new Object[]{ex.getName(), backupPath});
        }

        @Override
        public void extensionUpdated(Extension ex, File bundleJarFile) {
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Updated {0} to {1}", new Object[]{ex.getName(), ex.getVersion().getVersionNumber()});
        }

        @Override
        public void extensionInstalled(Extension ex, File bundleJarFile) {
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Installed {0} {1}", new Object[]{ex.getName(), ex.getVersion().getVersionNumber()});
        }

        @Override
        public void extensionUninstalled(Extension ex) {
            Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, "Uninstalled {0}", ex.getName());
        }
    }
}
