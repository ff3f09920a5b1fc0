/*
 * Maps the repository tree onto directories on disk. The base model calls loadContent to get each
 * folder's subfolders and repository connections, and calls the Impl methods to change the tree.
 * This class carries those out with File and Files operations or the connection factory.
 * LocalFolder objects are the folder keys and compare by absolute path. Moves and renames update a
 * LocalFolder's directory in place and then queue a full reload. Every name a user enters goes
 * through checkName, which rejects characters and device names a folder name cannot carry.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The local repositories: each is a folder, holding {@code repository.properties} and its
 * database, under the repositories path of the application profile. Other folders there are
 * repository folders, shown while folders are shown. Repositories are created, listed and opened
 * through the store's {@link MTConnectionFactory}; renaming, removing and moving work on the
 * folders. A demo licence creates every repository with the demo configuration.
 */
public class LocalRepositorySourceModel extends RepositorySourceModel {

    /** The file that makes a folder a repository. */
    private static final String PROPERTIES_FILE = "repository.properties";

    /** The application property that keeps whether folders are shown. */
    private static final String SHOW_FOLDERS_PROPERTY = "repAdvancedView";

    /**
     * Finds path separators, the characters : * ? " < > |, control characters, and a dot at the
     * start or end. Example: "my.repo" passes; ".repo" and "repo." fail.
     */
    private static final Pattern ILLEGAL_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]|^\\.|\\.$");

    /**
     * Matched against the whole lower-cased name. "CON", "com1" and "nul.txt" are reserved;
     * "console" and "com10" are not.
     */
    private static final Pattern RESERVED_NAMES = Pattern.compile("(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?");

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTConnectionFactory connectionFactory;
    private final LocalFolder rootFolder;

    public LocalRepositorySourceModel(MTStore store, UIProgressBar progress) {
        super(store, progress);
        // Looked up once; every connect and create in this model goes through it.
        connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        // Only the root LocalFolder lives for the model's lifetime; loadContent points it at the
        // current path before each load.
        rootFolder = new LocalFolder(getSourceDirectory(), true);
    }

    /**
     * @return the folder the local repositories are kept in, created if missing
     */
    public File getSourceDirectory() {
        // The path is read on every call, so a changed profile setting takes effect at the next
        // load.
        File dir = new File(ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
        // A failed mkdirs is only logged and the File is still returned; listing it later gives no
        // children.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.WARNING,
                    "Cannot create the repositories folder {0}", dir);
        }
        return dir;
    }

    /**
     * Keeps whether folders are shown for the next start.
     */
    @Override
    void dispose() {
        // Stored as "true" or "false".
        ApplicationProperties.setProperty(SHOW_FOLDERS_PROPERTY, Boolean.toString(isShowFolders()));
    }

    @Override
    boolean isFoldersEnabled() {
        return true;
    }

    @Override
    RepositoryFolder getRootFolder() {
        return rootFolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MTLocalRepositoryConnection> getAllRepositories() {
        // The unchecked cast only narrows the declared element type; the elements are not checked,
        // so it relies on the base list holding local connections.
        return (List<MTLocalRepositoryConnection>) super.getAllRepositories();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MTLocalRepositoryConnection> getRootRepositories() {
        return (List<MTLocalRepositoryConnection>) super.getRootRepositories();
    }

    @Override
    Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent() {
        // Maps every folder, the root included, to a pair: its subfolders as the key and its
        // repositories as the value.
        Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result = new HashMap<>();
        // The repositories path may have been changed in the settings since the last load.
        rootFolder.setDirectory(getSourceDirectory());
        loadContent(rootFolder, result);
        return result;
    }

    private void loadContent(LocalFolder folder,
            Map<RepositoryFolder, Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> result) {
        List<RepositoryFolder> folders = new ArrayList<>();
        List<MTRepositoryConnection> repositories = new ArrayList<>();
        // Only directories are listed. listFiles gives null for a missing or unreadable directory,
        // which leaves that folder with two empty lists.
        File[] children = folder.getDirectory().listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                // A directory with repository.properties is a repository and is not searched
                // further, so the tree never shows anything inside a repository.
                if (isRepository(child)) {
                    try {
                        repositories.add(connectionFactory.connectToLocalRepository(child));
                    } catch (IOException ex) {
                        // An unreadable repository is left out of the list.
                        Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (!child.isHidden()) {
                    LocalFolder sub = new LocalFolder(child, false);
                    folders.add(sub);
                    // Depth first, so the entries of subfolders go into result before their
                    // parent's.
                    loadContent(sub, result);
                }
            }
        }
        // LocalFolder equality is by absolute path, so any LocalFolder for this directory finds
        // this entry.
        result.put(folder, new AbstractMap.SimpleEntry<>(folders, repositories));
    }

    private static boolean isRepository(File dir) {
        return new File(dir, PROPERTIES_FILE).isFile();
    }

    /**
     * Opens the repository in the background; the first runnable then runs there, the second on
     * the event thread. A repository that fails to open is reported and neither runs.
     */
    @Override
    void openRepositoryConnection(final MTRepositoryConnection repository, final Runnable onOpened,
            final Runnable onOpenedEDT) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Shown from the worker thread; done hides it on the event thread whether or not
                // the open succeeded.
                LocalRepositorySourceModel.this.getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.connectToRepository"), -1);
                // An exception from open or onOpened ends the work here. get in done rethrows it,
                // so onOpenedEDT is skipped and the error is shown.
                repository.open();
                if (onOpened != null) {
                    onOpened.run();
                }
                return null;
            }

            @Override
            protected void done() {
                LocalRepositorySourceModel.this.getProgress().hideProgress();
                try {
                    get();
                    if (onOpenedEDT != null) {
                        onOpenedEDT.run();
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * Local repositories offer only the configurations that ship with the program.
     */
    @Override
    Map<String, String> loadConfigurations() {
        // Empty: the only configurations are the ones loadConfigurationContent knows by id.
        return Collections.emptyMap();
    }

    /**
     * @param configId the configuration's uuid; null (a demo licence) gives the demo configuration
     * @return the configuration XML, or null for an unknown uuid
     */
    @Override
    String loadConfigurationContent(String configId) {
        if (configId == null) {
            return RepositoryConfigurationFactory.getDemoConfiguration();
        } else if (NewRepositoryDialog.DEFAULT_CONFIGURATION_UUID.equals(configId)) {
            return RepositoryConfigurationFactory.getStandardConfiguration();
        } else if (NewRepositoryDialog.EXTENDED_CONFIGURATION_UUID.equals(configId)) {
            return RepositoryConfigurationFactory.getExtendedConfiguration();
        }
        return null;
    }

    @Override
    CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, String configXML) {
        // The checks run in order: the name, a repository of that name in the tree, then anything
        // of that name on disk. The first that fails decides the message. Example: "lpt1" gives
        // NAME_RESERVED even though no such folder exists.
        CreateRepositoryResult.Message check = checkName(name);
        if (check != null) {
            return new CreateRepositoryResult(null, check);
        }
        if (parent.hasRepository(name)) {
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.DUPLICATE);
        }
        File dir = new File(((LocalFolder) parent.getFolder()).getDirectory(), name);
        // The tree check above only sees listed repositories. This catches any file or directory
        // on disk, hidden folders and plain subfolders included.
        if (dir.exists()) {
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.FOLDER_EXISTS);
        }
        try {
            // IOExceptions and runtime exceptions from creation are logged and returned as
            // UNKNOWN_ERROR rather than thrown.
            MTLocalRepositoryConnection repository = connectionFactory.createLocalRepository(dir, configXML);
            return new CreateRepositoryResult(repository, CreateRepositoryResult.Message.OK);
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
            return new CreateRepositoryResult(null, CreateRepositoryResult.Message.UNKNOWN_ERROR);
        }
    }

    /**
     * @return why the name cannot be a folder name, or null if it can
     */
    private static CreateRepositoryResult.Message checkName(String name) {
        // A null or blank name counts as illegal characters. find needs only one bad character
        // anywhere in the name.
        if (name == null || name.trim().isEmpty() || ILLEGAL_CHARACTERS.matcher(name).find()) {
            return CreateRepositoryResult.Message.ILLEGAL_CHARACTERS;
        }
        // Lower-casing with a fixed locale keeps the match independent of the user's default
        // locale.
        if (RESERVED_NAMES.matcher(name.toLowerCase(Locale.ENGLISH)).matches()) {
            return CreateRepositoryResult.Message.NAME_RESERVED;
        }
        return null;
    }

    @Override
    CreateFolderResult createFolderImpl(FolderNode parent, String name) {
        // A reserved name is also reported here as ILLEGAL_CHARACTERS.
        if (checkName(name) != null) {
            return new CreateFolderResult(null, CreateFolderResult.Message.ILLEGAL_CHARACTERS);
        }
        if (parent.hasRepository(name)) {
            return new CreateFolderResult(null, CreateFolderResult.Message.EXISTING_REPOSITORY);
        }
        File dir = new File(((LocalFolder) parent.getFolder()).getDirectory(), name);
        // hasFolder sees the tree and exists sees the disk, so a name taken in either is refused.
        if (parent.hasFolder(name) || dir.exists()) {
            return new CreateFolderResult(null, CreateFolderResult.Message.EXISTING_FOLDER);
        }
        // mkdir makes only this one level; if it fails, ILLEGAL_CHARACTERS is reported.
        if (!dir.mkdir()) {
            return new CreateFolderResult(null, CreateFolderResult.Message.ILLEGAL_CHARACTERS);
        }
        return new CreateFolderResult(new LocalFolder(dir, false), CreateFolderResult.Message.OK);
    }

    /**
     * Removes a folder that holds no repository, with the empty folders in it.
     */
    @Override
    void removeFolderImpl(FolderNode folder) throws Exception {
        // The root and any folder holding repositories are refused with an IOException before
        // anything on disk is touched.
        if (folder.hasRepositories() || folder.getFolder().isRoot()) {
            throw new IOException("The folder holds repositories: " + folder.getFolder().getName());
        }
        File dir = ((LocalFolder) folder.getFolder()).getDirectory();
        // Files.walk holds the directory open, so the stream is closed by try-with-resources.
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order puts "a/b/c" before "a/b" before "a", so each directory is emptied
            // before its own delete. Files.delete throws on a path it cannot delete, which ends
            // the loop at that point.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    @Override
    void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode folder) throws Exception {
        File target = ((LocalFolder) folder.getFolder()).getDirectory();
        for (RepositoryNode node : repositories) {
            // The repository's directory comes from its data source and keeps its own name in the
            // target. A name already taken there throws from move, and the repositories moved
            // before it stay moved.
            File dir = ((MTLocalRepositoryConnection) node.getRepository()).getDataSource().getDirectory();
            move(dir, new File(target, dir.getName()));
        }
        reloadAfterwards();
    }

    @Override
    void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) throws Exception {
        File target = ((LocalFolder) newParent.getFolder()).getDirectory();
        for (FolderNode node : folders) {
            LocalFolder folder = (LocalFolder) node.getFolder();
            File moved = new File(target, folder.getDirectory().getName());
            move(folder.getDirectory(), moved);
            // Updated in place so the node points at the new directory until the queued reload
            // replaces the tree.
            folder.setDirectory(moved);
        }
        reloadAfterwards();
    }

    @Override
    void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) throws Exception {
        if (checkName(newName) != null) {
            throw new IOException("Not a possible repository name: " + newName);
        }
        // The rename itself is left to the connection; only the name is checked here.
        repositoryNode.getRepository().renameTo(newName);
    }

    @Override
    void renameFolderImpl(FolderNode folderNode, String newName) throws Exception {
        if (checkName(newName) != null) {
            throw new IOException("Not a possible folder name: " + newName);
        }
        LocalFolder folder = (LocalFolder) folderNode.getFolder();
        // The renamed directory stays in the same parent directory.
        File renamed = new File(folder.getDirectory().getParentFile(), newName);
        move(folder.getDirectory(), renamed);
        folder.setDirectory(renamed);
        reloadAfterwards();
    }

    private static void move(File from, File to) throws IOException {
        // An existing target is never replaced; Files.move without options refuses one as well.
        if (to.exists()) {
            throw new IOException("Already exists: " + to);
        }
        Files.move(from.toPath(), to.toPath());
    }

    /**
     * The connections of repositories in a moved or renamed folder still point at the old place,
     * so the list is read again once the tree has been updated. The worker's done() is queued
     * after this method returns, so the doubly queued reload comes after it.
     */
    private void reloadAfterwards() {
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(this::reload));
    }

    /**
     * Creates the demo repository, with the demo configuration, at the top of the repositories
     * folder. If one of that name exists, the user is asked whether to replace it.
     */
    void restoreDemoRepository() {
        final String name = langBundle.getString("LocalRepositorySourceModel.demoRepository");
        final RepositoryNode existing = findRepository(name);
        if (existing != null) {
            // The question has no owner window.
            int answer = JOptionPane.showConfirmDialog(null,
                    String.format(langBundle.getString("A_repository_with_the_name_x_already_exists"), name),
                    langBundle.getString("Overwrite_existing_repository?"), JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        new SwingWorker<CreateRepositoryResult, Void>() {
            @Override
            protected CreateRepositoryResult doInBackground() throws Exception {
                LocalRepositorySourceModel.this.getProgress().showProgress(langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"), -1);
                try {
                    if (existing != null) {
                        // The old repository is deleted in the background; a false result stops
                        // with an IOException before anything is created.
                        if (!existing.getRepository().delete()) {
                            throw new IOException("Cannot remove the repository " + name);
                        }
                        // The folder node still lists the old one, and creating checks it for the name.
                        SwingUtilities.invokeAndWait(() -> existing.getParent().removeRepository(existing));
                    }
                    return createRepository(getRootNode(), name, RepositoryConfigurationFactory.getDemoConfiguration());
                } finally {
                    // Hidden in every case, including when the delete or the create throws.
                    LocalRepositorySourceModel.this.getProgress().hideProgress();
                }
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a background failure. A result that is not OK becomes an
                    // IOException, so both paths end in the same error dialog.
                    if (get().getMessage() != CreateRepositoryResult.Message.OK) {
                        throw new IOException("Cannot create the repository " + name + ": " + get().getMessage());
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
                // Runs after success and failure alike, so the tree matches the disk after a
                // partial change.
                reload();
            }
        }.execute();
    }

    /**
     * A repository folder on disk; the root stands for the repositories folder itself.
     */
    private class LocalFolder implements RepositoryFolder {

        private File directory;
        private final boolean root;

        LocalFolder(File directory, boolean root) {
            this.directory = directory;
            this.root = root;
        }

        @Override
        public boolean isRoot() {
            return root;
        }

        @Override
        public String getName() {
            // Only the root shows a translated label; other folders show their directory name.
            return root ? langBundle.getString("Repositories") : directory.getName();
        }

        File getDirectory() {
            return directory;
        }

        void setDirectory(File directory) {
            this.directory = directory;
        }

        /**
         * Folders are the same when they are the same folder on disk, so the root made for a
         * load finds its content under the model's root.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof LocalFolder
                    && ((LocalFolder) obj).directory.getAbsoluteFile().equals(directory.getAbsoluteFile());
        }

        @Override
        public int hashCode() {
            return directory.getAbsoluteFile().hashCode();
        }
    }
}
