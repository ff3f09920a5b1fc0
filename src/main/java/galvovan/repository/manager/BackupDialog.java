/*
 * Modal-style dialog that backs up chosen local repositories and color profiles into a single ZIP
 * file with a ".bmb" extension. A table driven by RepositoryModel edits a list of check flags that
 * runs parallel to the repository list. When the user creates a backup, the checked repositories
 * are grouped by name and the user picks an output file. A background thread then writes each
 * repository's data directory and each selected color scheme into the archive. The dialog is
 * disposed as soon as that thread starts, and progress is reported through a lazily created
 * BackupProgressBar until it is marked done.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.colors.ColorProfilesPanel;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class BackupDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Row order of the table; the index i here and in mCheckedRepositories refers to the same
     * repository.
     */
    private final List<MTLocalRepositoryConnection> mRepositories;
    /**
     * One check flag per repository, all starting false, updated by the table's checkbox column.
     */
    private final List<Boolean> mCheckedRepositories;
    /**
     * Copy buffer reused by every storeFile call, so files are streamed 512 bytes at a time.
     */
    private final byte[] buffer = new byte[512];
    
    /**
     * Created on first use by getProgressBar and then reused.
     */
    private BackupProgressBar mProgressBar;
    
    /**
     * Creates new form BackupDialog
     */
    public static void showBackupDialog(final JFrame parent, final List<MTLocalRepositoryConnection> aRepositories) {
        final BackupDialog dialog;
        dialog = new BackupDialog(parent, aRepositories);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
    
    /**
     * initComponents must run first because it creates mRepositoryTable and jScrollPane1, which
     * are configured below.
     */
    private BackupDialog(final JFrame parent, final List<MTLocalRepositoryConnection> aRepositories) {
        super(parent, true);
        initComponents();
        setTitle(langBundle.getString("Backup_repositories"));
        mRepositories = aRepositories;
        mCheckedRepositories = new ArrayList<>();
        for (int i=0; i<mRepositories.size(); i++) {
            mCheckedRepositories.add(false);
        }
        // Replaces the generated placeholder model. Column 0 is capped at 30 pixels because it
        // only holds a checkbox.
        mRepositoryTable.setModel(new RepositoryModel());
        mRepositoryTable.getColumnModel().getColumn(0).setMaxWidth(30);
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder());
    }

    private void hideDialog() {
        dispose();
    }
    
    /**
     * The mediator is registered with a progress dialog parented to this dialog, once, the first
     * time a backup needs it.
     */
    private BackupProgressBar getProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = new BackupProgressBar();
            ProgressBarDialog.createDialog(mProgressBar, this);
        }
        return mProgressBar;
    }
    
    /**
     * Returns null when the user cancels. Otherwise the name gets ".bmb" appended unless it
     * already ends with it, case-sensitively: "nightly" becomes "nightly.bmb" and "x.BMB" becomes
     * "x.BMB.bmb". The chosen directory is remembered under "backupDirectory".
     */
    private File getOutputFile() {
        final JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(final File f) {
                return f.getName().endsWith(".bmb") || f.isDirectory();
            }

            @Override
            public String getDescription() {
                return langBundle.getString("2Pelrabex_BMT_Backup_(*.bmb)");
            }
        });
        String backupPath = ApplicationProperties.getProperty("backupDirectory");
        if (backupPath != null) {
            chooser.setCurrentDirectory(new File(backupPath));
        }
        final int result = chooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            if (!selectedFile.getName().endsWith(".bmb")) {
                selectedFile = new File(selectedFile.getAbsolutePath() + ".bmb");
            }
            ApplicationProperties.setProperty("backupDirectory", selectedFile.getParent());
            return selectedFile;
        }
        return null;
    }
    
    /**
     * Repositories with equal names are collected in one list. The TreeMap orders the archive
     * alphabetically by name. Example: checked A, B, A gives {A:[A, A], B:[B]}, written as "A", "A
     * (2)" and "B".
     */
    private void backup() {
        final Map<String, List<MTLocalRepositoryConnection>> selected;
        selected = new TreeMap<String, List<MTLocalRepositoryConnection>>();
        for (int i=0; i<mRepositories.size(); i++) {
            if (mCheckedRepositories.get(i)) {
                final MTLocalRepositoryConnection repo = mRepositories.get(i);
                List<MTLocalRepositoryConnection> list = selected.get(repo.getName());
                if (list == null) {
                    list = new ArrayList<>();
                    selected.put(repo.getName(), list);
                }
                list.add(repo);
            }
        }
        // With nothing checked, the user is told so and the dialog stays open.
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, 
                    langBundle.getString("No_repositories_selected_for_backup"), 
                    langBundle.getString("No_selected_repositories"), JOptionPane.INFORMATION_MESSAGE);
        } else {
            final File outputFile = getOutputFile();
            if (outputFile == null) {
                return;
            }
            if (outputFile.exists()) {
                final int result = JOptionPane.showConfirmDialog(this, 
                        langBundle.getString("A_backup_file_with_that_name_already_exists_Do_you_want_to_replace_it"), 
                        langBundle.getString("File_already_exists"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Any answer other than Yes, including closing the prompt, returns without
                // writing.
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The archive is written off the event thread. The dialog is disposed right after
            // start, so the backup continues while only the progress dialog is visible.
            new Thread() {
                
                @Override
                public void run() {
                    try {
                        final BackupProgressBar progressBar;
                        progressBar = getProgressBar();
                        progressBar.show(langBundle.getString("Creating_backup"));
                        // jPanel2 is created as a ColorProfilesPanel in initComponents, which
                        // makes this cast hold.
                        runBackup(outputFile, selected, ((ColorProfilesPanel) jPanel2).getSelectedProfiles());
                     } catch (Exception ex) {
                        getProgressBar().hide();
                        ExceptionHandler.show(ex);
                    }
                }
                
            }.start();
            hideDialog();
        }
    }
    
    /**
     * The try-with-resources closes the archive before done() runs, so "Finished" appears only
     * once the file is fully written.
     */
    private void runBackup(final File outputFile, 
            final Map<String, List<MTLocalRepositoryConnection>> selected,
            final List<MTColorSchemeHeader> colorProfiles) throws Exception {
        try (final ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
            for (final List<MTLocalRepositoryConnection> list : selected.values()) {
                for (int i=0; i<list.size(); i++) {
                    final MTLocalRepositoryConnection repo = list.get(i);
                    String name = repo.getName();
                    // Only the second and later repositories with the same name get a suffix,
                    // counting from 2.
                    if (i > 0) {
                        name += " (" + (i+1) + ")";
                    }
                    getProgressBar().setText(langBundle.getString("Adding_") + name + "...");
                    storeRepository(zipStream, repo, name);
                }
            }
            for (final MTColorSchemeHeader colorScheme : colorProfiles) {
                // Each scheme title is URL-encoded, so "My scheme" becomes the entry
                // "My+scheme.clr". The data bytes use the platform's default charset.
                zipStream.putNextEntry(new ZipEntry(encode(colorScheme.getTitle() + ".clr")));
                zipStream.write(colorScheme.expand().getColorSchemeData().getBytes());
                zipStream.closeEntry();
            }
        }
        getProgressBar().done();
    }

    /**
     * Stores the repository's data directory under the given entry name, so the archive root holds
     * one folder per repository.
     */
    private void storeRepository(final ZipOutputStream zipStream, 
            final MTLocalRepositoryConnection repository, final String name) throws IOException, FileNotFoundException {
        storeFile(zipStream, name, repository.getDataSource().getDirectory());
    }
    
    /**
     * Walks the tree depth-first: a directory is added as an empty entry ending in "/", then each
     * child is stored under "name/child". A plain file is copied into its own entry through the
     * shared buffer. The order of children follows File.listFiles, which guarantees no order.
     */
    private void storeFile(final ZipOutputStream zipStream, final String name, 
            final File file) throws IOException, FileNotFoundException {
        if (file.isDirectory()) {
            final ZipEntry entry = new ZipEntry(name + "/");
            zipStream.putNextEntry(entry);
            zipStream.closeEntry();
            for (final File child : file.listFiles()) {
                storeFile(zipStream, name + "/" + child.getName(), child);
            }
        } else {
            final ZipEntry entry = new ZipEntry(name);
            zipStream.putNextEntry(entry);
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                int read = 0;
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                    zipStream.write(buffer, 0, read);
                }
            }
            zipStream.closeEntry();
        }
    }
    
    /**
     * Falls back to the unencoded name if the charset is rejected.
     */
    private String encode(String aName) {
        try {
            return URLEncoder.encode(aName, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            return aName;
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout code. The four-column table model set here is replaced in the
        // constructor.
        mCancelButton = new javax.swing.JButton();
        mCreateBackupButton = new javax.swing.JButton();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        mRepositoryTable = new javax.swing.JTable();
        // The color profile tab. Its selected profiles are read when the backup thread starts.
        jPanel2 = new ColorProfilesPanel(this);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        mCancelButton.setText(langBundle.getString("Cancel"));
        mCancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mCancelButtonActionPerformed(evt);
            }
        });

        mCreateBackupButton.setText(langBundle.getString("Create_backup"));
        mCreateBackupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mCreateBackupButtonActionPerformed(evt);
            }
        });

        mRepositoryTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        mRepositoryTable.setRowHeight(20);
        jScrollPane1.setViewportView(mRepositoryTable);

        jTabbedPane1.addTab(langBundle.getString("Repositories"), jScrollPane1);
        jTabbedPane1.addTab(langBundle.getString("Color_profiles"), jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jTabbedPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 227, Short.MAX_VALUE)
                        .addComponent(mCreateBackupButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(mCancelButton)))
                .addContainerGap())
        );

        // Gives both buttons the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {mCancelButton, mCreateBackupButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jTabbedPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(mCancelButton)
                    .addComponent(mCreateBackupButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void mCreateBackupButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mCreateBackupButtonActionPerformed
        // Validates the selection and, on success, starts the backup and closes the dialog.
        backup();
    }//GEN-LAST:event_mCreateBackupButtonActionPerformed

    private void mCancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mCancelButtonActionPerformed
        // Closes without backing up anything.
        hideDialog();
    }//GEN-LAST:event_mCancelButtonActionPerformed

    // <editor-fold defaultstate="collapsed" desc="Variables">//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JButton mCancelButton;
    private javax.swing.JButton mCreateBackupButton;
    private javax.swing.JTable mRepositoryTable;
    // End of variables declaration//GEN-END:variables

    
    private class RepositoryModel extends AbstractTableModel {

        @Override
        public int getColumnCount() {
            // Column 0 is the check flag and column 1 is the repository name.
            return 2;
        }

        @Override
        public int getRowCount() {
            return mRepositories.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return mCheckedRepositories.get(rowIndex);
            } else {
                return mRepositories.get(rowIndex).getName();
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only column 0 is editable, so every edit stored here is a checkbox value.
            mCheckedRepositories.set(rowIndex, (Boolean) aValue);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Returning Boolean for column 0 makes the table render and edit it as a checkbox.
            if (columnIndex == 0) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                // Header of the checkbox column.
                return " ";
            }
            return langBundle.getString("Repository");
        }
    }
    
    /**
     * Every method here dereferences mDialog, which is assigned only in setProgressBarDialog, so
     * that must happen before show, setText, hide or done.
     */
    public static class BackupProgressBar implements IProgressBarMediator {

        private IProgressBarDialog mDialog;

        /**
         * OK and Cancel both just close the progress dialog. Cancel does not stop a running
         * backup.
         */
        @Override
        public void doOk() {
            mDialog.hideDialog(true);
        }

        @Override
        public void doCancel() {
            mDialog.hideDialog(true);
        }

        @Override
        public void setProgressBarDialog(final IProgressBarDialog aDialog) {
            mDialog = aDialog;
            mDialog.setIndeterminate(true);
            mDialog.setOkButtonVisible(false);
            mDialog.setCancelButtonVisible(false);
        }

        public void show(final String aTitle) {
            mDialog.setDialogTitle(aTitle);
            mDialog.showDialog();
        }
        
        public void setText(final String aText) {
            mDialog.setProgressText(aText);
        }
        
        public void hide() {
            mDialog.hideDialog(true);
        }
        
        /**
         * Switches to a full determinate bar and shows the cancel button relabelled "Close" as the
         * only way to dismiss the finished dialog.
         */
        public void done() {
            mDialog.setIndeterminate(false);
            mDialog.setProgress(100);
            mDialog.setCancelButtonText(langBundle.getString("Close"));
            mDialog.setCancelButtonVisible(true);
            mDialog.setProgressText(langBundle.getString("Finished"));
        }
    }
}
