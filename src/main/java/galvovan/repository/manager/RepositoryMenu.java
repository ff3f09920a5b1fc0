/*
 * Builds the repository window's menu bar of File, Edit, Tools and Help menus. Repository and
 * folder items come from the shared RepositoryActions looked up by ActionID, so their state lives
 * there. Settings, admin tool, support, license, about, shortcuts and exit actions are created
 * here and open dialogs owned by the manager. Profile flags decide which optional items appear,
 * extension services may add Help items, and icons are loaded from icon:o16/ URLs.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;

public class RepositoryMenu {

    /**
     * Resolved when the menu object is created; every label is read from it during createMenu.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    private final RepositoryManager manager;
    private final RepositoryActions actions;
    
    public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
        this.manager = manager;
        this.actions = actions;
    }
    
    /**
     * Builds a new menu bar on each call; the manager's constructor calls it while setting up its
     * frame.
     */
    public JMenuBar createMenu() {
        
        JMenuBar menuBar = new JMenuBar();
    
        // File menu
        JMenu fileMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.file")); //$NON-NLS-1$
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));

        fileMenu.addSeparator();
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        // Folder items appear only when the profile enables the local folder view.
        if(ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
            fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_FOLDER));
        }
        fileMenu.addSeparator();
        fileMenu.add(createExitAction());

        menuBar.add(fileMenu);

        // Edit menu
        JMenu editMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.edit")); //$NON-NLS-1$
        editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
        editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        editMenu.addSeparator();
        // The folder items bring their own trailing separator, so Workspaces stays separated
        // whether or not they are shown.
        if(ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
            editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_FOLDER));
            editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
            editMenu.addSeparator();
        }
        editMenu.add(actions.getAction(RepositoryActions.ActionID.WORKSPACES));
        menuBar.add(editMenu);
        
        // Tools menu
        JMenu toolsMenu = new JMenu(langBundle.getString("Tools"));
        // Records whether any backup or restore item was added; only then is a second separator
        // placed between the admin tool and Settings.
        boolean added = false;
        // All three backup and restore items also require the local repository itself to be
        // enabled.
        if(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryBackupEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
            }
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
            }
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreDemoEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
            }
        }
        // The admin tool item is always listed; whether it can be used is decided per platform
        // below.
        Action adminToolAction = createAdminToolAction();
        toolsMenu.addSeparator();
        toolsMenu.add(adminToolAction);
        // Enabled only when the tool exists: on Windows as ModelingToolAdministrator.exe in the
        // working directory, on macOS as PlugIns/admintool.app in the parent of the working
        // directory, and never on other platforms.
        if(Application.WINDOWS) {
            adminToolAction.setEnabled(new File(System.getProperty("user.dir"), //$NON-NLS-1$
                    "ModelingToolAdministrator.exe").isFile()); //$NON-NLS-1$
        } else if(Application.MAC_OS_X) {
            adminToolAction.setEnabled(new File(new File(System.getProperty("user.dir")).getParentFile(), //$NON-NLS-1$
                    "/PlugIns/admintool.app").isDirectory()); //$NON-NLS-1$
        } else {
            adminToolAction.setEnabled(false);
        }
        if(added) {
            toolsMenu.addSeparator();
        }
        toolsMenu.add(createSettingsAction());
        
        menuBar.add(toolsMenu);
        
        // Help menu
        JMenu helpMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.help")); //$NON-NLS-1$
        helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
        helpMenu.add(createShortcutsAction());
        helpMenu.add(createSupportInformationAction());
        helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
        helpMenu.addSeparator();
        List<JMenuItem> otherItems = new ArrayList<JMenuItem>();
        // Every registered HelpActionProvider may contribute items; they are collected first so
        // the closing separator is added only when at least one exists.
        for (HelpActionProvider provider : ExtensionFramework.getServices(HelpActionProvider.class)) {
            otherItems.addAll(provider.getHelpItems());
        }
        if(!otherItems.isEmpty()) {
            for (JMenuItem item : otherItems) {
                helpMenu.add(item);
            }
            helpMenu.addSeparator();
        }
        helpMenu.add(createLicenseAction());
        helpMenu.add(createAboutDialogAction());

        menuBar.add(helpMenu);
        
        return menuBar;
    }
    
    
    
    private Action createSettingsAction() {
        // Opens the settings dialog owned by and centred over the manager.
        Action ret = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }    
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Settings")); //$NON-NLS-1$
        ret.putValue(Action.NAME, langBundle.getString("Settings...")); //$NON-NLS-1$
        ret.putValue(Action.SMALL_ICON, createIcon("wrench.png")); //$NON-NLS-1$
        return ret;
    }
    
    private Action createAdminToolAction() {
        Action ret = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Launches the tool from the same location the menu checks. On Windows the
                    // path is wrapped in quotes so spaces in it do not split the command, and on
                    // macOS the bundle is started with open. Other platforms run nothing, matching
                    // the disabled item.
                    if(Application.WINDOWS) {
                        Runtime.getRuntime().exec("\"" +   //$NON-NLS-1$
                                new File(System.getProperty("user.dir"), "ModelingToolAdministrator.exe").getAbsolutePath() + //$NON-NLS-1$ //$NON-NLS-2$
                                "\""); //$NON-NLS-1$
                    } else if(Application.MAC_OS_X){
                        ProcessBuilder builder = new ProcessBuilder("open", //$NON-NLS-1$
                            new File(new File(System.getProperty("user.dir")).getParentFile(), //$NON-NLS-1$
                                "/PlugIns/admintool.app").getAbsolutePath()); //$NON-NLS-1$
                        builder.start();
                    }
                } catch (IOException ex) {
                    // A failed launch is only logged; no message is shown.
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, null, ex);
                }
            } 
            
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("AdminTool")); //$NON-NLS-1$
        ret.putValue(Action.NAME, langBundle.getString("AdminTool...")); //$NON-NLS-1$
        ret.putValue(Action.SMALL_ICON, createIcon("tools.png")); //$NON-NLS-1$
        return ret;
    }
   
    private Action createSupportInformationAction() {
        Action action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                // Packed before centring, so the location is computed from the dialog's final
                // size.
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }

        };
        action.putValue(Action.NAME, langBundle.getString("repository.manager.help.menu.support")); //$NON-NLS-1$ 
        action.putValue(Action.SMALL_ICON, createIcon("user_message.png")); //$NON-NLS-1$
        return action;
    }
   
    private Action createAboutDialogAction() {
        Action action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }

        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.about")); //$NON-NLS-1$
        action.putValue(Action.SMALL_ICON, createIcon("about.png")); //$NON-NLS-1$
        return action;
    }

    private Action createLicenseAction(){
        Action action = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    LicenseInfoDialog dialog = new LicenseInfoDialog(manager, true);
                    dialog.setLocationRelativeTo(manager);
                    dialog.setVisible(true);
                }

            };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.licenseKey"));
        action.putValue(Action.SMALL_ICON, createIcon("key2.png")); //$NON-NLS-1$
        return action;
    }

    private Action createShortcutsAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("ShortcutsDialog.title")); //$NON-NLS-1$
        action.putValue(Action.SMALL_ICON, createIcon("keyboard_key_a.png")); //$NON-NLS-1$ 
        return action;
    }
    
    private Action createExitAction() {
        Action action = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Takes the same shutdown path as closing the window.
                manager.exit();
            }

        };
        String title = langBundle.getString("galvovan.repository.viewer.menu.exit"); //$NON-NLS-1$
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        action.putValue(Action.SMALL_ICON, createIcon("door_exit.png")); //$NON-NLS-1$
        return action;
    }
    
    private Icon createIcon(String name) {
        try {
            // Building an icon: URL needs a handler registered for that protocol; without one, or
            // for any other malformed URL, the method returns null and the action shows no icon.
            return new ImageIcon(new URL("icon:o16/" + name)); //$NON-NLS-1$
        } catch (MalformedURLException ex) {
            return null;
        }
    }    

}
