/*
 * Builds the local repository settings page: an enable checkbox, a directory field with a chooser
 * button, and a default user name field. The constructor reads the current values from
 * ApplicationProfileDudemeister. It locks controls according to per-preference editability and the
 * state of the ExtensionFramework store. vetoSave creates a changed directory and returns true
 * when that fails. save writes each editable preference. When the path changed and the user
 * agrees, a SwingWorker first tries to rename the repository directories, falls back to
 * copy-and-delete, and stores the new path once it finishes; a lazily created FileMoveProgressBar
 * shows progress.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UILabeledSeparator;

/**
 * Local repositories settings panel
 *
 */
public class LocalRepositorySettingsPanel extends SettingsPanel {

    /**
     * One bundle for all instances; every visible string and the button action's name come from
     * it.
     */
    private static final java.util.ResourceBundle langBundle = Babel.getInstance().
            getLanguageBundle();
    /**
     * Path as read at construction; vetoSave and save compare it with the field text to detect a
     * changed location.
     */
    private String mOldPath;
    private FileMoveProgressBar mProgressBar;
    /**
     * Together with mTotalFilesMoved, this gives the percentage passed to the progress bar in
     * updateFileMoveProgress.
     */
    private int mTotalFilesToMove;
    private int mTotalFilesMoved;
    private ApplicationSettingsDialog parentDialog;

    /**
     * Creates new form LocalRepositorySettings
     */
    public LocalRepositorySettingsPanel(ApplicationSettingsDialog dialog) {
        
        super(dialog);
        parentDialog = dialog;
        // Read before initComponents so the field can be filled right after the widgets exist.
        mOldPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
        initComponents();

        mDirectory.setText(mOldPath);

        // Example: editability true, but the store is connected and local, so the second operand
        // is false and all four controls are locked.
        boolean localEnabled = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository)
                && (!ExtensionFramework.getStore().isConnected() || !ExtensionFramework.getStore().isLocal());

        if (!localEnabled) {
            useLocalRepositories.setEnabled(false);
            mDirectory.setEditable(false);
            mChoose.setEnabled(false);
            userName.setEditable(false);
        }

