/*
 * Manages extensions against one update site. getAvailableExtensions downloads and parses the site
 * document once and caches its entries. findUpdate and findInstallable compare those entries with
 * the installed plug-in bundles and keep only versions that fit this framework. install and update
 * fetch the chosen version's jar, plus any resources it names, relative to the site URL, and hand
 * the jar to the OSGi framework; uninstall removes the bundle and the jar it came from. Progress
 * goes to an InstallCallback, and every failure surfaces as ExtensionManagerException, marked
 * localized when its message comes from the language bundle.
 */
package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * Installs, updates and uninstalls extensions (plug-in bundles) against an update server. The
 * update server is read as one update-site XML document at the configured URL, whose
 * {@code RegisteredExtension} elements describe the extensions it offers; extensions are
 * installed as bundle jars in the extension folder that the extension framework watches.
 */
public class ExtensionManager {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Optional manifest header of a plug-in bundle: "true" if the extension needs a licence.
     */
    static final String LICENSE_REQUIRED_HEADER = "Extension-License-Required";
    /**
     * Optional manifest header of a plug-in bundle: "false" keeps the extension out of the lists
     * shown to the user.
     */
    static final String VISIBLE_HEADER = "Extension-Visible";
    /**
     * Copy buffer for downloads; each read of up to this many bytes reports progress once to the
     * callback.
     */
    private static final int BUFFER_SIZE = 8192;
    private final String updateServer;
    /**
     * Cached entries of the site document. It stays null until a read succeeds, so a failed read
     * is tried again on the next call. It is only touched inside the synchronized
     * getAvailableExtensions.
     */
    private List<Extension> available;

    /**
     * @param updateServer the URL of the update-site XML document
     */
    public ExtensionManager(String updateServer) {
        this.updateServer = updateServer;
    }

    /**
     * Reads the extensions the update server offers; the document is read once per manager.
     * @return every extension described, with all its versions
     * @throws ExtensionManagerException if the document cannot be read or parsed
     */
    public synchronized List<Extension> getAvailableExtensions() throws ExtensionManagerException {
        // The server is fetched only while nothing is cached; any exception below leaves the cache
        // empty.
        if (available == null) {
            // A missing or blank server is a setup problem the user can correct, so the message is
            // translated and marked localized.
            if (updateServer == null || updateServer.trim().isEmpty()) {
                throw new ExtensionManagerException(langBundle.getString("ExtensionManager.noUpdateServer"), null, true);
            }
            try {
                URLConnection connection = new URL(updateServer.trim()).openConnection();
                // Timeouts are in milliseconds: 15 s to connect and 30 s between reads. An
                // unresponsive server therefore ends in an IOException, reported as unreachable,
                // instead of blocking the caller.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                Document document;
                try (InputStream in = connection.getInputStream()) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // Entity references are not expanded, and any DOCTYPE makes parse throw a
                    // SAXException. A parser that does not support this feature throws
                    // ParserConfigurationException, which is reported the same way as an
                    // unreachable server.
                    factory.setExpandEntityReferences(false);
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    document = builder.parse(in);
                }
                // The XPath matches RegisteredExtension elements at any depth in document order,
                // so the list keeps the site's order.
                NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                        .compile("//RegisteredExtension").evaluate(document, XPathConstants.NODESET);
                List<Extension> result = new ArrayList<Extension>();
                for (int i = 0; i < nodes.getLength(); i++) {
                    try {
                        // The Extension constructor reads each element; a RuntimeException from it
                        // drops only that entry, not the whole list.
                        result.add(new Extension(nodes.item(i)));
                    } catch (RuntimeException ex) {
                        // An entry without a version or without a version attribute is skipped.
                        Logger.getLogger(ExtensionManager.class.getName()).log(Level.WARNING, "Skipping an invalid extension entry", ex);
                    }
                }
                // The cache is assigned only after every entry has been tried, so a failure midway
                // caches nothing.
                available = result;
            } catch (IOException | SAXException | ParserConfigurationException ex) {
                // Network, parse and parser setup failures all get the translated
                // unreachable-server text, formatted with the server setting as given, untrimmed.
                throw new ExtensionManagerException(String.format(langBundle.getString("ExtensionManager.serverUnreachable"), updateServer), ex, true);
            } catch (XPathExpressionException ex) {
                // The XPath expression is fixed, so its message is technical and not marked for
                // the user.
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }
        // Every call on this manager shares the one cached list, handed out read-only.
        return Collections.unmodifiableList(available);
    }

