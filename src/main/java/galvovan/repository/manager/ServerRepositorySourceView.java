/*
 * Presents one server's repositories in the manager, with a toolbar and context menu of repository
 * and folder actions. Which actions are enabled depends on the login state, the current user's
 * privileges and the selection. Activation runs on a background worker that drops a lost
 * connection and points the store at the open connection or at null. Then, on the event thread, it
 * finishes activation, refreshes the actions and replays any pending create or open request,
 * prompting for a login first when not connected. Login and logout also run on SwingWorkers whose
 * done() reloads the model, and "connected" changes refresh the login button and every action.
 */
package galvovan.repository.manager;

import galvovan.repository.manager.RepositoryActions.ActionID;
import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;
import galvovan.repository.manager.ServerRepositorySourceModel.LoginResult;
import galvovan.repository.users.ChangeMyPasswordEditor;
import galvovan.repository.users.ServerUsersEditor;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.workflow.ImportDraftByCodePopup;
import se.pelrabex.mt.workflow.ImportDraftsPopup;

public class ServerRepositorySourceView extends RepositorySourceView {
	
	/**
	 * Created in createToolBar and enabled or disabled by updateActions; updateActions
	 * dereferences it, so the toolbar must exist before an active view gets selection or folder
	 * events.
	 */
	private Action usersAction;
	private Action draftsAction;
	/**
	 * The toolbar button for draftsAction, used as the anchor point when the import-by-code popup
	 * is shown.
	 */
	private JButton draftsButton;
	
	public ServerRepositorySourceView(ServerRepositorySourceModel model, RepositoryActions actions) {
		super(model, actions);
		
		// The listener is assigned inside the call so that dispose can later remove this exact
		// instance.
		addPropertyChangeListener("selection", selectionListener = evt -> updateActions((Selection) evt.getNewValue()));
		model.addPropertyChangeListener("showFolders", foldersListener = evt -> updateActions(getSelection()));
	}
	
	/**
	 * Both listeners are kept only so dispose can unregister them from this view and from the
	 * model.
	 */
	private final PropertyChangeListener selectionListener;
	private final PropertyChangeListener foldersListener;
	
	@Override
	public ServerRepositorySourceModel getModel() {
		return (ServerRepositorySourceModel) super.getModel();
	}
	
	@Override
	String getTitle() {
		return getModel().getServer().getName();
	}
	
	@Override
	void activate() {
		// Connection checks and logout/reload may block, so they run off the event thread and the
		// UI work waits for done().
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				MTServerConnection conn = getModel().getConnection();
				// An open connection whose message service reports a lost connection is logged out
				// and reloaded, so the model then shows a disconnected state.
				if (conn.isOpen() && conn.getMessageService().isConnectionLost()) {
					getModel().logout();
					getModel().reload();
				}
				// A closed connection is mapped to null, so the store is detached rather than left
				// on a dead connection; it is only reset when it actually differs.
				conn = conn.isOpen() ? conn : null;
				if (getModel().getStore().getConnection() != conn) {
					getModel().getStore().setDataSourceConnection(conn);
				}
				
				return null;
			}
			
