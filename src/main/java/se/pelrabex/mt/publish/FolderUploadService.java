/*
 * Manages folder targets for publications. The folder list is stored as one repository string
 * property and is re-read from the currently open repository on every access, with no cache.
 * findProfiles turns each stored path into a profile. createProfile and editProfile ask for a
 * folder through a chooser and then call the profile's save, and save and remove rewrite the whole
 * property. Before an upload, getValidationMessage returns a deferred question when the target
 * folder already has entries. The question is always shown on the Swing event thread, even when
 * the caller runs elsewhere.
 */
package se.pelrabex.mt.publish;

import galvovan.language.Babel;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * The upload service of folder targets: a publication is copied into a folder of this machine.
 * The folders are kept in the open repository's {@value #PROPERTY} property, one path a line.
 */
public class FolderUploadService implements UploadService {

    /**
     * The repository property holding the folders; a path that stands twice counts once.
     */
    static final String PROPERTY = "publishFolders";
    /**
     * Loaded once when the class initialises; every text the user sees here is looked up by key in
     * this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Asks before publishing into a folder that has content, unless the publication always
     * overwrites.
     */
    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile target) {
        // The target must be a FolderUploadProfile, since the cast throws for any other profile
        // type.
        final File folder = ((FolderUploadProfile) target).folder;
        // File.list returns null when the path is not a directory or cannot be read, so a missing
        // folder asks nothing, just like an empty one.
        String[] content = folder.list();
        if (alwaysOverwrite || content == null || content.length == 0) {
            return null;
        }
        // The dialog is not shown here; it appears only when the caller invokes the returned
        // message, which answers with the user's yes or no.
        return () -> confirm(String.format(langBundle.getString("FolderUploadService.notEmpty"), folder.getPath()));
    }

    @Override
    public String getName() {
        return langBundle.getString("FolderUploadService.name");
    }

    @Override
    public List<UploadProfile> findProfiles() {
        // Each path builds a profile whose stored path equals its folder path, so save and remove
        // can find its line again.
        List<UploadProfile> result = new ArrayList<>();
        for (String path : read()) {
            result.add(new FolderUploadProfile(new File(path)));
        }
        return result;
    }

    @Override
    public UploadProfile createProfile(Window parent) {
        File folder = chooseFolder(parent, null);
        if (folder == null) {
            return null;
        }
        // Constructing with null leaves stored null, so the following save appends a new line
        // instead of replacing an existing one.
        FolderUploadProfile profile = new FolderUploadProfile(null);
        profile.folder = folder;
        profile.save();
        return profile;
    }

    @Override
    public boolean editProfile(Window parent, UploadProfile profile) {
        FolderUploadProfile target = (FolderUploadProfile) profile;
        // The chooser opens in the profile's current folder; on cancel the profile and the
        // property stay unchanged.
        File folder = chooseFolder(parent, target.folder);
        if (folder == null) {
            return false;
        }
        // save then puts the new path in place of the old line, so the profile keeps its position
        // in the list.
        target.folder = folder;
        target.save();
        return true;
    }

    /**
     * Lets the user choose a folder, or name a new one, which is created.
     * @return the folder, or null when the user cancelled
     */
    private static File chooseFolder(Window parent, File current) {
        // With a null current folder, JFileChooser starts in the user's default directory.
        JFileChooser chooser = new JFileChooser(current);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(langBundle.getString("FolderUploadService.choose"));
        // Only the approve button counts; closing the dialog or cancelling returns null, just as a
        // missing selection does.
        if (chooser.showDialog(parent, langBundle.getString("Ok")) != JFileChooser.APPROVE_OPTION
                || chooser.getSelectedFile() == null) {
            return null;
        }
        // Made absolute so the stored path does not depend on the working directory.
        File folder = chooser.getSelectedFile().getAbsoluteFile();
        // An existing directory is used as it is. Otherwise mkdirs creates it together with any
        // missing parents. If the path is a plain file or cannot be created, an error is shown and
        // null is returned, which callers treat like a cancel.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            JOptionPane.showMessageDialog(parent, String.format(langBundle.getString("FolderUploadService.notCreated"),
                    folder.getPath()), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return folder;
    }

    private static boolean confirm(String message) {
        // A one-element array lets the lambda store the answer. It starts as NO, so an interrupted
        // or failed dialog counts as a refusal.
        final int[] answer = {JOptionPane.NO_OPTION};
        Runnable ask = () -> answer[0] = JOptionPane.showConfirmDialog(
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), message,
                langBundle.getString("FolderUploadService.name"), JOptionPane.YES_NO_OPTION);
        try {
            // invokeAndWait throws when called on the event dispatch thread itself, so on that
            // thread the dialog runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                SwingUtilities.invokeAndWait(ask);
            }
        } catch (InterruptedException | InvocationTargetException ex) {
            Logger.getLogger(FolderUploadService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only an explicit Yes confirms; closing the dialog yields CLOSED_OPTION and returns
        // false.
        return answer[0] == JOptionPane.YES_OPTION;
    }

    private static MTRepositoryConnection connection() {
        // Fetched anew at each call, so reads and writes always go to the repository that is open
        // at that moment.
        return ExtensionFramework.getStore().getRepositoryConnection();
    }

    private static List<String> read() {
        // A null property means that no folders have been saved yet, which gives an empty list.
        String value = connection().getStringProperty(PROPERTY);
        List<String> paths = new ArrayList<>();
        if (value != null) {
            // Empty lines are dropped and a repeated path is kept once, at its first place, so
            // "a\n\nb\na" reads as [a, b].
            for (String path : value.split("\n")) {
                if (!path.isEmpty() && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    private static void write(List<String> paths) {
        // Every write rewrites the whole value from the list just read, so blank lines and
        // duplicates in the stored value disappear; an empty list stores an empty string.
        connection().setStringProperty(PROPERTY, String.join("\n", paths));
    }

    /**
     * A folder that publications are copied into.
     */
    static class FolderUploadProfile implements UploadProfile {

        /**
         * The folder the profile currently points to; after an edit and before save it can differ
         * from stored.
         */
        private File folder;
        /**
         * The path the folder is stored under, null until it is saved.
         */
        private String stored;

        FolderUploadProfile(File folder) {
            this.folder = folder;
            // A profile built from a read path counts as already stored under that path.
            this.stored = folder == null ? null : folder.getPath();
        }

        @Override
        public String getTitle() {
            // getName is empty for a root such as "/", so the full path serves as the title there.
            return folder.getName().isEmpty() ? folder.getPath() : folder.getName();
        }

        @Override
        public String getDescription() {
            return folder.getPath();
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public void save() {
            // The list is read fresh, so profiles saved by other instances in the meantime are
            // kept.
            List<String> paths = read();
            // read never holds null, so an unsaved profile (stored null) gets -1 here and is
            // appended.
            int index = paths.indexOf(stored);
            if (index >= 0) {
                // Example: with lines [a, b], where this profile is stored as a and now points to
                // c, the result is [c, b]. If c already stands elsewhere, it appears twice until
                // the next read merges it.
                paths.set(index, folder.getPath());
            } else {
                paths.add(folder.getPath());
            }
            write(paths);
            // Updated only after the write, so the next save or remove looks for the new line.
            stored = folder.getPath();
        }

        @Override
        public void remove() {
            List<String> paths = read();
            // read keeps no duplicates, so this removes the profile's single line; with stored
            // null nothing is removed but the list is still rewritten.
            paths.remove(stored);
            write(paths);
            stored = null;
        }

        @Override
        public URL getURL() {
            try {
                // File.toURI gives a file: URI, and for an existing directory that URI ends with a
                // slash.
                return folder.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(FolderUploadService.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return FolderUploadService.class;
        }

        @Override
        public boolean isWebbable() {
            return true;
        }

        @Override
        public boolean isBrowsable() {
            return true;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            return folder.toURI().toURL();
        }

        /**
         * Copies the publication into the folder, over files of the same names; the other files
         * there stay.
         */
        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
                throws IOException {
            FileUtil.copyOverwriteDirectory(source, folder);
        }

        @Override
        public String toString() {
            // Shows the full path wherever the profile is listed as a string.
            return folder.getPath();
        }
    }
}
