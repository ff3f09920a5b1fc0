/*
 * Builds a Swing form that adds one user, edits one user, or edits several users at once, picking
 * the mode from whether the given collection holds zero, one or more users. The constructor lays
 * out the widgets and decides which ones can be changed from the current user's admin flag and
 * whether that user is in the list. It then fills the form from the users, with tri-state boxes
 * showing INDEFINITE where the users differ. Field, validity and check-box changes run checkInput,
 * which turns the save buttons on or off. A save click runs trySave, which checks that a new
 * username is free on a worker thread, and then save either creates a user through
 * ServerUsersModel or writes the form into the given users and hands them to saveUsers.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;
import se.pelrabex.mt.ui.text.UIValidatingPasswordField;
import se.pelrabex.mt.ui.text.UIValidatingTextField;

/**
 * User panel for the server users panel in the server manager UI. Panel for adding,
 * editing and displaying single (or a collection of) users. The panel can be in
 * the mode addNewUser, editUser or multipleUsers depending on the users
 * that were given.
 *
 */
public class UsersPanel extends JPanel {
	
	/**
	 * Localized strings for labels and messages; the lazy box getters read it, so it has to be
	 * assigned before initComponents runs.
	 */
	private final ResourceBundle langBundle;	
	/**
	 * Supplies the logged-in user and receives the createUser, saveUsers and hasUser calls.
	 */
	private final ServerUsersModel usersModel;
	/**
	 * Its size picks the mode: empty adds a new user, one edits that user, and more edits them all
	 * together. save changes the MTUser objects in it in place before passing the collection to
	 * saveUsers.
	 */
	private final Collection<MTUser> users;

	// User password is replaced with this string so that the user knows that a password has
	// been set but is not shown in the UI and can then be changed by typing new values in.
	private final String NON_PASSWORD = "%¤?=¤(?=&/#?¤(asdfadf))";


	/**
	 * Tri-state boxes created lazily by their getters. initComponents stores these same objects in
	 * the matching checkBox fields, so checkBoxAdmin and getAdminBox() are one component, and the
	 * same holds for the other three pairs.
	 */
	private UIMultiValueCheckBox acceptDraftsBox;
	private UIMultiValueCheckBox createRepositoryBox;
	private UIMultiValueCheckBox adminBox;
	private UIMultiValueCheckBox enabledBox;


	private JButton buttonSave;
	private JButton buttonSaveAndNew;
	private JCheckBox checkBoxAcceptDrafts;
	private JCheckBox checkBoxAdmin;
	private JCheckBox checkBoxCreateRepository;
	private JCheckBox checkBoxEnabled;
	private JPanel jPanel1;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JLabel labelFirstName;
	private JLabel labelLastName;
	private JLabel labelPassword;
	private JLabel labelPasswordRepeat;
	private JLabel labelUsername;
	private JPasswordField passwordField;
	/**
	 * Declared as JTextField, but initComponents fills it from createRepeatField, and checkInput
	 * casts it to UIValidatingPasswordField.
	 */
	private JTextField passwordFieldRepeat;
	/**
	 * Titled container for the create-repository and accept-drafts boxes; setPrivilegesEnabled
	 * switches its enabled flag together with the create box.
	 */
	private JPanel pnlPermissions;
	private JTextField textFieldFirstName;
	private JTextField textFieldLastName;
	private JTextField textFieldUsername;


	/**
	 * An empty list puts the panel in add mode, because isNewUser tests for emptiness.
	 */
	public UsersPanel(ServerUsersModel usersModel)
	{
		this(usersModel, new ArrayList<MTUser>());
	}

