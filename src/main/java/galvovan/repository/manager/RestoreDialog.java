/*
 * Lets the user pick a .bmb backup, which is read as a zip archive, and lists the top-level
 * repository folders it holds in an editable table. Each listed repository can be restored under
 * the repository path, optionally under a new name. showRestoreDialog picks the file and collects
 * the folder names, and the constructor builds three lists that share row indexes and that
 * RestoreModel edits in place. restore asks before overwriting existing repositories, hides the
 * dialog and runs runRestore on a background thread behind a progress dialog. runRestore first
 * copies .clr color profiles that are not yet present, then extracts every entry of a checked
 * repository under its new name, skipping paths that resolve outside their target folder.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class RestoreDialog extends UIDialog {
   
   /**
    * Loaded once for the class; every label, title and message in the dialog comes from this
    * bundle.
    */
   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
   
   private String mRepositoryPath;               // Repository path
   private File mInputFile;                      // The bmb file
   private List<String> mExistingRepositories;   // All existing repositories of the repository path
   /**
    * Row i of this list, mNewRepositories and mCheckedRepositories all describe one repository;
    * runRestore maps an entry's original folder to its row through indexOf on this list.
    */
   private List<String> mRepositoriesInFile;     // All repositories in the file (original name)
   private List<String> mNewRepositories;        // All repositories to restore (new name if changed)
   private List<Boolean> mCheckedRepositories;   // Selected or not
   /**
    * Created lazily by getProgressBar; runRestore calls setText on the field directly, which works
    * because restore's thread has already called getProgressBar.
    */
   private RestoreProgressBar mProgressBar;
   private LocalRepositorySourceModel model;
   
   /**
    * Copy buffer reused for every extracted file, 512 bytes per read.
    */
   private byte buffer[] = new byte[512];
   
   private JScrollPane jScrollPane1;
   private JButton mCancelButton;
   private JTable mRepositoryTable;
   private JButton mRestoreButton;
   
   /**
    * Shows The restore dialog. The file to restore is selected by
    * using a file chooser.
    * 
    * @param aParent   The parent frame (can be null).
    * @param aRepositoryPath The path of the repository (abs. path in fs).
    * @param aExistingRepositories The names of all existing repositories.
    */
   public static void showRestoreDialog(JFrame aParent, LocalRepositorySourceModel model, String aRepositoryPath, 
         List<String> aExistingRepositories) {
      
      // Null when the chooser is cancelled, in which case nothing else happens.
      File file = getInputFile();
      if(file == null) {
         return;
      }
      
      // A failure reading the archive or building the dialog is only logged, and no dialog is
      // shown.
      try {
         List<String> repositories = readRepositories(file);
         RestoreDialog dialog = new RestoreDialog(aParent, model, aRepositoryPath, aExistingRepositories, 
               file, repositories);
         dialog.setLocationRelativeTo(aParent);
         dialog.setVisible(true);
      }
      catch(Exception ex) {
         Logger.getLogger(RestoreDialog.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   /**
    * Reads all repositories from the given file.
    * 
    * @param aFile The input file
    * @return A list of repositories (Strings).
    * @throws FileNotFoundException
    * @throws IOException 
    */
   private static List<String> readRepositories(File aFile) throws FileNotFoundException, IOException {
      
      try (ZipInputStream zipStream = 
              new ZipInputStream(new BufferedInputStream(new FileInputStream(aFile)))) {
         
         // A set, because every directory entry of one repository yields the same first segment:
         // "Alpha/" and "Alpha/img/" both give "Alpha". The HashSet does not keep archive order,
         // so table rows can appear in any order.
         Set<String> repositories = new HashSet<String>();
         ZipEntry entry = null;
         // Only directory entries are counted, so a repository stored only as file entries would
         // not be listed.
         while((entry = zipStream.getNextEntry()) != null) {
            if(entry.isDirectory()) {
               String name = entry.getName();
               String repository = name.substring(0, name.indexOf("/"));
               repositories.add(repository);
            }
         }
         
         return new ArrayList<String>(repositories);
      }
   }
   
   private static File getInputFile() {
      
      JFileChooser chooser = new JFileChooser();
      // Shows .bmb files, plus folders so the user can navigate.
      chooser.setFileFilter(new FileFilter() {
         public boolean accept(File f) {
            return (f.getName().endsWith(".bmb") || f.isDirectory());
         }
         public String getDescription() {
            return langBundle.getString("2Pelrabex_BMT_Backup_(*.bmb)");
         }
      });
      
      // Opens in the folder used last time, kept in the application properties.
      String backupPath = ApplicationProperties.getProperty("backupDirectory");
      if(backupPath != null) {
         chooser.setCurrentDirectory(new File(backupPath));
      }
      
      int result = chooser.showOpenDialog(null);
      if(result == JFileChooser.APPROVE_OPTION) {
         File selectedFile = chooser.getSelectedFile();
         // A typed name without the extension gets it appended: "backup" becomes "backup.bmb". If
         // that file does not exist, readRepositories throws and the error is only logged.
         if(!selectedFile.getName().endsWith(".bmb")) {
            selectedFile = new File(selectedFile.getAbsolutePath()+".bmb");
         }
         // Remembers the chosen folder for the next backup or restore.
         ApplicationProperties.setProperty("backupDirectory", selectedFile.getParent());
         return selectedFile;
      }
      else {
         return null;
      }
   }
   
   private RestoreDialog(JFrame parent, LocalRepositorySourceModel model, String aRepositoryPath, 
         List<String> aExistingRepositories, File aInputFile, List<String> aRepositoriesInFile) {
      // Modal, so setVisible(true) in showRestoreDialog blocks until the dialog is hidden.
      super(parent, true);
      initComponents();
      setTitle(langBundle.getString("Restore_Backup"));
      
      this.model = model;
      mRepositoryPath = aRepositoryPath;
      mInputFile = aInputFile;
      mExistingRepositories = aExistingRepositories;
      mRepositoriesInFile = aRepositoriesInFile;
      mNewRepositories = new ArrayList<String>();
      mCheckedRepositories = new ArrayList<Boolean>();
      
      // Every repository starts checked and under its original name.
      for(String repositoryInFile : aRepositoriesInFile) {
         mNewRepositories.add(repositoryInFile);
         mCheckedRepositories.add(true);
      }
      
      // Replaces the placeholder model from initComponents, then narrows column 0 to 30 pixels for
      // the checkbox.
      mRepositoryTable.setModel(new RestoreModel());
      mRepositoryTable.getColumnModel().getColumn(0).setMaxWidth(30);
   }

   private RestoreProgressBar getProgressBar() {
      if (mProgressBar == null) {
         mProgressBar = new RestoreProgressBar();
         ProgressBarDialog.createDialog(mProgressBar);
      }
      return mProgressBar;
   }   
   
   private void restore() {
      
      // Need to check if a repository will be overwritten.
      Iterator<String> nameIt = mNewRepositories.iterator();
      Iterator<Boolean> checkedIt = mCheckedRepositories.iterator();
      while(nameIt.hasNext()) {
         String repository = nameIt.next();
         boolean checked = checkedIt.next();
         if(checked && mExistingRepositories.contains(repository)) {
            
            String msg = String.format(langBundle.getString("A_repository_with_the_name_x_already_exists"), repository);
            int result = JOptionPane.showConfirmDialog(this, msg, 
                  langBundle.getString("Overwrite_existing_repository?"), JOptionPane.YES_NO_OPTION);
            
            // A single "No", or closing the question, cancels the whole restore and leaves this
            // dialog open. "Yes" only moves on to the next name.
            if(result != JOptionPane.YES_OPTION) {
               return;
            }
         }
      }
      
      // Extraction runs off the event thread so the progress dialog can show and update, and it
      // pauses half a second before starting.
      new Thread() {
         @Override
	  public void run() {
	     try {
		getProgressBar().show(langBundle.getString("Restoring_backup"));
                Thread.sleep(500);
                
		// runRestore either returns true or throws, so the model reloads whenever no exception
		// occurs.
		if(runRestore()) {
                   RestoreDialog.this.model.reload();
                }
	     }
	     catch(InterruptedException ex) {
	     }
	     catch(Exception ex) {
	       ExceptionHandler.show(ex);
	     }
	     finally {
		getProgressBar().hide();
	      }
           }
      }.start();
      // Runs right after the thread starts: the modal dialog closes while extraction continues in
      // the background.
      setVisible(false);
   }
   
   private boolean runRestore() throws Exception {
      
      // ZipFile allows the entries to be enumerated twice, once for color profiles and once for
      // repositories.
      ZipFile zipFile = new ZipFile(mInputFile);

      // Handle all color profiles.
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      // Color profiles go under the settings folder named by this system property.
      File path = new File(System.getProperty("2c8.appdata.settings")+"/color profiles");
      
      while(entries.hasMoreElements()) {
         ZipEntry entry = entries.nextElement();
         String name = entry.getName();
         
         if(!name.endsWith(".clr")) {
            continue;
         }

         // Entry names are URL-decoded, so "my%20profile.clr" becomes "my profile.clr".
         name = decode(name);
         
         File f = new File(path, name);
         
         // Skips a profile whose decoded name resolves outside the color profiles folder.
         if(!isInside(path, f)) {
            continue;
         }
         
         // Existing profiles are never overwritten.
         if(f.exists()) {
            continue;
         }
         else {
            // Creates the missing parent folders, and copies only if the parent folder then
            // exists.
            f.getParentFile().mkdirs();
            if(f.getParentFile().isDirectory()) {
               InputStream is = zipFile.getInputStream(entry);
               FileUtil.copy(is, f);
            }
         }
      }
      
      // Traverse all entries
      mProgressBar.setText(langBundle.getString("Restoring_repositories..."));
      
      // Second pass with a fresh enumeration, because the first one is used up.
      entries = zipFile.entries();
      while(entries.hasMoreElements()) {
         
         ZipEntry entry = entries.nextElement();
         String name = entry.getName();
         
         // Skip all color profiles and .publish files.
         if(name.endsWith(".clr") || name.endsWith(".publish")) {
            continue;
         }
         
         String repository = name.substring(0, name.indexOf("/"));
         int index = mRepositoriesInFile.indexOf(repository);

         // Skips entries whose first folder is not among the listed repositories.
         if(index == -1) {
            continue;
         }
         
         String newRepository = mNewRepositories.get(index);
         // Swaps the first segment for the row's name: "Alpha/img/a.png" restored as "Beta"
         // becomes "Beta/img/a.png".
         String newName = newRepository + name.substring(name.indexOf("/"));
         
         // Rows the user unchecked are skipped entirely.
         if(mCheckedRepositories.get(index)) {
            
            File repositoryBase = new File(mRepositoryPath);
            
            // Restore a directory or file.
            if(entry.isDirectory()) {
               File newDir = new File(mRepositoryPath+"/"+newName);
               // A new name such as "../x" would resolve outside the repository path; such entries
               // are skipped.
               if(!isInside(repositoryBase, newDir)) {
                  continue;
               }
               // mkdir creates only the last level, so a folder is created only if its parent
               // already exists on disk or came from an earlier entry.
               newDir.mkdir();
            }
            else {
               File newFile = new File(mRepositoryPath+"/"+newName);
               if(!isInside(repositoryBase, newFile)) {
                  continue;
               }
               // FileOutputStream truncates an existing file, so restored files replace current
               // ones.
               try(OutputStream output = new BufferedOutputStream(new FileOutputStream(newFile))) {
                  try(InputStream input = new BufferedInputStream(zipFile.getInputStream(entry))) {
                     int read = 0;
                     while((read = input.read(buffer, 0, buffer.length)) != -1) {
                        output.write(buffer, 0, read);
                     }
                  }
               }
            }
         }
      }
      
      // Switches the progress dialog to its finished state with a Close button.
      getProgressBar().done();
      return true;
   }
   
   private static boolean isInside(File aBase, File aFile) throws IOException {
      // Canonical paths resolve ".." and links before comparing, so "base/../x" counts as outside.
      String base = aBase.getCanonicalPath();
      String target = aFile.getCanonicalPath();
      // The trailing separator stops sibling folders from matching: with base "/r", "/r2/x" fails
      // because the prefix is "/r/".
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(prefix);
   }
   
   private String decode(String aName) {
      try {
         // URL-decoding also turns "+" into a space; if decoding throws, the raw name is kept.
         return URLDecoder.decode(aName, "utf-8");
      } catch (Exception ex) {
         return aName;
      }
   }
   
   @SuppressWarnings("unchecked")
   private void initComponents() {

      mCancelButton = new JButton();
      mRestoreButton = new JButton();
      jScrollPane1 = new JScrollPane();
      mRepositoryTable = new JTable();

      // Closing the window disposes the dialog instead of just hiding it.
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      mCancelButton.setText(langBundle.getString("Cancel"));
      mCancelButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            mCancelButtonActionPerformed(evt);
         }
      });

      mRestoreButton.setText(langBundle.getString("Restore"));
      mRestoreButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            mRestoreButtonActionPerformed(evt);
         }
      });

      // Placeholder model that the constructor replaces with RestoreModel.
      mRepositoryTable.setModel(new DefaultTableModel(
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

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
               .addGap(0, 262, 32767)
               .addComponent(mRestoreButton)
               .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
               .addComponent(mCancelButton, -2, 80, -2))
            .addComponent(jScrollPane1, -1, 428, 32767))
            .addContainerGap())
      );

      // Gives both buttons the same width.
      layout.linkSize(0, new Component[] {mCancelButton, mRestoreButton});

      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jScrollPane1, -1, 281, 32767)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(mCancelButton)
            .addComponent(mRestoreButton))
            .addContainerGap())
      );

      pack();
   }


   private void mRestoreButtonActionPerformed(ActionEvent evt) {
      restore();
   }                                              

   private void mCancelButtonActionPerformed(ActionEvent evt) {
      // Only hides the dialog, which returns control to showRestoreDialog because the dialog is
      // modal.
      setVisible(false);
   }
   
   /**
    * Column 0 is a checkbox bound to mCheckedRepositories and column 1 is a name bound to
    * mNewRepositories. Edits go straight into the lists that restore and runRestore read.
    */
   private class RestoreModel extends AbstractTableModel {
      
      public int getColumnCount() {
         return 2;
      }

      public int getRowCount() {
         return mNewRepositories.size();
      }

      public Object getValueAt(int rowIndex, int columnIndex) {
         if(columnIndex == 0) {
            return mCheckedRepositories.get(rowIndex);
         }
         else {
            return mNewRepositories.get(rowIndex);
         }
      }

      public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
         if(columnIndex == 0) {
            mCheckedRepositories.set(rowIndex, (Boolean)aValue);
         }
         else {
            // Names are trimmed, but empty or duplicate names are not rejected here.
            mNewRepositories.set(rowIndex, ((String)aValue).trim());
         }
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
         if(columnIndex == 0) {
            return Boolean.class;
         }
         else {
            return String.class;
         }
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         // Every cell can be edited, both the checkbox and the name.
         return true;
      }

      @Override
      public String getColumnName(int column) {
         if(column == 0) {
            // Blank header for the checkbox column.
            return " ";
         }
         else {
            return langBundle.getString("Repository");
         }
      }
   };
   
   /**
    * Drives the progress dialog: the bar is indeterminate and has no buttons until done() shows
    * the Close button.
    */
   public static class RestoreProgressBar implements IProgressBarMediator {

      private IProgressBarDialog mDialog;

      @Override
	  public void doOk() {
	// The OK button, relabelled Close by done(), hides the dialog.
	mDialog.hideDialog(true);
      }

      @Override
	  public void doCancel() {
      }

      @Override
	  public void setProgressBarDialog(IProgressBarDialog aDialog) {
	mDialog = aDialog;
	// The dialog is set up as soon as it is attached: indeterminate and with both buttons hidden.
	mDialog.setIndeterminate(true);
	mDialog.setOkButtonVisible(false);
	mDialog.setCancelButtonVisible(false);
      }

      public void show(String aTitle) {
	mDialog.setDialogTitle(aTitle);
        // The first message matches the color profile pass that runRestore runs first.
        mDialog.setProgressText(langBundle.getString("Restoring_HTML_and_color_profiles..."));
	mDialog.showDialog();
      }
      
      public void setText(String aText) {
         mDialog.setProgressText(aText);
      }

      public void hide() {
	mDialog.hideDialog(true);
      }

      public void done() {
	// Replaces the indeterminate bar with a full one.
	mDialog.setIndeterminate(false);
	mDialog.setProgress(100);
	mDialog.setOKButtonText(langBundle.getString("Close"));
	mDialog.setOkButtonVisible(true);
	mDialog.setOkButtonEnabled(true);
        mDialog.setProgressText(langBundle.getString("Finished"));
      }
   }
}