        // This check is separate from localEnabled, so the path can be locked while the checkbox
        // and user name stay editable.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath)) {
            mDirectory.setEditable(false);
            mChoose.setEnabled(false);
        }

        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUser)) {
            userName.setEditable(false);
        }
        // Either of the two user preferences being non-editable makes the user name read-only.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername)) {
            userName.setEditable(false);
        }
        // This is set before the lowercase filter below is installed, so a stored name keeps its
        // case until it is edited.
        userName.setText(ApplicationProfileDudemeister.instance().getLocalRepositoryDefaultUserUsername());
        // initComponents left the box selected before adding its listener. If the profile says
        // false, this fires a DESELECTED event that disables the fields. If it says true, no event
        // fires and the fields stay enabled.
        useLocalRepositories.setSelected(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled());

        // Lowercases every insert and replace, covering typing, pasting and later setText calls.
        // Example: typing "Admin" stores "admin".
        DocumentFilter df = new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                    throws BadLocationException {
                fb.insertString(offset, text.toLowerCase(), attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
                    throws BadLocationException {
                fb.replace(offset, length, text.toLowerCase(), attr);
            }
        };
        ((AbstractDocument) userName.getDocument()).setDocumentFilter(df);
    }

    
    /**
     * Creates the widgets, wires their listeners to the handler methods below and lays them out;
     * the constructor calls it exactly once.
     */
    private void initComponents() {

        mDirectory = new JTextField();
        jLabel1 = new JLabel();
        mChoose = new JButton();
        jLabel2 = new UILabeledSeparator();
        jLabel3 = new UILabeledSeparator();
        jLabel4 = new JLabel();
        userName = new JTextField();
        useLocalRepositories = new JCheckBox();

        jLabel1.setText(langBundle.getString("Current_Directory:"));

        mChoose.setText("...");
        mChoose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mChooseActionPerformed(evt);
            }
        });

        jLabel2.setText(langBundle.getString("Change_Repository_Path"));

        jLabel3.setText(langBundle.getString("Default_local_user"));

        jLabel4.setText(langBundle.getString("User_name:"));

        // Selected before the item listener is added, so this initial state raises no event.
        useLocalRepositories.setSelected(true);
        useLocalRepositories.setText(langBundle.getString("LocalRepositorySettingsPanel.useLocalRepositories"));
        useLocalRepositories.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                useLocalRepositoriesItemStateChanged(evt);
            }
        });

        // Horizontally, the checkbox and the two separators span the width. The path row and user
        // row are indented 10 pixels, and the directory field stretches while the button stays 34
        // wide.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(useLocalRepositories)
                        .addGap(0, 368, Short.MAX_VALUE))
                    .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addComponent(mDirectory, GroupLayout.DEFAULT_SIZE, 397, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(mChoose, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                                .addGap(12, 12, 12))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(jLabel4)
                                        .addGap(10, 10, 10)
                                        .addComponent(userName, GroupLayout.PREFERRED_SIZE, 225, GroupLayout.PREFERRED_SIZE))
                                    .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Vertically: checkbox, path separator, label, field and button on one baseline, then an
        // 18-pixel gap, the user separator, and the user row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(useLocalRepositories)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(mDirectory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(mChoose))
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(userName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addContainerGap(63, Short.MAX_VALUE))
        );
    }

    /**
     * Opens a directory-only chooser that starts at the current field text. Only an approved,
     * non-null selection replaces the text; cancelling leaves it unchanged.
     */
    private void mChooseActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return langBundle.getString("Directories");
            }
        });
        chooser.setDialogTitle("");
        chooser.setCurrentDirectory(new File(mDirectory.getText()));
        int result = chooser.showDialog(getParent(), langBundle.getString("Ok"));
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                mDirectory.setText(file.getPath());
            }
        }
    }

    /**
     * A control is enabled only when the box is checked and its preferences are editable. Example:
     * selected, LocalRepository editable, path not editable gives a disabled directory field and
     * button, while the user field depends only on its own flag.
     */
    private void useLocalRepositoriesItemStateChanged(ItemEvent evt) {
        boolean selected = evt.getStateChange() == ItemEvent.SELECTED;

        boolean all = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository);
        boolean path = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath);
        boolean username = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername);

        mDirectory.setEnabled(selected && all && path);
        // The button mirrors the field so a locked path cannot be changed through the chooser
        // either.
        mChoose.setEnabled(mDirectory.isEnabled());

        userName.setEnabled(selected && all && username);

    }
    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JButton mChoose;
    private JTextField mDirectory;
    private JCheckBox useLocalRepositories;
    private JTextField userName;
    // End of variables declaration

    @Override
    public boolean vetoSave() {
        //Get the new path, if it has changed check if it exists and create if needed
        File oldFile = new File(mOldPath);
        // File.equals compares pathnames, not the resolved directory, so two spellings of one
        // folder count as a change.
        File newFile = new File(mDirectory.getText());
        if (!oldFile.equals(newFile)) {
            // mkdirs also creates missing parent directories; an existing path is accepted as it
            // is.
            if (!newFile.exists()) {
                boolean ok = newFile.mkdirs();
                if (!ok) {
                    JOptionPane.showMessageDialog(this,
                            langBundle.getString("Failed_to_create_directory."),
                            langBundle.getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                    // Returning true vetoes the save after the error dialog is shown.
                    return true;
                }
            }
        }
        // No veto: the path is unchanged, already exists, or was created.
        return false;
    }

    @Override
    public void save() {
        // Each preference is written only when editable, so a locked value in the profile is never
        // overwritten from the panel.
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository)) {
            ApplicationProfileDudemeister.instance().setLocalRepositoryEnabled(this.useLocalRepositories.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryDefaultUserUsername)) {
            ApplicationProfileDudemeister.instance().setLocalRepositoryDefaultUserUsername(this.userName.getText());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepositoryPath)) {
            //Get the new path
            File oldFile = new File(mOldPath);
            final File newFile = new File(mDirectory.getText());
            if (!oldFile.equals(newFile)) {
                int answer = JOptionPane.showConfirmDialog(
                        parentDialog,
                        langBundle.getString("Would_you_like_to_move_the_existing_repositories_to_the_new_location?"),
                        langBundle.getString("Move_Existing?"),
                        JOptionPane.YES_NO_OPTION);
                // Yes moves the data in the background and stores the path when the worker
                // completes. No stores the path at once and leaves existing repositories in the
                // old location.
                if (answer == JOptionPane.YES_OPTION) {
                    // Creates the progress bar and its dialog on the calling thread before the
                    // worker starts using it.
                    getProgressBar();

                    final SwingWorker<Void, Void> mWorker = new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            // Renaming is tried first. On a failure, moveRepositories handles what
                            // remains in the old folder, because directories already renamed are
                            // no longer listed there.
                            if (!tryRenameFiles(oldFile, newFile)) {
                                moveRepositories(oldFile, newFile);
                            }
                            return null;
                        }

                        @Override
                        protected void done() {
                            // get rethrows any exception from doInBackground, so the new path is
                            // stored only after a successful move.
                            try {
                                get();
                                // Reads the field at completion time, not the value captured in
                                // newFile.
                                ApplicationProfileDudemeister.instance().setLocalRepositoryPath(mDirectory.getText());
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    };
                    mWorker.execute();
                } else {
                    //Set the new path as default
                    ApplicationProfileDudemeister.instance().setLocalRepositoryPath(mDirectory.getText());
                }
            }
        }
    }

    @Override
    public void initButtonAction(Action aAction) {
        // The same key supplies both the button label and its tooltip.
        aAction.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.local"));
        aAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("galvovan.repository.viewer.menu.local"));
        aAction.putValue("iconName", "laptop.png");
    }

    /**
     * Copies each repository into newDirectory under its own name and deletes the original. On an
     * IOException, the directories already moved stay moved, the rest stay put, and the error
     * dialog is queued to the event thread.
     */
    private void moveRepositories(File oldDirectory, File newDirectory) {

        getProgressBar().show();

        // Only repository-like directories without a same-named target are included.
        List<File> toMove = getDirectoriesToMove(oldDirectory, newDirectory);
        mTotalFilesToMove = toMove.size();
        mTotalFilesMoved = 0;
        try {
            //Move each repository by copying it and deleting the original
            for (File file : toMove) {
                FileUtil.copyDirectory(file, new File(newDirectory, file.getName()));
                FileUtil.deltree(file);
            }
            updateFileMoveProgress();
            System.gc();
            getProgressBar().hide();

        } catch (IOException ex) {

            getProgressBar().hide();
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(parentDialog, langBundle.getString("An_I/O_error_occurred_while_moving_files"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            });

        }
    }

    /**
     * Progress is moved divided by total, times 100, truncated. Example: 3 of 4 gives 75. With a
     * total of zero, the float division gives infinity and the cast yields Integer.MAX_VALUE.
     */
    private void updateFileMoveProgress() {
        mTotalFilesMoved++;
        int progress = (int) ((((float) mTotalFilesMoved / (float) mTotalFilesToMove) * 100));
        getProgressBar().setProgress(progress);
    }

    /**
     * A child counts as a repository if it is a directory containing repository.properties or
     * userdir. It is skipped when newDir already has an entry of that name. A null listing yields
     * an empty list.
     */
    private List<File> getDirectoriesToMove(File oldDir, File newDir) {
        List<File> toMove = new ArrayList<File>();
        File[] children = oldDir.listFiles();
        if (children != null) {
            for (File dir : children) {
                if (!dir.isDirectory()) {
                    //Ignore files
                    continue;
                }
                //Check if the file looks like a repository
                File props = new File(dir, "repository.properties");
                File userdir = new File(dir, "userdir");
                if ((props.exists() || userdir.exists())) {
                    //If the new directory already contains this
                    //repository we ignore it
                    File current = new File(newDir, dir.getName());
                    if (!current.exists()) {
                        toMove.add(dir);
                    }
                }
            }
        }
        return toMove;
    }

    /**
     * Creates the bar and its dialog on first use only; later calls return the same instance.
     */
    private FileMoveProgressBar getProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = new FileMoveProgressBar();
            ProgressBarDialog.createDialog(mProgressBar);
        }
        return mProgressBar;
    }

    /**
     * Besides repository.properties and userdir, this also treats a folder with derby.log as a
     * repository. It renames the matches into newPath. It returns false at the first failed
     * rename, leaving earlier renames in place, and true when all succeed or nothing matched.
     */
    private boolean tryRenameFiles(File oldPath, File newPath) {
        File[] dirs;
        List<File> filesToRename;

        filesToRename = new ArrayList<File>();

        dirs = oldPath.listFiles();
        if(dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    //Check whether the directory looks like a repository
                    //that should be moved
                    File derby = new File(dir.getPath() + "/derby.log");
                    File props = new File(dir.getPath() + "/repository.properties");
                    if (derby.exists() || props.exists()) {
                        filesToRename.add(dir);
                    } else {
                        File userDir = new File(dir.getPath() + "/userdir");
                        if (userDir.exists()) {
                            filesToRename.add(dir);
                        }
                    }
                }
            }
        }

        for (File rename : filesToRename) {
            System.gc();

            // Builds the target as newPath plus "/" plus the folder name; renameTo reports failure
            // with false rather than an exception.
            if (!rename.renameTo(new File(newPath + "/" + rename.getName()))) {
                return false;
            }
        }
        System.gc();

        return true;
    }
}
