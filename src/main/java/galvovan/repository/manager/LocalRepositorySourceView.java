/*
 * Drives the local-repository tab of the repository manager: it maps the current selection to the
 * shared RepositoryActions, builds its toolbar and context menu, and forwards backup and restore
 * to dialogs and the model. Two listeners keep the enabled state current, one for the view's
 * "selection" property and one for the model's "showFolders" property, and dispose must unregister
 * both. Activation first detaches any data source connection from the store on a background
 * thread, then enables the actions on the event thread.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.ui.UIToolBar;

public class LocalRepositorySourceView extends RepositorySourceView {

	private final ResourceBundle langBundle = Babel.getInstance()
			.getLanguageBundle();

	/**
	 * Kept in a field so that dispose can unregister the same instance the constructor added to
	 * this view's "selection" property.
	 */
	private final PropertyChangeListener selectionListener;

	/**
	 * Kept for dispose as well; it is registered on the model, not on the view.
	 */
	private final PropertyChangeListener foldersListeners;

	public LocalRepositorySourceView(
			final LocalRepositorySourceModel sourceModel,
			RepositoryActions actions) {
		super(sourceModel, actions);

		addPropertyChangeListener("selection",
				selectionListener = new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent evt) {
						updateActions((Selection) evt.getNewValue());
					}
				});

		// NEW_REPOSITORY and NEW_FOLDER depend on isShowFolders(), so toggling folders must
		// recompute them even when the selection has not changed.
		sourceModel.addPropertyChangeListener(
				"showFolders",
				foldersListeners = new PropertyChangeListener() {

					public void propertyChange(PropertyChangeEvent evt) {
						// refresh actions when folder visibility changes
						updateActions(getSelection());
					}
				});
	}

	/**
	 * The constructor hands a LocalRepositorySourceModel to the superclass, so this cast relies on
	 * getModel returning that model.
	 */
	public LocalRepositorySourceModel getModel() {
		return (LocalRepositorySourceModel) super.getModel();
	}

	@Override
	String getTitle() {
		return langBundle.getString("galvovan.repository.viewer.localTab");
	}

	@Override
	void activate() {
		// Clearing the store's connection runs in doInBackground, off the event thread, and done()
		// then runs on the event thread, where the Swing actions are changed.
		new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				if (getModel().getStore().getConnection() != null) {
					getModel().getStore().setDataSourceConnection(null);
				}
				return null;
			}

			@Override
			protected void done() {
				// get() rethrows any failure from doInBackground, and it is wrapped in a
				// RuntimeException. The finally block still runs before that exception leaves
				// done(), so the view is activated and its actions enabled even when detaching
				// failed.
				try {
					get();
				}
				catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				finally {
					// updateActions does nothing unless isActive() is true, so it is called only
					// after super.activate(), not before.
					LocalRepositorySourceView.super.activate();
					getActions().getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES)
							.setEnabled(true);
					getActions().getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES)
							.setEnabled(true);
					getActions().getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY)
							.setEnabled(true);
					getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS)
							.setEnabled(true);
					getActions().getAction(RepositoryActions.ActionID.REFRESH).setEnabled(true);
					updateActions(getSelection());

					createOnActivate();
					openOnActivate();
				}
			}
		}.execute();

	}

	@Override
	void dispose() {
		super.dispose();
		// Without removing the model listener, later "showFolders" changes would still call
		// updateActions on this disposed view.
		removePropertyChangeListener(
				"selection",
				selectionListener);

		getModel().removePropertyChangeListener(
				"showFolders",
				foldersListeners);

	}

	@Override
	JPopupMenu getPopupMenu(Selection selection) {
		JPopupMenu menu = new JPopupMenu();

		// The cases are tested in order: empty, single folder, single repository, several
		// repositories. A selection that matches none of them gets an empty menu. With folders
		// hidden, an empty selection offers only NEW_REPOSITORY.
		if (getSelection().isEmpty()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
			if (getModel().isShowFolders())
				menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
		}
		else if (getSelection().isSingleFolder()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
		}
		else if (getSelection().isSingleRepository()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
			menu.addSeparator();
			menu.add(getActions().getAction(RepositoryActions.ActionID.WORKSPACES));
		}
		else if (getSelection().isRepositories()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
		}

		return menu;
	}

	@Override
	void backupRepositories() {
		BackupDialog.showBackupDialog(getParentFrame(),
				getModel().getAllRepositories());
	}

	@Override
	void restoreDemoRepository() {
		getModel().restoreDemoRepository();
	}

	@Override
	void restoreRepositories() {
		// get a list of existing repositories
		List<String> existing = new ArrayList<String>();
		// Only the names of the root repositories are collected, and they are passed to the
		// restore dialog together with the absolute source directory path.
		for (MTLocalRepositoryConnection rep : getModel()
				.getRootRepositories()) {
			existing.add(rep.getName());
		}

		RestoreDialog.showRestoreDialog(getParentFrame(), getModel(),
				getModel().getSourceDirectory().getAbsolutePath(), existing);
	}

	@Override
	UIToolBar createToolBar() {
		UIToolBar bar = super.createToolBar();

		bar.setFloatable(false);
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));

		// Folder buttons, including the toggle, are added only when the model has folders enabled.
		// Otherwise the toolbar holds the four repository actions, a separator and REFRESH.
		if (getModel().isFoldersEnabled()) {
			bar.addSeparatorLeft();
			bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
			bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
			bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
			Action toggleFoldersAction = getActions().getAction(
					RepositoryActions.ActionID.TOGGLE_FOLDERS);
			bar.addLeft(new JToggleButton(toggleFoldersAction));
			// A JToggleButton built from an Action follows its SELECTED_KEY value, so this sets
			// the button's pressed state to match isShowFolders().
			toggleFoldersAction.putValue(Action.SELECTED_KEY, Boolean
					.valueOf(getModel().isShowFolders()));
		}
		bar.addSeparatorLeft();
		bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REFRESH));

		return bar;
	}

	private void updateActions(Selection selection) {
		if (isActive()) {
			// With folders shown, a new repository needs a target: for example, one selected
			// folder gives true, while one selected repository gives false. With folders hidden,
			// it is always enabled.
			getActions()
					.getAction(RepositoryActions.ActionID.NEW_REPOSITORY)
					.setEnabled(
							getModel().isShowFolders() ? selection
									.isSingleFolder()
									|| selection.isEmpty() : true);

			getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY).setEnabled(
					selection.isSingleRepository());
			getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY).setEnabled(
					selection.isSingleRepository());
			getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES).setEnabled(
					selection.isRepositories());

			getActions().getAction(RepositoryActions.ActionID.WORKSPACES).setEnabled(
					selection.isSingleRepository());

			// A new folder needs folders to be shown and either nothing selected or exactly one
			// folder selected.
			getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER).setEnabled(
					getModel().isShowFolders()
							&& (selection.isSingleFolder() || selection
									.isEmpty()));

			// The root folder can be neither renamed nor removed.
			boolean isNonRootFolder = selection.isSingleFolder()
					&& (!selection
							.getFolders().get(0).getFolder().isRoot());

			// Because of &&, getFolders().get(0) is read only after isSingleFolder() holds, so an
			// empty or repository selection never indexes the folder list.
			getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER).setEnabled(
					isNonRootFolder);
			getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER).setEnabled(
					isNonRootFolder);
		}
	}
}