			@Override
			protected void done() {
				// get() rethrows any background failure wrapped in a RuntimeException, but the
				// finally block still completes activation and replays pending requests before the
				// exception propagates.
				try {
					get();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					ServerRepositorySourceView.super.activate();
					
					updateActions(getSelection());
					
					// Create requests are handled before open requests.
					createOnActivate();
					openOnActivate();
				}
			}
		}.execute();
	}
	
	@Override
	void openOnActivate() {
		// When disconnected, a pending open request turns into a login prompt; a failed login
		// clears the request so it is not retried on the next activation.
		if (getModel().isConnected()) {
			super.openOnActivate();
		} else if (openOnActivate != null) {
			login();
		}
	}
	
	@Override
	void createOnActivate() {
		// Same pattern as openOnActivate, for the pending create flag.
		if (getModel().isConnected()) {
			super.createOnActivate();
		} else if (createOnActivate) {
			login();
		}
	}
	
	@Override
	void dispose() {
		// Listeners are removed after the superclass cleanup; a still-connected model is logged
		// out synchronously on the calling thread.
		super.dispose();
		
		removePropertyChangeListener("selection", selectionListener);
		getModel().removePropertyChangeListener("showFolders", foldersListener);
		
		if (getModel().isConnected()) {
			getModel().logout();
		}
	}
	
	@Override
	JPopupMenu getPopupMenu(Selection selection) {
		// The branches are tested in order, so single-folder and single-repository cases win
		// before the multiple-repository case; any selection matching none of them yields an empty
		// menu.
		JPopupMenu menu = new JPopupMenu();
		
		// if nothing selected
		if (getSelection().isEmpty()) {
			menu.add(getActions().getAction(ActionID.NEW_REPOSITORY));
		}
		
		// if single folder selected
		else if (getSelection().isSingleFolder()) {
			menu.add(getActions().getAction(ActionID.NEW_REPOSITORY));
			menu.add(getActions().getAction(ActionID.NEW_FOLDER));
			menu.add(getActions().getAction(ActionID.RENAME_FOLDER));
			menu.add(getActions().getAction(ActionID.REMOVE_FOLDER));
		}
		
		// if single repository selected
		else if (getSelection().isSingleRepository()) {
			menu.add(getActions().getAction(ActionID.OPEN_REPOSITORY));
			menu.add(getActions().getAction(ActionID.RENAME_REPOSITORY));
			menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
			menu.addSeparator();
			menu.add(getActions().getAction(ActionID.WORKSPACES));
		}
		
		// if multiple repositories selected
		else if (getSelection().isRepositories()) {
			menu.add(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
		}
		
		return menu;
	}
	
	@Override
	UIToolBar createToolBar() {
		// Besides building the bar, this assigns usersAction, draftsAction and draftsButton, which
		// updateActions and the drafts action depend on.
		UIToolBar bar = super.createToolBar();
		
		bar.setFloatable(false);
		bar.addLeft(getActions().getAction(ActionID.NEW_REPOSITORY));
		bar.addLeft(getActions().getAction(ActionID.OPEN_REPOSITORY));
		bar.addLeft(getActions().getAction(ActionID.RENAME_REPOSITORY));
		bar.addLeft(getActions().getAction(ActionID.REMOVE_REPOSITORIES));
		
		// The folder group and the toggle button appear only when folders are enabled; the
		// toggle's selected state is seeded from the model's current showFolders value.
		if (getModel().isFoldersEnabled()) {
			bar.addSeparatorLeft();
			bar.addLeft(getActions().getAction(ActionID.NEW_FOLDER));
			bar.addLeft(getActions().getAction(ActionID.RENAME_FOLDER));
			bar.addLeft(getActions().getAction(ActionID.REMOVE_FOLDER));
			
			Action toggleFoldersAction = getActions().getAction(ActionID.TOGGLE_FOLDERS);
			bar.addLeft(new JToggleButton(toggleFoldersAction));
			toggleFoldersAction.putValue(Action.SELECTED_KEY, getModel().isShowFolders());
		}
		
		bar.addSeparatorLeft();
		bar.addLeft(getActions().getAction(ActionID.REFRESH));
		bar.addLeft(usersAction = createUsersAction());
		draftsButton = bar.addLeft(draftsAction = createDraftsAction());
		bar.addLeft(createLoginLogoutAction());
		
		return bar;
	}
	
	@Override
	void createRepository() {
		// Without the MANAGE_REPOSITORIES server privilege an error dialog is shown and the
		// superclass is not called.
		if (!getModel().getStore().getCurrentUser().hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES)) {
			JOptionPane.showMessageDialog(getParentFrame(),
					getLangBundle().getString("ServerRepositorySourceView.cannotCreateRepository"),
					getLangBundle().getString("Error"),
					JOptionPane.ERROR_MESSAGE);
		} else {
			super.createRepository();
		}
	}
	
	private Action createLoginLogoutAction() {
		// One action serves as both login and logout and branches on the model's current connected
		// state when triggered.
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getModel().isConnected()) {
					logout();
				} else {
					login();
				}
			}
		};
		
		// set action name
		a.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.login"));
		// NAME stays the login text; only the tooltip and icon switch with the connection state.
		a.putValue(Action.SHORT_DESCRIPTION, a.getValue(Action.NAME));
		
		// set icon
		if (getModel().isConnected()) {
			a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/log_out.png")));
		} else {
			a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/log_in.png")));
		}
		
		// A new listener is added to the model on each call and is never removed in this class.
		getModel().addPropertyChangeListener("connected", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Expects a Boolean new value; after updating the tooltip and icon it re-evaluates
				// all actions for the current selection.
				boolean connected = (boolean) evt.getNewValue();
				if (connected) {
					// update description
					a.putValue(Action.SHORT_DESCRIPTION, getLangBundle().getString("galvovan.repository.viewer.menu.logout"));
					// update icon
					a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/log_out.png")));
				} else {
					// update description
					a.putValue(Action.SHORT_DESCRIPTION, getLangBundle().getString("galvovan.repository.viewer.menu.login"));
					// update icon
					a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/log_in.png")));
				}
				updateActions(getSelection());
			}
		});
		
		return a;
	}
	
	private Action createUsersAction() {
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the framework's global store, not this view's model store.
				MTStore store = ExtensionFramework.getStore();
				
				MTUser user = store.getCurrentUser();
				// Users with MANAGE_USERS in at least one repository get the full users editor;
				// everyone else only gets the change-own-password editor.
				if (user.hasPrivilegesInAnyRepository(MTUserHeader.RepositoryPrivilege.MANAGE_USERS)) {
					ServerUsersEditor editor = new ServerUsersEditor(getParentFrame(), true, store);
					editor.setLocationRelativeTo(getParentFrame());
					editor.setVisible(true);
				} else {
					ChangeMyPasswordEditor editor = new ChangeMyPasswordEditor(getParentFrame(), true, store);
					editor.setLocationRelativeTo(getParentFrame());
					editor.setVisible(true);
				}
			}
		};
		
		// set action name
		a.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.globalUsers"));
		a.putValue(Action.SHORT_DESCRIPTION, a.getValue(Action.NAME));
		
		// set icon
		a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/users.png")));
		
		return a;
	}
	
	private Action createDraftsAction() {
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// store reference
				MTStore store = ServerRepositorySourceView.this.getModel().getStore();
				
				// watch model additions
				MTModelStoreListener l = new MTModelStoreAdapter() {
					public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
						// Each added model is handed to the model's draftImported on the event
						// thread via invokeLater.
						SwingUtilities.invokeLater(()->ServerRepositorySourceView.this.getModel().draftImported(model, repo));
					}
				};
				store.getModelStore().addMTModelStoreListener(l);
				
				// show UI
				try {
					// Without ACCEPT_DRAFTS the user can only import by code; that popup is shown
					// at the centre of the drafts button.
					if (!store.getCurrentUser().hasServerPrivileges(MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS)) {
						ImportDraftByCodePopup ui = new ImportDraftByCodePopup(null);
						ui.show(draftsButton, draftsButton.getWidth() / 2, draftsButton.getHeight() / 2, false);
					} else {
						// get parent frame
						JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(ServerRepositorySourceView.this);
						// show UI
						ImportDraftsPopup ui = new ImportDraftsPopup(parent);
						ui.setLocationRelativeTo(parent);
						ui.setVisible(true);
					}
				} finally {
					// clean up
					store.getModelStore().removeMTModelStoreListener(l);
				}
			}
		};
		
		// set action name
		a.putValue(Action.NAME, getLangBundle().getString("galvovan.repository.viewer.menu.drafts"));
		a.putValue(Action.SHORT_DESCRIPTION, a.getValue(Action.NAME));
		
		// set icon
		a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/inbox_into.png")));
		
		return a;
	}
	
	/**
	 * Does nothing while inactive. Example: a connected non-admin with MANAGE_REPOSITORIES who
	 * selects one repository they own gets new, open, rename, remove and workspaces enabled, while
	 * new, rename and remove folder stay disabled because folder actions need admin.
	 */
	private void updateActions(Selection selection) {
		if (isActive()) {
			boolean admin = false;
			boolean canCreateRepositories = false;
			MTUser user = ExtensionFramework.getStore().getCurrentUser();
			// A null current user counts as disconnected, which disables every action that needs a
			// connection.
			boolean connected = getModel().isConnected() && user != null;
			if (connected) {
				admin = user.isAdmin();
				canCreateRepositories = admin || user.hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES);
			}
			
			usersAction.setEnabled(connected);
			draftsAction.setEnabled(connected);
			// The admin check is redundant with canCreateRepositories, which already includes
			// admin.
			getActions().getAction(ActionID.NEW_REPOSITORY).setEnabled((admin || canCreateRepositories) && connected);
			getActions().getAction(ActionID.REFRESH).setEnabled(connected);
			getActions().getAction(ActionID.OPEN_REPOSITORY).setEnabled(selection.isSingleRepository() && connected);
			// Rename and remove do not test connected here because canEditRepositories already
			// returns false when disconnected or when the user is null.
			getActions().getAction(ActionID.RENAME_REPOSITORY).setEnabled(selection.isSingleRepository()
					&& canEditRepositories(selection.getRepositories(), user));
			getActions().getAction(ActionID.REMOVE_REPOSITORIES).setEnabled(selection.isRepositories()
					&& canEditRepositories(selection.getRepositories(), user));
			getActions().getAction(ActionID.WORKSPACES).setEnabled(selection.isSingleRepository() && connected);
			getActions().getAction(ActionID.NEW_FOLDER).setEnabled(admin && getModel().isShowFolders()
					&& (selection.isSingleFolder() || selection.isEmpty()));
			// Evaluated left to right, so get(0) runs only after isSingleFolder holds; the root
			// folder can never be renamed or removed.
			boolean isNonRootFolder = admin && selection.isSingleFolder()
					&& !selection.getFolders().get(0).getFolder().isRoot();
			getActions().getAction(ActionID.RENAME_FOLDER).setEnabled(isNonRootFolder);
			getActions().getAction(ActionID.REMOVE_FOLDER).setEnabled(isNonRootFolder);
			getActions().getAction(ActionID.TOGGLE_FOLDERS).setEnabled(connected);
		}
	}
	
	/**
	 * Admins may edit anything. A user with MANAGE_REPOSITORIES must own every selected
	 * repository, each of which must be a server repository connection; an empty list yields true
	 * in that branch. Example: repositories owned by "ana" and "bo", current user "ana", gives
	 * false at the second entry.
	 */
	private boolean canEditRepositories(List<RepositoryNode> repositories, MTUser user) {
		if (getModel().isConnected() && user != null) {
			if (user.isAdmin()) {
				return true;
			} else if (user.hasServerPrivileges(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES)) {
				boolean canRemove = true;
				for (RepositoryNode node : repositories) {
					// if not a server repo then cannot remove unless admin
					if (!(node.getRepository() instanceof MTServerRepositoryConnection)) {
						canRemove = false;
						break;
					}
					// if not the owner then cannot remove
					else {
						// A null owner never equals the user name, so such a repository counts as
						// not owned.
						String owner = ((MTServerRepositoryConnection)node.getRepository()).getOwner();
						if (!user.getUserName().equals(owner)) {
							canRemove = false;
							break;
						}
					}
				}
				return canRemove;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	private void login() {
		// A null result means the dialog was cancelled; nothing happens and any pending
		// open/create request is kept.
		Server server = LoginDialog.showLogin(getParentFrame(), getModel().getServer());
		if (server != null) {
			// store values
			String username = server.getUsername();
			String password = server.getPassword();
			
			new SwingWorker<LoginResult, Void>() {
				@Override
				protected LoginResult doInBackground() throws Exception {
					return getModel().login(username, password);
				}

				@Override
				protected void done() {
					try {
						LoginResult result = get();
						// Only LOGGED_ON keeps the pending open/create request. Every other
						// outcome shows an error, and all but FAILED_CREDENTIALS clear the request
						// so later activations do not prompt again.
						switch (result.getMessage()) {
						case LOGGED_ON:
							// reload
							getModel().reload();
							break;
						case FAILED_TO_CONNECT:
							// show error message
							String msg = getLangBundle().getString("galvovan.repository.viewer.failedToConnect");
							// A port verifier message, when present, replaces the generic
							// connection-failure text.
							if (result.getPortVerifierErrorMessage() != null) {
								msg = result.getPortVerifierErrorMessage();
							}
							JOptionPane.showMessageDialog(getParentFrame(),
									msg,
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						case FAILED_CREDENTIALS:
							// show a message
							JOptionPane.showMessageDialog(getParentFrame(),
									getLangBundle().getString("galvovan.repository.viewer.invalidCredentials"),
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							// recursive call for another login attempt
							login();
							break;
						case INCORRECT_VERSION:
							// show a message
							String message;
							// A server version of 0.0 is treated as unknown and gets a separate
							// message.
							if (result.getServerVersion().getMajor() == 0 && result.getServerVersion().getMinor() == 0) {
								message = getLangBundle().getString("incompatible_unknown_server_version");
							} else {
								// A positive compareTo means the client is newer; the chosen
								// format string receives the client version first, then the server
								// version.
								String compare = result.getClientVersion().compareTo(result.getServerVersion()) > 0
										? getLangBundle().getString("galvovan.repository.viewer.clientIsNewerVersion")
										: getLangBundle().getString("galvovan.repository.viewer.clientIsOlderVersion");
								message = String.format(compare, result.getClientVersion(), result.getServerVersion());
							}
							JOptionPane.showMessageDialog(getParentFrame(),
									message,
									getLangBundle().getString("galvovan.repository.viewer.incorrectVersion"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						case SERVER_NOT_DEPLOYED:
							// show a message
							JOptionPane.showMessageDialog(getParentFrame(),
									getLangBundle().getString("galvovan.repository.viewer.serverNotDeployed"),
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						case DISABLED_USER:
							// show a message
							JOptionPane.showMessageDialog(getParentFrame(),
									getLangBundle().getString("galvovan.repository.viewer.disabledUserCannotLogin"),
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						case MESSAGE_SERVICE_FAILED:
							// show a message
							JOptionPane.showMessageDialog(getParentFrame(),
									getLangBundle().getString("galvovan.repository.viewer.failedMessageService"),
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						case UNKNOWN_EXCEPTION:
							// show a message
							JOptionPane.showMessageDialog(getParentFrame(),
									"Unknown error",
									getLangBundle().getString("galvovan.repository.viewer.error"),
									JOptionPane.ERROR_MESSAGE);
							
							// clear open/create on activate
							openOnActivate = null;
							createOnActivate = false;
							break;
						}
					} catch (Exception ex) {
						// clear open/create on activate
						openOnActivate = null;
						createOnActivate = false;
						
						throw new RuntimeException(ex);
					}
				}
			}.execute();
		}
	}
	
	private void logout() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				getModel().logout();
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					// Reload runs in finally, so the view refreshes even if logout failed.
					getModel().reload();
				}
			}
		}.execute();
	}
	
}