    /**
     * Describes an installed bundle as an extension: the symbolic name is its id, the bundle name
     * its name and the bundle version its only version.
     * @param bundle the bundle
     * @return the extension
     */
    public Extension createExtensionFromBundle(Bundle bundle) {
        // A bundle without a symbolic name falls back to its location string, so the id is still
        // set.
        String id = bundle.getSymbolicName() != null ? bundle.getSymbolicName() : bundle.getLocation();
        Object name = bundle.getHeaders().get("Bundle-Name");
        // The licence flag is true only when the trimmed header parses as true, ignoring case; a
        // missing header means false.
        Object licence = bundle.getHeaders().get(LICENSE_REQUIRED_HEADER);
        Object visible = bundle.getHeaders().get(VISIBLE_HEADER);
        // Visibility is false only when the header is present and reads false, ignoring case; any
        // other value, or no header, keeps the extension visible.
        return new Extension(id,
                name != null ? name.toString() : id,
                licence != null && Boolean.parseBoolean(licence.toString().trim()),
                bundle.getVersion().toString(),
                visible == null || !"false".equalsIgnoreCase(visible.toString().trim()));
    }

    /**
     * @return the installed plug-in bundles described as extensions
     */
    public List<Extension> getInstalledExtensions() {
        List<Extension> result = new ArrayList<Extension>();
        for (Bundle bundle : ExtensionFramework.getInstalledPlugins()) {
            result.add(createExtensionFromBundle(bundle));
        }
        return result;
    }

