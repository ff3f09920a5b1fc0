/*
 * Shows the servers held by ServerSettingsManager in a list, with a vertical toolbar for creating,
 * editing, removing and reordering them. Each change runs in a SwingWorker. Its doInBackground
 * shows an indeterminate progress dialog, asks the manager to change and save its data, then hides
 * the dialog. Its done() then applies the same change to the panel's own ServerListModel on the
 * event thread. The list model is built only when the initial load finishes, so listModel stays
 * null until then. Selection changes keep selectedServer and the enabled state of the edit, delete
 * and move actions in step with the list.
 */
package se.pelrabex.mt.settings;

import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ServerRepositoriesSettingsPanel extends SettingsPanel {

    ResourceBundle langBundle = galvovan.language.Babel.getInstance().getLanguageBundle();
    private ServerSettingsManager serverManager = ServerSettingsManager.getInstance();
    /**
     * Stays null until LoadProfilesWorker.done() builds it from the loaded servers; every later
     * add, move, refresh or removal of a row goes through it.
     */
    private ServerListModel listModel;
    /**
     * Mirrors the list selection and is set only by selectionChanged; null while no row is
     * selected.
     */
    private Server selectedServer;
    private ApplicationSettingsDialog parentDialog;
    /**
     * One mediator is shared by all workers, so load, save, remove and move all report through the
     * same progress dialog.
     */
    private DefaultProgressBarMediator progress;
    // Toolbar actions
    private Action deleteAction;
    private Action editAction;
    private Action moveUpAction;
    private Action moveDownAction;
    // Controls
    private JScrollPane jScrollPane1;
    private JList lstServers;
    private JToolBar toolBar;

    /**
     * Creates new form ServerRepositories
     */
    public ServerRepositoriesSettingsPanel(ApplicationSettingsDialog dialog) {
	super(dialog);
	parentDialog = dialog;
	// initComponents must come first: it creates lstServers and toolBar, which buildToolBar and
	// the calls below use. It also installs a placeholder model of five strings, which the empty
	// DefaultListModel here replaces.
	initComponents();
	buildToolBar();
	lstServers.setModel(new DefaultListModel());
	lstServers.setCellRenderer(new ServerListCellRenderer());
	lstServers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// Added after buildToolBar because selectionChanged enables and disables the actions it
	// creates.
	lstServers.addListSelectionListener(new ListSelectionListener() {

	    @Override
	    public void valueChanged(ListSelectionEvent e) {
		// Skips adjusting events. Clearing the selection also resets selectedServer and the
		// action states.
		if (!e.getValueIsAdjusting()) {
		    selectionChanged();
		}
	    }
	});
	lstServers.addMouseListener(new MouseAdapter() {

	    @Override
	    public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
		    // locationToIndex returns the nearest row even for a click below the last one, so the
		    // bounds check limits double-clicks to clicks inside a row.
		    int index = lstServers.locationToIndex(e.getPoint());
		    if (index >= 0) {
			Rectangle r = lstServers.getCellBounds(index, index);
			if (r.contains(e.getPoint())) {
			    // The first click of the pair has already selected the row, so the selected server
			    // is the one under the pointer; servers that are not editable are not opened.
			    Server server = getSelectedServer();
			    if (server.isEditable()) {
				editProfile(server, false);
			    }
			}
		    }
		}
	    }
	});
	// The mediator must exist before the load worker starts, because every worker calls
	// showProgress on it.
	progress = new DefaultProgressBarMediator();
	ProgressBarDialog.createDialog(progress, parentDialog);
	new LoadProfilesWorker().execute();
    }

    /**
     * @return the selectedServer
     */
    public Server getSelectedServer() {
	return selectedServer;
    }

    private void buildToolBar() {
	// Only the create action starts enabled; edit, delete and the move actions stay disabled until
	// selectionChanged turns them on.
	Action createProfileAction = new AbstractAction() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		createServer();
	    }
	};
	setActionProperties(createProfileAction,
		langBundle.getString("ServerRepositoriesSettingsPanel.createNewServer"),
		"plus.png", true);
	editAction = new AbstractAction() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		editProfile(selectedServer, false);
	    }
	};
	setActionProperties(editAction,
		langBundle.getString("ServerRepositoriesSettingsPanel.editServer"),
		"pencil.png", false);
	deleteAction = new AbstractAction() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		deleteProfile();
	    }
	};
	setActionProperties(deleteAction,
		langBundle.getString("ServerRepositoriesSettingsPanel.removeServer"),
		"delete.png", false);
	moveUpAction = new AbstractAction() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		moveUpProfile();
	    }
	};
	setActionProperties(moveUpAction,
		langBundle.getString("ServerRepositoriesSettingsPanel.moveUpServer"),
		"arrow_up.png", false);
	moveDownAction = new AbstractAction() {

	    @Override
	    public void actionPerformed(ActionEvent e) {
		moveDownProfile();
	    }
	};
	setActionProperties(moveDownAction,
		langBundle.getString("ServerRepositoriesSettingsPanel.moveDownServer"),
		"arrow_down.png", false);
	((UIToolBar) toolBar).addTop(createProfileAction);
	((UIToolBar) toolBar).addTop(editAction);
	((UIToolBar) toolBar).addTop(deleteAction);
	((UIToolBar) toolBar).addSpaceTop();
	((UIToolBar) toolBar).addTop(moveUpAction);
	((UIToolBar) toolBar).addTop(moveDownAction);
    }

    private void createServer() {
	// The manager creates the server before the dialog opens; if the dialog's callback calls
	// undoSave, the isNew flag makes editProfile remove it from the manager again.
	Server newServer = serverManager.createServer();
	editProfile(newServer, true);
    }

    private void moveUpProfile() throws HeadlessException {
	// moveUpAction is enabled only when the selected row is below the first row, so there is a row
	// above to swap with.
	new MoveProfileWorker(getSelectedServer(), MoveProfileWorker.UP).execute();
    }

    private void moveDownProfile() throws HeadlessException {
	new MoveProfileWorker(getSelectedServer(), MoveProfileWorker.DOWN).execute();
    }

    private void deleteProfile() throws HeadlessException {
	// Only an explicit Yes starts the removal; No or closing the dialog leaves the server in
	// place.
	int result = JOptionPane.showConfirmDialog(
		ServerRepositoriesSettingsPanel.this,
		langBundle.getString("ServerRepositoriesSettingsPanel.removeServerMessage"),
		langBundle.getString("ServerRepositoriesSettingsPanel.removeServerTitle"),
		JOptionPane.YES_NO_OPTION);
	if (result == JOptionPane.YES_OPTION) {
	    new RemoveProfileWorker(getSelectedServer()).execute();
	}
    }

    private void editProfile(final Server server, final boolean isNew) {
	// The callback's run() saves through SaveProfileWorker, which also decides whether to add a
	// new row or repaint an existing one.
	ServerRepositoryEditDialog editDialog = new ServerRepositoryEditDialog(
		parentDialog, true, server, isNew,
		new ServerRepositoryEditDialog.CallbackRunnable() {

		    @Override
		    public void run() {
			new SaveProfileWorker(server).execute();
		    }

		    @Override
		    public void undoSave() {
			if (isNew) {
			    serverManager.removeServer(server);
			}
		    }
		}
	);
	editDialog.setLocationRelativeTo(parentDialog);
	editDialog.setVisible(true);
    }

    private void setActionProperties(Action action,
	    String title, String iconName, boolean enabled) {
	action.putValue(Action.NAME, title);
	action.putValue(Action.SHORT_DESCRIPTION, title);
	if (iconName != null) {
	    // Icons are looked up through the icon:o16/ URL prefix; a null iconName leaves the action
	    // without an icon.
	    action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/".concat(iconName))));
	}
	action.setEnabled(enabled);

    }

    /**
     * Called from doInBackground, so it runs on the worker thread; with OK and Cancel hidden, the
     * dialog closes only through hideProgress.
     */
    private void showProgress(String title, String info) {
	progress.setCancelButtonVisible(false);
	progress.setOkButtonVisible(false);
	progress.setDialogTitle(title);
	progress.setProgressText(info);
	progress.setIndeterminate(true);
	progress.showDialog();
    }

    private void hideProgress() {
	try {
	    // Keeps the dialog on screen 200 ms after the work ends; an interrupt during the sleep is
	    // ignored and the dialog is still hidden.
	    Thread.sleep(200);
	} catch (Exception ex) {
	}
	progress.hideDialog(false);
    }

    private void selectionChanged() {
	Object sel = lstServers.getSelectedValue();
	int selectedIndex = lstServers.getSelectedIndex();
	if (sel == null) {
	    selectedServer = null;
	} else {
	    selectedServer = (Server) sel;
	}
	boolean selected = selectedServer != null;
	// Edit and delete need both a selection and an editable server, matching the double-click
	// rule.
	editAction.setEnabled(selected && selectedServer.isEditable());
	deleteAction.setEnabled(selected && selectedServer.isEditable());
	// Example with three rows: index 0 enables only move down, index 2 only move up, index 1 both;
	// with no selection the index is -1 and both are off.
	moveUpAction.setEnabled(selectedIndex > 0);
	moveDownAction.setEnabled(selectedIndex >= 0 && selectedIndex < listModel.getSize() - 1);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        lstServers = new JList<>();
        toolBar = new UIToolBar(JToolBar.VERTICAL);

        // Placeholder rows for the form layout; the constructor swaps this model out right after
        // initComponents returns.
        lstServers.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(lstServers);

        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);
        toolBar.setRollover(true);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The list takes the free space, starting from 426 by 289; the toolbar is held at 28
        // pixels wide and stretches vertically.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                    .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }

    @Override
    public void initButtonAction(Action aAction) {
	// Fills the action handed in by the caller with the localized label, tooltip and an iconName
	// entry for this settings page.
	aAction.putValue(Action.NAME, langBundle.getString("Servers"));
	aAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Server"));
	aAction.putValue("iconName", "server_cloud.png");
    }

    public class SaveProfileWorker extends SwingWorker<Void, Object> {

	private Server server;

	public SaveProfileWorker(Server server) {
	    this.server = server;
	}

	@Override
	protected Void doInBackground() throws Exception {
	    showProgress(langBundle.getString("Save"),
		    langBundle.getString("ServerRepositoriesSettingsPanel.savingServerProgressMessage"));
	    try {
		// Saves the manager's whole data set; the server was already changed in memory by the edit
		// dialog.
		serverManager.save();
	    } finally {
		hideProgress();
	    }
	    return null;
	}

	@Override
	protected void done() {
	    try {
		get();
		// Compares by identity. A server object not yet in the model is one made through
		// createServer, so it is appended and selected; otherwise its row is only repainted.
		boolean isNew = true;
		for (int i = 0; i < listModel.getSize(); i++) {
		    if (listModel.getElementAt(i) == server) {
			isNew = false;
			break;
		    }
		}
		if (isNew) {
		    int index = listModel.addServer(server);
		    lstServers.setSelectedIndex(index);
		} else {
		    listModel.update(server);
		}
	    } catch (Exception ex) {
		// A failure in doInBackground surfaces from get() and is rethrown on the event thread, so
		// the list model is left unchanged.
		throw new RuntimeException(ex);
	    }
	}
    }

    private class RemoveProfileWorker extends SwingWorker<Void, Object> {

	private Server server;

	public RemoveProfileWorker(Server server) {
	    this.server = server;
	}

	@Override
	protected Void doInBackground() throws Exception {
	    showProgress(langBundle.getString("Remove"),
		    langBundle.getString("ServerRepositoriesSettingsPanel.removingServerProgressMessage"));
	    try {
		// The manager drops the server before saving, so the saved data no longer holds it; the
		// list row goes only after that succeeds.
		serverManager.removeServer(server);
		serverManager.save();
	    } finally {
		hideProgress();
	    }
	    return null;
	}

	@Override
	protected void done() {
	    try {
		get();
		// If the removed row was selected, the selection listener resets selectedServer and the
		// action states.
		listModel.removeServer(server);
	    } catch (Exception ex) {
		throw new RuntimeException(ex);
	    }
	}
    }

    private class MoveProfileWorker extends SwingWorker<Void, Object> {

	public static final int UP = 0;
	public static final int DOWN = 1;
	private Server server;
	private int direction;

	public MoveProfileWorker(Server server, int direction) {
	    this.server = server;
	    this.direction = direction;
	}

	@Override
	protected Void doInBackground() throws Exception {
	    showProgress(langBundle.getString("ServerRepositoriesSettingsPanel.moving"),
		    langBundle.getString("ServerRepositoriesSettingsPanel.movingServerProgressMessage"));
	    try {
		// A direction other than UP or DOWN changes no order but still saves.
		if (direction == DOWN) {
		    serverManager.moveDownServer(server);
		} else if (direction == UP) {
		    serverManager.moveUpServer(server);
		}
		serverManager.save();
	    } finally {
		hideProgress();
	    }
	    return null;
	}

	@Override
	protected void done() {
	    try {
		get();
		// The model repeats the manager's move, and reselecting the new index keeps the moved
		// server highlighted and recomputes the move actions.
		if (direction == DOWN) {
		    int newIndex = listModel.moveDownServer(server);
		    lstServers.setSelectedIndex(newIndex);
		} else if (direction == UP) {
		    int newIndex = listModel.moveUpServer(server);
		    lstServers.setSelectedIndex(newIndex);
		}
	    } catch (Exception ex) {
		throw new RuntimeException(ex);
	    }
	}
    }

    private class LoadProfilesWorker extends SwingWorker<List<Server>, Object> {

	public LoadProfilesWorker() {
	}

	@Override
	protected List<Server> doInBackground() throws Exception {
	    showProgress(langBundle.getString("Load"),
		    langBundle.getString("ServerRepositoriesSettingsPanel.loadingServerProgressMessage"));
	    try {
		// Copies the manager's list so the model's add, swap and remove calls change only this
		// copy.
		return new ArrayList<>(serverManager.loadServers());
	    } finally {
		hideProgress();
	    }
	}

	@Override
	protected void done() {
	    try {
		// Assigns listModel and installs it in one step; selecting row 0 triggers
		// selectionChanged, which needs listModel already set.
		lstServers.setModel(listModel = new ServerListModel(get()));
		if (listModel.getSize() > 0) {
		    lstServers.setSelectedIndex(0);
		}
	    } catch (Exception ex) {
		throw new RuntimeException(ex);
	    }
	}
    }

    /**
     * Wraps a plain list and fires the matching interval events after each change so the JList
     * repaints only the affected rows.
     */
    private class ServerListModel extends AbstractListModel {

	private List<Server> servers = new ArrayList<>();

	public ServerListModel(List<Server> servers) {
	    this.servers = servers;
	}

	@Override
	public Object getElementAt(int index) {
	    return servers.get(index);
	}

	@Override
	public int getSize() {
	    return servers.size();
	}

	/**
	 * Appends at the end and returns the new index; with four servers the new one lands at index
	 * 4.
	 */
	public int addServer(Server server) {
	    servers.add(server);
	    fireIntervalAdded(this, servers.size() - 1, servers.size() - 1);
	    return servers.size() - 1;
	}

	/**
	 * Example: the server at index 2 is swapped with index 1, rows 1 to 2 are repainted and 1 is
	 * returned. A server not in the list returns -1 with nothing changed.
	 */
	public int moveUpServer(Server server) {
	    int index = servers.indexOf(server);
	    if (index != -1) {
		Collections.swap(servers, index, index - 1);
		fireContentsChanged(this, index - 1, index);
		return index - 1;
	    }
	    return index;
	}

	/**
	 * Example: the server at index 1 of three is swapped with index 2, rows 1 to 2 are repainted
	 * and 2 is returned; the move-down action is disabled on the last row.
	 */
	public int moveDownServer(Server server) {
	    int index = servers.indexOf(server);
	    if (index != -1) {
		Collections.swap(servers, index, index + 1);
		fireContentsChanged(this, index, index + 1);
		return index + 1;
	    }
	    return index;
	}

	public void update(Server server) {
	    // Rows are not replaced, only repainted, because the edited object is the same one the
	    // list already holds.
	    int indexOf = servers.indexOf(server);
	    fireContentsChanged(this, indexOf, indexOf);
	}

	public void removeServer(Server server) {
	    // Removing a server that is not in the list does nothing and fires no event.
	    int index = servers.indexOf(server);
	    if (index != -1) {
		servers.remove(index);
		fireIntervalRemoved(this, index, index);
	    }
	}
    }

    /**
     * One instance paints every row, so each call resets text, colours, icon and background before
     * returning itself.
     */
    private class ServerListCellRenderer extends JPanel implements ListCellRenderer {

	private final JLabel titleLabel;
	private final JLabel descriptionLabel;
	private final JLabel iconLabel;

	public ServerListCellRenderer() {
	    setOpaque(true);
	    setLayout(new BorderLayout());
	    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	    JPanel innerPanel = new JPanel(new VerticalLayout(0));
	    innerPanel.setOpaque(false);
	    titleLabel = new JLabel("title");
	    innerPanel.add(titleLabel);
	    descriptionLabel = new JLabel("");
	    innerPanel.add(descriptionLabel);
	    add(innerPanel, BorderLayout.CENTER);
	    iconLabel = new JLabel("");
	    iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	    add(iconLabel, BorderLayout.WEST);
	}

	@Override
	public Dimension getPreferredSize() {
	    // Width follows the title only; height stacks the title and description heights plus 5
	    // pixels.
	    Dimension dim = new Dimension(
		    titleLabel.getPreferredSize().width,
		    titleLabel.getPreferredSize().height
		    + descriptionLabel.getPreferredSize().height
		    + 5);
	    return dim;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    if (!(value instanceof Server)) {
		// Values that are not Server objects, such as placeholder strings, get the component as
		// last configured.
		return this;
	    }
	    Server server = (Server) value;
	    titleLabel.setText(String.format("<html><b>%s</b></html>",
		    server.getName()));
	    // A fixed **** goes between username and host; for username admin, host example.org and
	    // port 8080 the line reads admin:****@example.org:8080.
	    String adress = String.format("<i>%s:****@%s:%d</i>",
		    server.getUsername(), server.getHostname(), server.getHttpPort());
	    if (server.getDescription() != null
		    && !server.getDescription().isEmpty()) {
		// Newlines in the description become <br> so line breaks survive in the HTML label; the
		// address then follows on its own line.
		String desc = "<html>" + server.getDescription().replace("\n", "<br>")
			+ "<br>" + adress + "</html>";
		descriptionLabel.setText(desc);
	    } else {
		descriptionLabel.setText("<html>" + adress + "</html>");
	    }
	    // A disabled list paints all rows gray whatever their selection state.
	    if (list.isEnabled()) {
		Color c = isSelected
			? UIColorScheme.LIST_SELECTION_FOREGROUND
			: UIColorScheme.LIST_FOREGROUND;
		titleLabel.setForeground(c);
		descriptionLabel.setForeground(c);
	    } else {
		titleLabel.setForeground(Color.GRAY);
		descriptionLabel.setForeground(Color.GRAY);
	    }
	    // Servers that are not editable get the lock icon, matching the disabled edit and delete
	    // actions.
	    if (server.isEditable()) {
		iconLabel.setIcon(new ImageIcon(URLS.createURL("icon:o24/server_cloud.png")));
	    } else {
		iconLabel.setIcon(new ImageIcon(URLS.createURL("icon:o24/server_cloud_lock.png")));
	    }

	    // Selection takes precedence; otherwise rows alternate, with index 0 on the even
	    // background and index 1 on the odd one.
	    if (isSelected) {
		setBackground(UIColorScheme.LIST_SELECTION_BACKGROUND);
	    } else if (index % 2 == 0) {
		setBackground(UIColorScheme.LIST_EVEN_BACKGROUND);
	    } else {
		setBackground(UIColorScheme.LIST_ODD_BACKGROUND);
	    }
	    return this;
	}
    }
}
