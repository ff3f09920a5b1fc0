/*
 * Builds one Swing Action for each ActionID and keeps them in an EnumMap, so every view, toolbar
 * and menu shares the same instances. When an action fires, it calls the matching method on
 * whatever manager.getCurrentView() returns at that moment, so a single action object serves
 * whichever view is current. Each action is created disabled with a localized name, a tooltip and
 * an optional icon. Views such as LocalRepositorySourceView then turn them on through getAction.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public class RepositoryActions {

    /**
     * Keys for the actions. The constructor puts one entry for each of the 13 constants, so adding
     * a constant also needs a matching map.put, or getAction returns null for it.
     */
    public static enum ActionID {

        NEW_REPOSITORY,
        NEW_FOLDER,
        OPEN_REPOSITORY,
        RENAME_REPOSITORY,
        RENAME_FOLDER,
        REMOVE_REPOSITORIES,
        REMOVE_FOLDER,
        TOGGLE_FOLDERS,
        REFRESH,
        WORKSPACES,
        BACKUP_REPOSITORIES,
        RESTORE_REPOSITORIES,
        RESTORE_DEMO_REPOSITORY
    }
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * An EnumMap keyed by ActionID, filled only in the constructor.
     */
    private Map<ActionID, Action> map = new EnumMap<ActionID, Action>(ActionID.class);

    public RepositoryActions(final RepositoryManager manager) {

        // The view is looked up on every event rather than captured once, so switching tabs in the
        // manager redirects the same action to the newly current view.
        Action a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().createRepository();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.new"),
                "plus.png", false);
        map.put(ActionID.NEW_REPOSITORY, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().createFolder();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.newFolder"),
                "folder_add.png", false);
        map.put(ActionID.NEW_FOLDER, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().openRepository();
            }
        };

        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.open"),
                "magnifying_glass.png", false);
        map.put(ActionID.OPEN_REPOSITORY, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().renameRepository();
            }
        };

        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.rename"),
                "pencil.png", false);
        map.put(ActionID.RENAME_REPOSITORY, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().renameFolder();
            }
        };

        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.renameFolder"),
                "folder_edit.png", false);
        map.put(ActionID.RENAME_FOLDER, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().removeRepositories();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.remove"),
                "delete.png", false);
        map.put(ActionID.REMOVE_REPOSITORIES, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().removeFolder();
            }
        };

        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.removeFolder"),
                "folder_delete.png", false);
        map.put(ActionID.REMOVE_FOLDER, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().reload();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.refreshView"),
                "refresh.png", false);
        map.put(ActionID.REFRESH, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().editWorkspaces();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"),
                "clock.png", false);
        map.put(ActionID.WORKSPACES, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().backupRepositories();
            }
        };
        // A null icon name skips the SMALL_ICON step, so the backup and both restore actions have
        // text only.
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.backup"),
                null, false);
        map.put(ActionID.BACKUP_REPOSITORIES, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().restoreRepositories();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.restore"),
                null, false);
        map.put(ActionID.RESTORE_REPOSITORIES, a);

        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().restoreDemoRepository();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"),
                null, false);
        map.put(ActionID.RESTORE_DEMO_REPOSITORY, a);

        // This action only forwards to toggleFolderView. Its selected state is set by
        // LocalRepositorySourceView.createToolBar from the model's isShowFolders().
        a = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.getCurrentView().toggleFolderView();
            }
        };
        setActionProperties(a,
                langBundle.getString("galvovan.repository.viewer.menu.switchLocalView"),
                "folders.png", false);
        map.put(ActionID.TOGGLE_FOLDERS, a);
    }

    /**
     * EnumMap.get returns null for an id that has no entry.
     */
    public Action getAction(ActionID id) {
        return map.get(id);
    }

    /**
     * The same title is used for both the display name and the tooltip.
     */
    private void setActionProperties(Action action, String title,
            String icon, boolean enabled) {
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        if (icon != null) {
            try {
                // Icons load from an "icon:o16/" URL plus the file name. If that URL cannot be
                // constructed, the action is simply left without an icon.
                action.putValue(Action.SMALL_ICON, new ImageIcon(new URL(
                        "icon:o16/" + icon)));
            }
            catch (MalformedURLException ex) {
            }
        }
        // Every caller passes false, so each action starts disabled until a view enables it.
        action.setEnabled(enabled);
    }
}
