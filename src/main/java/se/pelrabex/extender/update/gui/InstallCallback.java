package se.pelrabex.extender.update.gui;

import java.io.File;

import se.pelrabex.extender.update.Extension;

/**
 * Told of the steps of installing, updating and uninstalling an extension, so that progress can
 * be shown. Calls come from the thread that does the work.
 */
public interface InstallCallback {

    /**
     * Part of the extension's bundle has been downloaded.
     * @param ex the extension
     * @param bytesRead the bytes read so far
     * @param totalBytes the size of the download, or -1 if it is not known
     */
    void extensionDownloading(Extension ex, long bytesRead, long totalBytes);

    /**
     * The extension's bundle has been downloaded.
     * @param ex the extension
     * @param bundleJarFile the downloaded bundle
     */
    void extensionDownloaded(Extension ex, File bundleJarFile);

    /**
     * The bundle of the installed version has been copied aside before an update.
     * @param ex the extension
     * @param backupPath the copy
     */
    void extensionBackuped(Extension ex, File backupPath);

    /**
     * The installed bundle has been updated to the new version.
     * @param ex the extension
     * @param bundleJarFile the new bundle
     */
    void extensionUpdated(Extension ex, File bundleJarFile);

    /**
     * The extension has been installed and started.
     * @param ex the extension
     * @param bundleJarFile the installed bundle
     */
    void extensionInstalled(Extension ex, File bundleJarFile);

    /**
     * The extension has been uninstalled.
     * @param ex the extension
     */
    void extensionUninstalled(Extension ex);
}