	/**
	 * Creates new form UserPanel
	 */
	public UsersPanel(ServerUsersModel usersModel, Collection<MTUser> users)
	{
		// Assigned before initComponents, because the lazy box getters called from there read
		// langBundle and users.
		this.langBundle = Babel.getInstance().getLanguageBundle();
		this.usersModel = usersModel;
		this.users = users;

		// initComponents puts fixed English texts on the widgets, and the setText calls that
		// follow replace them with bundle strings, so they must stay after it.
		initComponents();

		labelUsername.setText(langBundle.getString("UserPanel.username"));
		labelFirstName.setText(langBundle.getString("UserPanel.firstName"));
		labelLastName.setText(langBundle.getString("UserPanel.lastName"));
		labelPassword.setText(langBundle.getString("UserPanel.password"));
		labelPasswordRepeat.setText(langBundle.getString("UserPanel.repeatPassword"));
		buttonSave.setText(langBundle.getString("UserPanel.save"));
		buttonSave.setIcon(new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png")));
		buttonSaveAndNew.setText(langBundle.getString("UserPanel.saveAndNew"));
		buttonSaveAndNew.setIcon(new ImageIcon(URLS.createURL("icon:o16/floppy_disk_add.png")));

		checkBoxAdmin.setText(langBundle.getString("UserPanel.admin"));
		checkBoxEnabled.setText(langBundle.getString("UserPanel.enabled"));

		// Set up which values to show and if the fields should be editable or not.
		boolean editable = usersModel.getCurrentUser().isAdmin() || isSingleUser() && usersModel.getCurrentUser().equals(users.iterator().next());

		// Because && binds tighter than ||, an admin can edit anything, while a non-admin can edit
		// only when a single user is shown and it equals themselves. For example, a non-admin who
		// opens two users, one of them themselves, gets a read-only form. The username can be
		// typed only when adding, since save never writes a name back to an existing user.
		textFieldUsername.setEnabled(editable && isNewUser());
		textFieldFirstName.setEnabled(editable && !isMultipleUsers());
		textFieldLastName.setEnabled(editable && !isMultipleUsers());

		// Only admins may change the admin and enabled flags, including on their own account.
		checkBoxAdmin.setEnabled(editable && usersModel.getCurrentUser().isAdmin());

		// First setup of the permission boxes; in single-user mode it runs again below, this time
		// taking the target user's admin flag into account.
		setPrivilegesEnabled(editable, usersModel.getCurrentUser().isAdmin());

		checkBoxEnabled.setEnabled(editable && usersModel.getCurrentUser().isAdmin());

		passwordField.setEnabled(editable && !isMultipleUsers());
		passwordFieldRepeat.setEnabled(editable && !isMultipleUsers());

		// Save serves edits and Save and new serves adding; when the form is not editable, both
		// buttons are hidden.
		buttonSave.setVisible(editable && !isNewUser());
		buttonSaveAndNew.setVisible(editable && isNewUser());

		// If the panel was opened with a single user we display the field with that
		// users values.
		if (isSingleUser()) {
			MTUser user = users.iterator().next();
			textFieldUsername.setText(user.getUserName());
			textFieldFirstName.setText(user.getFirstName());
			textFieldLastName.setText(user.getLastName());
			// checkBoxAdmin is the adminBox object, whose state getAdminBox already took from this
			// same user.
			checkBoxAdmin.setSelected(user.isAdmin());

			// setPrivilegesEnabled below sets the create box state again, either from
			// getPrivilegesDefaultState or to SELECTED when the box is disabled while the admin
			// box is selected, so that later call decides what the create box finally shows.
			checkBoxCreateRepository.setSelected(user.hasServerPrivileges(ServerPrivilege.MANAGE_REPOSITORIES));
			checkBoxAcceptDrafts.setSelected(user.hasServerPrivileges(ServerPrivilege.ACCEPT_DRAFTS));
			// Non-admins can see the permissions but not change them. When an admin edits an
			// admin, the create box is disabled while accept drafts stays enabled.
			if(!usersModel.getCurrentUser().isAdmin()) {
				setPrivilegesEnabled(false, false);
			} else {
				setPrivilegesEnabled(editable && !user.isAdmin(), true);
			}

			checkBoxEnabled.setSelected(user.isEnabled());
			// To represent that a password has been set we display a fake text.
			passwordField.setText(NON_PASSWORD);
			passwordFieldRepeat.setText(NON_PASSWORD);

		}
		// If the same panel is instead opened with multiple users. User values can not be directly shown in
		// the text fields. So those fields have a same placeholder text drawn on them to indicate that
		// different users have different values.
		else if (!isNewUser() && isMultipleUsers()) {
			// These texts sit in fields that were disabled above for several users, and the
			// multiple-user branch of save never reads them.
			textFieldUsername.setText(langBundle.getString("MultipleValues"));
			textFieldFirstName.setText(langBundle.getString("MultipleValues"));
			textFieldLastName.setText(langBundle.getString("MultipleValues"));
			buttonSave.setText(langBundle.getString("UserPanel.saveAll"));
			buttonSave.setIcon(new ImageIcon(URLS.createURL("icon:o16/floppy_disks.png")));
		}

		// Keeps the current user from switching off their own account through this form, even when
		// they are one of several users selected.
		MTUser me = usersModel.getCurrentUser();

		boolean iAmInListOfUsers = false;
		for (MTUser user : users) {
			if (me.equals(user)) {
				iAmInListOfUsers = true;
				break;
			}
		}

		if (iAmInListOfUsers) {
			checkBoxEnabled.setEnabled(false);
			checkBoxEnabled.setToolTipText(langBundle.getString("UserPanel.canNotDisableYourself"));
		}
		else
		{
			// getService may return null when no message service is available; the online check is
			// then skipped and the enabled box keeps the state set above.
			MessageService ms = ExtensionFramework.getService(MessageService.class);
			if(ms != null) {
				boolean isUserInListOnline = false;
				for(MTUser user: users) {
					String userName = user.getUserName();
					// A non-null entry from the message service counts as that user being logged
					// in, and a single logged-in user locks the enabled box for the whole
					// selection.
					if(ms.getUser(userName) != null) {
						isUserInListOnline = true;
						break;
					}
				}
				if(isUserInListOnline) {
					checkBoxEnabled.setEnabled(false);
					checkBoxEnabled.setToolTipText(langBundle.getString("UserPanel.canNotDisableLoggedInUsers"));
				}
			}


		}

		// To help the user change password we clear the password fields when
		// the user focuses them the first time.
		passwordField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Removing the listener first means only the first focus clears the fields, so
				// text typed afterwards survives later focus changes. Once cleared, the sentinel
				// is gone and save stores whatever is typed; if the field never gets focus, the
				// sentinel stays and save keeps the stored password.
				passwordField.removeFocusListener(this);
				passwordField.setText("");
				passwordFieldRepeat.setText("");
			}

			@Override
			public void focusLost(FocusEvent e) { }
		});

		// Runs after all values are filled in, so the first checkInput inside setupValidation sees
		// the final field contents.
		setupValidation();


		// Overrides what checkInput just gave Save. For existing users Save starts disabled and
		// turns on only when a field, validity or check-box change runs checkInput again. In add
		// mode Save is hidden, and Save and new keeps the state checkInput chose.
		buttonSave.setEnabled(isNewUser());

		// Queued on the event thread so focus is asked for after the panel has gone into a window,
		// since a focus request on a component that is not yet showing fails. When both text
		// fields are disabled, the admin box gets the focus.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (textFieldUsername.isEnabled()) {
					textFieldUsername.requestFocusInWindow();
				} else if (textFieldFirstName.isEnabled()) {
					textFieldFirstName.requestFocusInWindow();
				} else {
					checkBoxAdmin.requestFocusInWindow();
				}
			}
		});
	}

	/**
	 * Every mode test reads the same final collection, so all three modes follow its current size.
	 */
	private boolean isNewUser() {
		return users.isEmpty();
	}

	private boolean isMultipleUsers() {
		return users.size() > 1;
	}

	private boolean isSingleUser() {
		return users.size() == 1;
	}

	/**
	 * Writes the form into the model without checking it; it relies on checkInput having enabled
	 * the button and on trySave having confirmed a new username is free.
	 */
	private void save() {
		if (isNewUser()) {
			// An admin is created without the manage-repositories privilege whatever the create
			// box shows, while accept drafts and enabled are taken from their boxes as they stand.
			usersModel.createUser(textFieldUsername.getText(),
				textFieldFirstName.getText(),
				textFieldLastName.getText(),
				passwordField.getPassword(),
				getAdminBox().isSelected(),
				(getAdminBox().isSelected()) ? false : getCreateRepositoryBox().isSelected(),
				getAcceptDraftsBox().isSelected(),
				getEnabledBox().isSelected());
		}
		// Edit existing user, take values that have been set in the fields and update
		// the user data model.
		else {
			if (isSingleUser()) {
				MTUser user = users.iterator().next();

				// Names are copied as typed; they can be empty because createNameField accepts any
				// text.
				user.setFirstName(textFieldFirstName.getText());
				user.setLastName(textFieldLastName.getText());
				user.setAdmin(getAdminBox().isSelected());
				// An admin has manage-repositories removed rather than stored; for a non-admin,
				// the create box decides.
				if (getAdminBox().isSelected()) {
					user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
				} else if(getCreateRepositoryBox().isSelected()) {
					user.addPrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
				} else {
					user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
				}

				if(getAcceptDraftsBox().isSelected()) {
					user.addPrivilege(ServerPrivilege.ACCEPT_DRAFTS);
				} else {
					user.removePrivilege(ServerPrivilege.ACCEPT_DRAFTS);
				}

				user.setEnabled(getEnabledBox().isSelected());

				// If the field still holds the sentinel the constructor put there, the password
				// was never touched and the stored one is kept; any other content replaces it.
				if (!Arrays.equals(NON_PASSWORD.toCharArray(), passwordField.getPassword())) {
					user.setPassword(passwordField.getPassword());
				}
			}

			// Edit multiple users, in this case only overwrite values that have been selected
			// by the user otherwise just leave existing user data values as they are.
			else {

				// Each update below is skipped for a box left INDEFINITE, so values that differ
				// between users stay as they were. Example: the admin box is INDEFINITE over two
				// admins and one non-admin, and the create box is SELECTED; both admins lose
				// manage-repositories, the non-admin gains it, and accept drafts stays untouched
				// while its box is INDEFINITE.
				for (MTUser user : users) {									
					if (getAdminBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
						user.setAdmin(getAdminBox().isSelected());
					}
					if (getEnabledBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
						user.setEnabled( getEnabledBox().isSelected() );
					}
					if (getAdminBox().getState() == UIMultiValueCheckBox.State.INDEFINITE) {
						if (getCreateRepositoryBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
							if (user.isAdmin())	{
								user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
							} else if(getCreateRepositoryBox().isSelected()) {
								user.addPrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
							} else {
								user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
							}
						}
						// With mixed admin flags, an admin loses accept drafts whenever this box
						// is set either way; only non-admins take the box's value.
						if (getAcceptDraftsBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
							if(user.isAdmin()) {
								user.removePrivilege(ServerPrivilege.ACCEPT_DRAFTS);
							} else if(getAcceptDraftsBox().isSelected()) {
								user.addPrivilege(ServerPrivilege.ACCEPT_DRAFTS);
							} else {
								user.removePrivilege(ServerPrivilege.ACCEPT_DRAFTS);
							}
						}
					} else {
						// The admin box was set for every user here. Selecting it strips
						// manage-repositories from each user, while clearing it applies the create
						// box if that box is definite. Accept drafts then follows its own box for
						// admins and non-admins alike.
						if (getAdminBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
							if (getAdminBox().isSelected()) {
								user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
							} else if(getCreateRepositoryBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
								if(getCreateRepositoryBox().isSelected()) {
									user.addPrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
								} else {
									user.removePrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
								}
							}

							if(getAcceptDraftsBox().getState() != UIMultiValueCheckBox.State.INDEFINITE) {
								if(getAcceptDraftsBox().isSelected()) {
									user.addPrivilege(ServerPrivilege.ACCEPT_DRAFTS);
								} else {
									user.removePrivilege(ServerPrivilege.ACCEPT_DRAFTS);
								}
							}
						}
					}
				}
			}

			// One call for one or many users; the changes above are already held in the MTUser
			// objects passed in.
			usersModel.saveUsers(users);
		}
	}

	private void resetForNewUser() {
		// Clears only the text. The check boxes keep their last states, so the next user starts
		// with the previous flags and permissions, and the enabled box loses its tooltip but keeps
		// its enabled flag.
		textFieldUsername.setText("");
		textFieldFirstName.setText("");
		textFieldLastName.setText("");
		passwordField.setText("");
		passwordFieldRepeat.setText("");
		textFieldUsername.requestFocusInWindow();

		checkBoxEnabled.setToolTipText(null);
	}


	/**
	 * Lazy, so initComponents and setPrivilegesEnabled share one box whichever of them asks first;
	 * its first state comes from the users at that moment.
	 */
	private UIMultiValueCheckBox getCreateRepositoryBox() {
		if(this.createRepositoryBox == null) {
			UIMultiValueCheckBox.State state = getPrivilegesDefaultState(ServerPrivilege.MANAGE_REPOSITORIES);
			this.createRepositoryBox = new UIMultiValueCheckBox(langBundle.getString("UserPanel.permissions.createRepository"), state);

		}
		return this.createRepositoryBox;
	}

	private UIMultiValueCheckBox getAcceptDraftsBox() {
		if(this.acceptDraftsBox == null) {
			UIMultiValueCheckBox.State state = getPrivilegesDefaultState(ServerPrivilege.ACCEPT_DRAFTS);
			this.acceptDraftsBox = new UIMultiValueCheckBox(langBundle.getString("UserPanel.permissions.acceptDrafts"), state);
		}
		return this.acceptDraftsBox;
	}

	private UIMultiValueCheckBox getAdminBox() {
		if (adminBox == null) {
			UIMultiValueCheckBox.State state;

			// Example for several users: two admins and one non-admin clear both allAdmin and
			// allNotAdmin, which gives INDEFINITE; three admins give SELECTED.
			if (isNewUser()) {
				state = UIMultiValueCheckBox.State.UNSELECTED;
			} else if (isSingleUser()) {
				MTUser user = users.iterator().next();
				state = user.isAdmin() ? UIMultiValueCheckBox.State.SELECTED : UIMultiValueCheckBox.State.UNSELECTED;

			} else {
				boolean allAdmin = true;
				boolean allNotAdmin = true;
				for (MTUser user : users) {
					if (user.isAdmin()) {
						allNotAdmin = false;
					} else {
						allAdmin = false;
					}
				}
				if (allAdmin) {
					state = UIMultiValueCheckBox.State.SELECTED;
				} else if (allNotAdmin) {
					state = UIMultiValueCheckBox.State.UNSELECTED;
				} else {
					state = UIMultiValueCheckBox.State.INDEFINITE;
				}
			}

			adminBox = new UIMultiValueCheckBox(langBundle.getString("UserPanel.admin"), state);
			// On a click, SELECTED or INDEFINITE disables the create box, while UNSELECTED enables
			// it and resets it to its computed default. The accept-drafts box stays enabled in
			// both cases.
			adminBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if(adminBox.getState() == UIMultiValueCheckBox.State.SELECTED || adminBox.getState() == UIMultiValueCheckBox.State.INDEFINITE) {
						setPrivilegesEnabled(false, true);
					} else {
						setPrivilegesEnabled(true, true);
					}
				}
			});
		}
		return adminBox;
	}

	/**
	 * enabled drives the permissions panel and the create box, and acceptDrafts drives only the
	 * accept-drafts box, whose state this method never changes.
	 */
	private void setPrivilegesEnabled(boolean enabled, boolean acceptDrafts) {
		pnlPermissions.setEnabled(enabled);

		UIMultiValueCheckBox createBox = getCreateRepositoryBox();
		UIMultiValueCheckBox acceptDraftsBox = getAcceptDraftsBox();

		createBox.setEnabled(enabled);
		acceptDraftsBox.setEnabled(acceptDrafts);

		// Enabling resets the create box to the state computed from the users, which drops any
		// earlier click. Disabling shows the box SELECTED when the admin box is selected, and
		// otherwise shows the computed state.
		if(enabled) {
			UIMultiValueCheckBox.State createState = getPrivilegesDefaultState(ServerPrivilege.MANAGE_REPOSITORIES);
			createBox.setState(createState);
		} else {
			if(getAdminBox().isSelected()) {
				createBox.setState(UIMultiValueCheckBox.State.SELECTED);
			} else {
				UIMultiValueCheckBox.State createState = getPrivilegesDefaultState(ServerPrivilege.MANAGE_REPOSITORIES);
				createBox.setState(createState);
			}
		}
	}

	/**
	 * Admins count as not holding the privilege. Examples: an admin plus a non-admin who holds it
	 * gives INDEFINITE; an admin plus a non-admin without it gives UNSELECTED; all admins give
	 * UNSELECTED.
	 */
	private UIMultiValueCheckBox.State getPrivilegesDefaultState(ServerPrivilege privilege) {
		UIMultiValueCheckBox.State state;
		if(isNewUser()) {
			state = UIMultiValueCheckBox.State.UNSELECTED;
		} else if (isSingleUser()) {
			MTUser user = users.iterator().next();
			if (user.isAdmin()) {
				state = UIMultiValueCheckBox.State.UNSELECTED;
			} else {
				state = user.hasServerPrivileges(privilege) ? UIMultiValueCheckBox.State.SELECTED : UIMultiValueCheckBox.State.UNSELECTED;
			}

		} else {
			boolean allCreate = true;
			boolean allNotCreate = true;
			for (MTUser user : users) {
				if (user.isAdmin()) {
					allCreate = false;
				} else if(user.hasServerPrivileges(privilege)) {
					allNotCreate = false;
				} else {
					allCreate = false;
				}
			}
			if (allCreate) {
				state = UIMultiValueCheckBox.State.SELECTED;
			} else if (allNotCreate) {
				state = UIMultiValueCheckBox.State.UNSELECTED;
			} else {
				state = UIMultiValueCheckBox.State.INDEFINITE;
			}
		}
		return state;
	}


	private UIMultiValueCheckBox getEnabledBox() {
		if (enabledBox == null) {

			UIMultiValueCheckBox.State state;

			// New users start enabled; initComponents also selects this box in add mode.
			if (isNewUser()) {
				state = UIMultiValueCheckBox.State.SELECTED;
			} else if (isSingleUser()) {
				MTUser user = users.iterator().next();
				state = user.isEnabled() ? UIMultiValueCheckBox.State.SELECTED : UIMultiValueCheckBox.State.UNSELECTED;

			} else {
				boolean allEnabled = true;
				boolean allDisabled = true;
				for (MTUser user : users) {
					if (user.isEnabled()) {
						allDisabled = false;
					} else {
						allEnabled = false;
					}
				}
				if (allEnabled) {
					state = UIMultiValueCheckBox.State.SELECTED;

				} else if (allDisabled) {
					state = UIMultiValueCheckBox.State.UNSELECTED;

				} else {
					state = UIMultiValueCheckBox.State.INDEFINITE;

				}
			}

			enabledBox = new UIMultiValueCheckBox(langBundle.getString("UserPanel.enabled"), state);
		}
		return enabledBox;
	}

	private void setupValidation() {
		// re-evaluate input when the validity of any of
		// the input fields change
		PropertyChangeListener pcl = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				checkInput();
			}
		};

		// The first run settles the button state before any listener exists; later runs come only
		// from the listeners below.
		checkInput();

		// The username field has no document listener, so it reaches checkInput only through a
		// change of its valid property.
		textFieldUsername.addPropertyChangeListener("valid", pcl);
		textFieldFirstName.addPropertyChangeListener("valid", pcl);
		textFieldLastName.addPropertyChangeListener("valid", pcl);
		passwordField.addPropertyChangeListener("valid", pcl);
		passwordFieldRepeat.addPropertyChangeListener("valid", pcl);


		// re-evaluate input when the text of the fields changes
		DocumentListener dl = new UIDocumentAdapter()
		{
			@Override protected void onChange(DocumentEvent e)
			{
				checkInput();
			}
		};
		textFieldFirstName.getDocument().addDocumentListener(dl);
		textFieldLastName.getDocument().addDocumentListener(dl);
		passwordField.getDocument().addDocumentListener(dl);
		// The repeat field fires "valid" only on a change of its own validity, which it last checked
		// against the password as it was then, so its edits re-check too.
		passwordFieldRepeat.getDocument().addDocumentListener(dl);


		// Toggling any check box runs checkInput, which is how an edit that changes only a check
		// box turns Save on.
		ItemListener il = evt -> checkInput();
		checkBoxAcceptDrafts.addItemListener(il);
		checkBoxAdmin.addItemListener(il);
		checkBoxCreateRepository.addItemListener(il);
		checkBoxEnabled.addItemListener(il);
	}

	@SuppressWarnings({"resource"})
	private JTextField createUsernameField() {
		JTextField field = new UIValidatingTextField() {
			@Override
			protected boolean validateInput() {
				String text = getText();
				// Valid when non-empty and unchanged after every whitespace character is removed,
				// so "ann lee" fails and "annlee" passes.
				return !text.isEmpty() && text.equals(text.replaceAll("\\s", ""));
			}
		};
		// Lowercases typed and pasted text before it reaches the document, so "Ann" is stored as
		// "ann", and the check above sees the lowercased text.
		DocumentFilter df = new DocumentFilter() {
			public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				fb.insertString(offset, text.toLowerCase(), attr);
			}
			public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException {
				fb.replace(offset, length, text.toLowerCase(), attr);
			}
		};
		((AbstractDocument) field.getDocument()).setDocumentFilter(df);
		return field;
	}

	private JTextField createNameField() {
		return new UIValidatingTextField() {
			@Override
			protected boolean validateInput() {
				// First and last names accept any text, including an empty one.
				return true;
			}
		};
	}

	private JPasswordField createPasswordField() {
		return new UIValidatingPasswordField() {
			@Override
			protected boolean validateInput() {
				// Any non-empty password passes.
				return getPassword().length > 0;
			}
		};
	}

	private JPasswordField createRepeatField() {
		return new UIValidatingPasswordField() {
			@Override
			protected boolean validateInput() {
				// Reads passwordField each time it checks, so the match uses the current password.
				// For a single user, the sentinel in both fields makes the pair valid before
				// anything is typed.
				return getPassword().length > 0
					&& Arrays.equals(getPassword(), passwordField.getPassword());
			}
		};
	}

	private void checkInput() {
		// These casts hold only while the fields come from the create*Field factories used in
		// initComponents; any other field type would throw ClassCastException.
		// Several users are edited without the name and password fields, which stay disabled then.
		boolean valid = isMultipleUsers()
			|| ((UIValidatingTextField)textFieldUsername).isValid()
			&& ((UIValidatingTextField)textFieldFirstName).isValid()
			&& ((UIValidatingTextField)textFieldLastName).isValid()
			&& ((UIValidatingPasswordField)passwordField).isValid()
			&& ((UIValidatingPasswordField)passwordFieldRepeat).isValid();
		// Both buttons follow the same flag; their visibility decides which one the user actually
		// sees.
		buttonSave.setEnabled(valid);
		buttonSaveAndNew.setEnabled(valid);
	}

	/**
	 * The hasUser lookup runs off the event thread. Edits skip it and pass straight away, since
	 * usernames cannot change then.
	 */
	private void trySave(Runnable onSuccess) {
		new SwingWorker<Boolean, Void>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				return !isNewUser() || !usersModel.hasUser(textFieldUsername.getText());
			}

			@Override
			protected void done() {
				try {
					// get() returns the background result, or throws if the lookup failed;
					// failures are rethrown as RuntimeException on the event thread, and a taken
					// name shows a dialog without saving.
					if (get()) {
						onSuccess.run();
					} else {
						JOptionPane.showMessageDialog(UsersPanel.this, langBundle.getString("UserPanel.usernameTaken"));
					}
				} catch (InterruptedException | ExecutionException | HeadlessException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jPanel1 = new JPanel();
		labelUsername = new JLabel();
		// Fields come from the create*Field factories, which supply the validation that checkInput
		// depends on through its casts.
		textFieldUsername = createUsernameField();
		labelFirstName = new JLabel();
		textFieldFirstName = createNameField();
		labelLastName = new JLabel();
		textFieldLastName = createNameField();
		labelPassword = new JLabel();
		passwordField = createPasswordField();
		labelPasswordRepeat = new JLabel();
		passwordFieldRepeat = createRepeatField();
		jPanel4 = new JPanel();
		jPanel3 = new JPanel();
		buttonSaveAndNew = new JButton();
		buttonSave = new JButton();
		// These are the lazily built tri-state boxes, not new check boxes, so the getters and
		// these fields share one object each.
		checkBoxAdmin = getAdminBox();
		checkBoxEnabled = getEnabledBox();
		pnlPermissions = new JPanel();
		checkBoxCreateRepository = this.getCreateRepositoryBox();
		checkBoxAcceptDrafts = this.getAcceptDraftsBox();

		labelUsername.setFont(labelUsername.getFont().deriveFont(labelUsername.getFont().getStyle() | Font.BOLD));
		// These fixed texts are replaced by bundle strings in the constructor once this method
		// returns.
		labelUsername.setText("Username");

		labelFirstName.setFont(labelFirstName.getFont().deriveFont(labelFirstName.getFont().getStyle() | Font.BOLD));
		labelFirstName.setText("First name");

		labelLastName.setFont(labelLastName.getFont().deriveFont(labelLastName.getFont().getStyle() | Font.BOLD));
		labelLastName.setText("Last name");


		labelPassword.setFont(labelPassword.getFont().deriveFont(labelPassword.getFont().getStyle() | Font.BOLD));

		labelPassword.setText("Password");


		labelPasswordRepeat.setFont(labelPasswordRepeat.getFont().deriveFont(labelPasswordRepeat.getFont().getStyle() | Font.BOLD));
		labelPasswordRepeat.setText("Repeat password");

		buttonSaveAndNew.setText("Save and new");
		// Both buttons start disabled; checkInput decides when they turn on.
		buttonSaveAndNew.setEnabled(false);
		buttonSaveAndNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				buttonSaveAndNewActionPerformed(evt);
			}
		});

		buttonSave.setText("Save");
		buttonSave.setEnabled(false);
		buttonSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				buttonSaveActionPerformed(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createSequentialGroup()
				.addComponent(buttonSave)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(buttonSaveAndNew))
		);

		// Gives both buttons the same width.
		jPanel3Layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonSave, buttonSaveAndNew});

		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(buttonSave)
				.addComponent(buttonSaveAndNew))
		);

		// jPanel4 keeps JPanel's default FlowLayout, which centres the button row.
		jPanel4.add(jPanel3);

		checkBoxAdmin.setText("Administrator");

		// Matches the SELECTED default that getEnabledBox gives in add mode.
		if (isNewUser()) {
			checkBoxEnabled.setSelected(true);
		}

		checkBoxEnabled.setText("Enabled");

		// The permission texts are taken from the bundle here, unlike the fixed English texts
		// above.
		pnlPermissions.setBorder(BorderFactory.createTitledBorder(langBundle.getString("UserPanel.permissions")));

		checkBoxCreateRepository.setText(langBundle.getString("UserPanel.permissions.createRepository"));

		checkBoxAcceptDrafts.setText(langBundle.getString("UserPanel.permissions.acceptDrafts"));

		GroupLayout pnlPermissionsLayout = new GroupLayout(pnlPermissions);
		pnlPermissions.setLayout(pnlPermissionsLayout);
		pnlPermissionsLayout.setHorizontalGroup(
			pnlPermissionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(pnlPermissionsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(pnlPermissionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(checkBoxCreateRepository)
					.addComponent(checkBoxAcceptDrafts))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		pnlPermissionsLayout.setVerticalGroup(
			pnlPermissionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(pnlPermissionsLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(checkBoxCreateRepository)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(checkBoxAcceptDrafts)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(pnlPermissions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanel4, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 385, Short.MAX_VALUE)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelFirstName)
							.addComponent(labelUsername)
							.addComponent(labelLastName))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(textFieldLastName)
							.addComponent(textFieldUsername)
							.addComponent(textFieldFirstName)))
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelPasswordRepeat)
							.addComponent(labelPassword))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(passwordField)
							.addComponent(passwordFieldRepeat)))
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(checkBoxAdmin)
							.addComponent(checkBoxEnabled))
						.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		// Top to bottom: the three name rows, enabled, admin, permissions, the two password rows,
		// then the buttons.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelUsername)
					.addComponent(textFieldUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelFirstName)
					.addComponent(textFieldFirstName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(labelLastName)
					.addComponent(textFieldLastName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(checkBoxEnabled)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(checkBoxAdmin)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(pnlPermissions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelPassword)
					.addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelPasswordRepeat)
					.addComponent(passwordFieldRepeat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		add(jPanel1);
	}// </editor-fold>//GEN-END:initComponents

	private void buttonSaveActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonSaveActionPerformed
	{
		// Runs only after trySave confirms; disabling Save afterwards means another save needs a
		// further change that runs checkInput.
		trySave(new Runnable() {
			@Override
			public void run() {
				UsersPanel.this.save();
				buttonSave.setEnabled(false);
			}
		});
	}//GEN-LAST:event_buttonSaveActionPerformed

	private void buttonSaveAndNewActionPerformed(ActionEvent evt)//GEN-FIRST:event_buttonSaveAndNewActionPerformed
	{
		// After a user is created, the form is cleared for the next one; it stays in add mode
		// because users is still empty.
		trySave(new Runnable() {
			@Override
			public void run() {
				UsersPanel.this.save();
				resetForNewUser();
			}
		});
	}// GEN-LAST:event_buttonSaveAndNewActionPerformed
}