    /**
     * @param extension an installed extension
     * @return the installed plug-in bundle of the extension, or null if there is none
     */
    public Bundle findBundle(Extension extension) {
        for (Bundle bundle : ExtensionFramework.getInstalledPlugins()) {
            // Matching uses only the symbolic name. A bundle whose id came from its location,
            // because it has no symbolic name, is not found here.
            if (extension.getId().equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * @param extension an installed extension
     * @return true if the update server offers a newer version that fits this framework
     * @throws ExtensionManagerException if the update server cannot be read
     */
    public boolean hasUpdate(Extension extension) throws ExtensionManagerException {
        return findUpdate(extension) != null;
    }

    /**
     * @param extension an installed extension
     * @return the offered extension, holding only the versions that fit this framework, whose
     *         newest version is newer than the installed one; null if there is none
     * @throws ExtensionManagerException if the update server cannot be read
     */
    public Extension findUpdate(Extension extension) throws ExtensionManagerException {
        for (Extension offered : getAvailableExtensions()) {
            if (isSame(offered, extension)) {
                // makeCompatible narrows the offered versions to those fitting this framework. Its
                // getVersion is then taken as the newest such version, or null when none fits.
                Extension compatible = offered.makeCompatible();
                // For example, an offered 1.3 against an installed 1.2 compares greater than zero
                // and counts as an update; an equal or older version does not. The first matching
                // entry with a newer version wins.
                if (compatible.getVersion() != null
                        && compatible.getVersion().compareTo(extension.getVersion()) > 0) {
                    return compatible;
                }
            }
        }
        return null;
    }

    /**
     * @return the offered extensions that are not installed, each holding only the versions that
     *         fit this framework; those with no fitting version are left out
     * @throws ExtensionManagerException if the update server cannot be read
     */
    public List<Extension> findInstallable() throws ExtensionManagerException {
        // The installed side is read once, so each offered entry is checked against the same
        // snapshot.
        List<Extension> installed = getInstalledExtensions();
        List<Extension> result = new ArrayList<Extension>();
        for (Extension offered : getAvailableExtensions()) {
            boolean isInstalled = false;
            for (Extension ext : installed) {
                if (isSame(offered, ext)) {
                    isInstalled = true;
                    break;
                }
            }
            // Entries already installed are skipped here; findUpdate covers them instead.
            if (!isInstalled) {
                Extension compatible = offered.makeCompatible();
                // Offered extensions with no version fitting this framework are left out entirely.
                if (compatible.getVersion() != null) {
                    result.add(compatible);
                }
            }
        }
        return result;
    }

    /**
     * Downloads the newest version of an offered extension into the extension folder, installs
     * and starts it.
     * @param extension the offered extension, as returned by {@link #findInstallable()}
     * @param callback told of the progress
     * @return the installed bundle
     * @throws ExtensionManagerException if the download or the installation fails
     */
    public Bundle install(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        // The extension folder comes from this system property, which must be set; new File with a
        // null path throws NullPointerException.
        File extDir = new File(System.getProperty("2c8.ext"));
        if (!extDir.isDirectory() && !extDir.mkdirs()) {
            throw new ExtensionManagerException("Could not create " + extDir, null, false);
        }
        File jar = new File(extDir, jarName(extension));
        // The jar is written under a .part name and renamed only after both the jar and its
        // resources are downloaded. Until then no file with the final jar name is created.
        File part = new File(extDir, jar.getName() + ".part");
        // The download URL is resolved against the update-site URL inside download.
        download(extension, extension.getVersion().getDownloadUrl(), part, callback);
        // If a resource download fails, the exception leaves here before the rename, so the final
        // jar never appears.
        downloadResources(extension, callback);
        try {
            // REPLACE_EXISTING overwrites a jar of the same name, meaning the same id or name and
            // version, already in the folder. If the move fails, the partial file is removed.
            Files.move(part.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            part.delete();
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
        callback.extensionDownloaded(extension, jar);
        try {
            // The bundle is installed from the jar's file URI. locationFile maps that location
            // back to this jar for later updates and uninstalls.
            Bundle bundle = ExtensionFramework.getContext().installBundle(jar.toURI().toString());
            bundle.start();
            callback.extensionInstalled(extension, jar);
            return bundle;
        } catch (BundleException ex) {
            // Failing to install or to start the bundle both end here with the translated
            // install-failed message.
            throw new ExtensionManagerException(String.format(langBundle.getString("ExtensionManager.installFailed"), extension.getName()), ex, true);
        }
    }

    /**
     * Updates an installed bundle to the newest version of the offered extension. The installed
     * jar is first copied to the backup folder; the bundle keeps its identity.
     * @param bundle the installed bundle
     * @param update the offered extension, as returned by {@link #findUpdate(Extension)}
     * @param callback told of the progress
     * @throws ExtensionManagerException if the download or the update fails
     */
    public void update(Bundle bundle, Extension update, InstallCallback callback) throws ExtensionManagerException {
        // Updates are downloaded under the local application data folder given by this property,
        // not into the extension folder.
        File downloadDir = new File(System.getProperty("2c8.appdata.local"), "extension-downloads");
        if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
            throw new ExtensionManagerException("Could not create " + downloadDir, null, false);
        }
        File downloaded = new File(downloadDir, jarName(update));
        // The jar is fully downloaded, together with its resources, before the installed bundle is
        // touched. A failed download therefore leaves the bundle as it was.
        download(update, update.getVersion().getDownloadUrl(), downloaded, callback);
        downloadResources(update, callback);
        callback.extensionDownloaded(update, downloaded);

        // Only bundles installed from a file URI have a location file. For any other bundle, the
        // update reads the downloaded file directly and no backup is made.
        File location = locationFile(bundle);
        File target = downloaded;
        try {
            if (location != null && location.isFile()) {
                File backupDir = new File(System.getProperty("2c8.appdata.local"), "extension-backup");
                if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
                    throw new ExtensionManagerException("Could not create " + backupDir, null, false);
                }
                File backup = new File(backupDir, location.getName());
                // The backup keeps the old jar's file name, so backing up the same bundle again
                // overwrites the earlier backup.
                Files.copy(location.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                callback.extensionBackuped(update, backup);
                // The bundle's location stays the same file, so the watched folder holds the new
                // version and the next start finds it.
                Files.copy(downloaded.toPath(), location.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // From here on the bundle is updated from its own location file, and the
                // downloaded copy is cleaned up in the finally block.
                target = location;
            }
            try (InputStream in = new FileInputStream(target)) {
                // Bundle.update reads the new content from the stream; the bundle keeps its id and
                // its location.
                bundle.update(in);
            }
            // Refreshing lets bundles still wired to the old revision pick up the new one.
            refresh(bundle);
            // Bundle.update restarts a bundle that was active before; this also starts one that
            // was not active.
            if (bundle.getState() != Bundle.ACTIVE) {
                bundle.start();
            }
            callback.extensionUpdated(update, target);
        } catch (IOException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        } catch (BundleException ex) {
            throw new ExtensionManagerException(String.format(langBundle.getString("ExtensionManager.updateFailed"), update.getName()), ex, true);
        } finally {
            // The downloaded copy is deleted only when it was copied over the location file. When
            // the bundle was updated straight from the download, that file stays.
            if (target != downloaded) {
                downloaded.delete();
            }
        }
    }

    /**
     * Uninstalls a plug-in bundle and deletes its jar when it lies in the extension folder, so
     * that the folder watcher does not install it again.
     * @param bundle the bundle
     * @param callback told when it is done
     * @throws ExtensionManagerException if the bundle cannot be uninstalled
     */
    public void uninstall(Bundle bundle, InstallCallback callback) throws ExtensionManagerException {
        // The description and location file are taken before uninstalling, because the callback
        // and the jar deletion below still need them afterwards.
        Extension extension = createExtensionFromBundle(bundle);
        File location = locationFile(bundle);
        try {
            bundle.uninstall();
        } catch (BundleException ex) {
            throw new ExtensionManagerException(String.format(langBundle.getString("ExtensionManager.uninstallFailed"), extension.getName()), ex, true);
        }
        File extDir = new File(System.getProperty("2c8.ext"));
        // Only a jar whose parent folder is the extension folder is deleted; jars elsewhere are
        // left alone. Both paths are made absolute, so a relative property value still compares
        // correctly.
        if (location != null && extDir.getAbsoluteFile().equals(location.getAbsoluteFile().getParentFile())) {
            // A failed delete is only logged. The bundle is already uninstalled at this point, so
            // the call still succeeds and the callback still runs.
            if (!location.delete()) {
                Logger.getLogger(ExtensionManager.class.getName()).log(Level.WARNING, "Could not delete {0}", location);
            }
        }
        callback.extensionUninstalled(extension);
    }

    /**
     * Matches by id, or by name where the update site gives no id.
     */
    private static boolean isSame(Extension offered, Extension other) {
        // An offered id of "n/a" is treated as no id. Such entries match by name instead, and an
        // entry without a name matches nothing.
        if (!"n/a".equals(offered.getId())) {
            return offered.getId().equals(other.getId());
        }
        return offered.getName() != null && offered.getName().equals(other.getName());
    }

    private static String jarName(Extension extension) {
        // The jar name is the id, or the name when the id is "n/a", plus an underscore and the
        // version number. Characters other than letters, digits, dot, underscore and hyphen become
        // underscores, so id "My Ext" with version 1.0 gives "My_Ext_1.0.jar".
        String base = ("n/a".equals(extension.getId()) ? extension.getName() : extension.getId())
                + "_" + extension.getVersion().getVersionNumber();
        return base.replaceAll("[^A-Za-z0-9._-]", "_") + ".jar";
    }

    private static File locationFile(Bundle bundle) {
        try {
            // A location that is not a valid URI, or a file URI that File rejects, yields null
            // after a FINE log entry. The same happens for any scheme other than file.
            URI uri = new URI(bundle.getLocation());
            if ("file".equals(uri.getScheme())) {
                return new File(uri);
            }
        } catch (URISyntaxException | IllegalArgumentException ex) {
            Logger.getLogger(ExtensionManager.class.getName()).log(Level.FINE, null, ex);
        }
        return null;
    }

    /**
     * Downloads the resources the newest version names into a folder of the extension, outside
     * the folders the framework watches.
     */
    private void downloadResources(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        if (extension.hasResources()) {
            // Resources go into a folder named after the jar without its .jar suffix, so
            // "My_Ext_1.0.jar" gets the folder "My_Ext_1.0" and each version has its own folder.
            File dir = new File(new File(System.getProperty("2c8.appdata.local"), "extension-resources"),
                    jarName(extension).replaceAll("\\.jar$", ""));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new ExtensionManagerException("Could not create " + dir, null, false);
            }
            for (String resource : extension.getResources()) {
                // The file name is the text after the last slash. A resource ending in a slash
                // yields an empty name and is refused.
                String fileName = resource.substring(resource.lastIndexOf('/') + 1);
                if (fileName.isEmpty()) {
                    throw new ExtensionManagerException("Resource without a file name: " + resource, null, false);
                }
                download(extension, resource, new File(dir, fileName), callback);
            }
        }
    }

    private void download(Extension extension, String url, File to, InstallCallback callback) throws ExtensionManagerException {
        try {
            // A relative path is resolved against the site document's URL, so "jars/a.jar" lands
            // in the same folder as the document; an absolute URL is used as it is.
            URL source = new URL(new URL(updateServer.trim()), url);
            URLConnection connection = source.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // The content length is -1 when the server does not send it, and the callback then
            // receives -1 as the total.
            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                // read returns -1 only at the end of the stream; the running total counts bytes
                // written so far.
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    read += n;
                    callback.extensionDownloading(extension, read, total);
                }
            }
        } catch (IOException ex) {
            // A failed transfer removes the partial target file before the translated download
            // error is thrown.
            to.delete();
            throw new ExtensionManagerException(String.format(langBundle.getString("ExtensionManager.downloadFailed"), extension.getName()), ex, true);
        }
    }

    /**
     * Lets bundles wired to the old version of the bundle rewire to the new one.
     */
    private static void refresh(Bundle bundle) {
        ServiceTracker tracker = ExtensionFramework.createServiceTracker(PackageAdmin.class.getName());
        tracker.open();
        try {
            PackageAdmin admin = (PackageAdmin) tracker.getService();
            if (admin != null) {
                // Only this bundle is named; the framework also refreshes the bundles that depend
                // on it.
                admin.refreshPackages(new Bundle[]{bundle});
            }
        } finally {
            tracker.close();
        }
    }
}
