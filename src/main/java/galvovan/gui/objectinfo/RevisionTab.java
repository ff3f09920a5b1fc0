/*
 * Shows the revision number of the current model or symbol, an optional revision log sorted newest
 * first, and clickable labels to view the revision tree, lock or create a revision, or add a log
 * message. Each click runs the matching store operation on a SwingWorker background thread and
 * then shows the resulting operation in a dialog. Store listeners registered in the constructor
 * call updateInfo again when an event concerns the shown object. updateInfo rebuilds the whole
 * layout from the same label instances each time. Whether the log is shown is saved in the
 * application properties and read back on construction.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.revision.gui.RevisionOperationDialog;
import galvovan.revision.gui.RevisionTreeViewer;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Shows info for the revisioning system.
 */
public class RevisionTab extends ObjectInfoTab {

	/** the table with text */
	private final static ResourceBundle langBundle = Babel.getInstance()
	        .getLanguageBundle();
	/**
	 * Used only by canChangeRevision, to check whether the current workspace is locked.
	 */
	private final MTStore store;
	/**
	 * Whether log entries are laid out. It is read from the properties in the constructor and
	 * flipped by toggleLog.
	 */
	private boolean showLog = false;
	/**
	 * Replaced on every updateInfo by findLogItems. When it is empty, the show/hide label is
	 * hidden.
	 */
	private List<MTRevisionLogEntry> logItems = new ArrayList<>();
	/**
	 * The three action listeners are kept in fields so disableUserInteraction can remove them. The
	 * show/hide log listener is not stored, so that label stays clickable.
	 */
	private final MouseListener viewMouseListener;
	private final MouseListener changeMouseListener;
	private final MouseListener newMessageMouseListener;
	private final JLabel lblCurrentRevision = new JLabel();
	private final JLabel lblToggleLog = new JLabel();
	private final JLabel lblChangeRevision = new JLabel();
	private final JLabel lblViewRevisions = new JLabel();
	private final JLabel lblNewMessage = new JLabel();

	/**
	 * Default constructor
	 * 
	 * @param model
	 *            the model that is shown
	 */
	public RevisionTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.Revision, model);
		this.store = ExtensionFramework.getStore();
		initComponents();
		// Read after initComponents, defaulting to false when the property is absent.
		this.showLog = ApplicationProperties.getBoolean("infoTabShowRevisionLog", false);
		lblViewRevisions.addMouseListener(this.viewMouseListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				RevisionTreeViewer viewer = null;
				// A viewer is built only for an MTModel or an MTSymbol. Any other object leaves it
				// null, and the click does nothing.
				if (getModel().getCurrentObject() instanceof MTModel)
					viewer = new RevisionTreeViewer(Application.getMainFrame(), true,
					        (MTModel)getModel().getCurrentObject());
				else if (getModel().getCurrentObject() instanceof MTSymbol)
					viewer = new RevisionTreeViewer(Application.getMainFrame(), true,
					        (MTSymbol)getModel().getCurrentObject());
				if (viewer != null) {
					viewer.setLocationRelativeTo(Application.getMainFrame());
					viewer.setVisible(true);
				}
			}
		});
		lblChangeRevision.addMouseListener(this.changeMouseListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// One label carries two actions: if the current revision is locked, a click
				// creates a new revision; otherwise it locks the current one. updateInfo sets the
				// label text to match the same test.
				if (isRevisionLocked())
					createNewRevision();
				else
					lockRevision();
			}
		});
		lblNewMessage.addMouseListener(this.newMessageMouseListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				newLogMessage();
			}
		});
		lblToggleLog.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				toggleLog();
			}
		});
		// These listeners refresh the tab only when an event's model or symbol is the one
		// currently shown.
		ExtensionFramework.getStore().getModelStore().addMTModelStoreListener(new ModelRevisionListener());
		ExtensionFramework.getStore().getSymbolStore().addMTSymbolStoreListener(new SymbolRevisionListener());
	}

	/**
	 * Disable user interaction
	 */
	@Override
	public void disableUserInteraction() {
		// The three action labels lose their listeners and are hidden, while the show/hide log
		// label keeps working.
		lblViewRevisions.removeMouseListener(viewMouseListener);
		lblChangeRevision.removeMouseListener(changeMouseListener);
		lblNewMessage.removeMouseListener(newMessageMouseListener);
		lblChangeRevision.setVisible(false);
		lblViewRevisions.setVisible(false);
		lblNewMessage.setVisible(false);
	}

	@Override
	public boolean isPreLoaded() {
		return true;
	}

	/**
	 * Provide the title
	 * 
	 * @return the localized revision title
	 */
	@Override
	public String getTitle() {
		return langBundle.getString("[Revision]");
	}

	/**
	 * Provide the icon
	 * 
	 * @return an icon which represents revisions
	 */
	@Override
	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/clock.png"));
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		// For anything other than a model or symbol header, the panel is left as it was and false
		// is returned.
		if (!isModel() && !isSymbol())
			return false;
		findLogItems();
		String text = langBundle.getString("[Revision:]") + " " + getRevision();
		lblCurrentRevision.setText(text);
		text = showLog ? langBundle.getString("Hide_log") : langBundle.getString("Show_log");
		lblToggleLog.setText(text);
		lblToggleLog.setVisible(!logItems.isEmpty());
		// The change label's text is refreshed only when the label will be added further down.
		if (canChangeRevision()) {
			text = isRevisionLocked() ? langBundle.getString("[Create_new_revision]") : langBundle
			        .getString("[Lock_revision]");
			lblChangeRevision.setText(text);
		}
		// Full rebuild: every component is removed and the same label fields are added back, so a
		// change in log visibility or permissions is reflected.
		removeAll();
		setLayout(new GridBagLayout());
		// Row 0 holds the revision text in column 0 and the show/hide toggle in column 1.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
		        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		add(lblCurrentRevision, gbc);
		gbc = new GridBagConstraints(1, 0, 1, 1, .1, .1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
		        new Insets(0, 0, 0, 0), 0, 0);
		add(lblToggleLog, gbc);
		// Example: with two log entries where only the first has a message, the log takes rows 1
		// to 3, the view link goes to row 4, and the change and new-message links go to rows 5 and
		// 6.
		int gridRow = 1;
		if (showLog)
			for (MTRevisionLogEntry logItem : logItems) {
				JLabel logLabel = createLogLabel(logItem);
				gbc = new GridBagConstraints(0, gridRow++, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
				        GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0);
				add(logLabel, gbc);
				JLabel msgLabel = createMessageLabel(logItem);
				if (msgLabel != null) {
					gbc = new GridBagConstraints(0, gridRow++, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
					        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
					add(msgLabel, gbc);
				}
			}
		// A top inset of 10 pixels separates the links from the log or header above them.
		int yOffset = 10;
		gbc = new GridBagConstraints(0, gridRow++, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
		        GridBagConstraints.HORIZONTAL, new Insets(yOffset, 0, 0, 0), 0, 0);
		add(lblViewRevisions, gbc);
		if (canChangeRevision()) {
			add(lblChangeRevision, new GridBagConstraints(0, gridRow++, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
			        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(lblNewMessage, new GridBagConstraints(0, gridRow++, 1, 1, .1, .1, GridBagConstraints.NORTHWEST,
			        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		revalidate();
		return true;
	}

	/**
	 * Returns 0 when the object is neither a model nor a symbol.
	 */
	private int getRevision() {
		if (isModel())
			return currentModel().getRevision();
		if (isSymbol())
			return currentSymbol().getRevision();
		return 0;
	}

	/**
	 * The type test uses the header interfaces, while the accessors below cast to the complete
	 * types.
	 */
	private boolean isModel() {
		return getModel().getCurrentObject() instanceof MTModelHeader;
	}

	private boolean isSymbol() {
		return getModel().getCurrentObject() instanceof MTSymbolHeader;
	}

	private MTCompleteModel currentModel() {
		return (MTCompleteModel)getModel().getCurrentObject();
	}

	private MTCompleteSymbol currentSymbol() {
		return (MTCompleteSymbol)getModel().getCurrentObject();
	}

	/**
	 * Returns true when the object is neither a model nor a symbol, which makes the change click
	 * choose createNewRevision.
	 */
	private boolean isRevisionLocked() {
		if (isModel())
			return currentModel().isRevisionLocked();
		if (isSymbol())
			return currentSymbol().isRevisionLocked();
		return true;
	}

	/**
	 * A locked workspace denies changes before any permission is checked. Otherwise the result is
	 * the write permission of the object's edit state.
	 */
	private boolean canChangeRevision() {
		if (this.store.getCurrentWorkspace().isLocked())
			return false;
		if (isModel())
			return currentModel().getEditState().hasWritePermission();
		if (isSymbol())
			return currentSymbol().getEditState().hasWritePermission();
		return false;
	}

	/**
	 * A null current object leaves the list empty. Otherwise the model's or the symbol's revision
	 * log is copied into a new list before sorting.
	 */
	private void findLogItems() {
		this.logItems = new ArrayList<>();
		if (getModel().getCurrentObject() != null)
			this.logItems.addAll(isModel() ? currentModel().getRevisionLog() : currentSymbol()
			        .getRevisionLog());
		// newest entries first
		Collections.sort(this.logItems, (o1, o2) -> (-o1.getTimestamp().compareTo(o2.getTimestamp())));
	}

	private void initComponents() {
		this.lblViewRevisions.setText(langBundle.getString("[View_revisions]"));
		this.lblViewRevisions.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lblViewRevisions.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
		this.lblChangeRevision.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lblChangeRevision.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
		this.lblNewMessage.setText(langBundle.getString("New_message"));
		this.lblNewMessage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lblNewMessage.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
		this.lblToggleLog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.lblToggleLog.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
	}

	/**
	 * The label text is chosen in order: a new revision gives the created text; any other event
	 * type except CHANGES_IN_REVISION gives the locked text; CHANGES_IN_REVISION gives the changed
	 * text. Each fills in the formatted timestamp and the user's full name.
	 */
	private JLabel createLogLabel(MTRevisionLogEntry logItem) {
		JLabel label = new JLabel();
		label.setFont(label.getFont().deriveFont(Font.ITALIC));
		if (logItem.isNewRevision()) {
			String text = String.format(
			        langBundle.getString("[Created_%s_by_%s]"), StringUtil.dateTime(logItem.getTimestamp()),
			        logItem.getUser().getFullName());
			label.setText(text);
		} else if (!logItem.isNewRevision()
		        && logItem.getEventType() != MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION) {
			String text = String.format(
			        langBundle.getString("[Locked_%s_by_%s]"), StringUtil.dateTime(logItem.getTimestamp()), logItem
			                .getUser().getFullName());
			label.setText(text);
		} else if (logItem.getEventType() == MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION) {
			String text = String.format(
			        langBundle.getString("Changed_x_by_x"), StringUtil.dateTime(logItem.getTimestamp()),
			        logItem.getUser().getFullName());
			label.setText(text);
		}
		return label;
	}

	/**
	 * Uses the trigger's message when there is a trigger, and the entry's own message otherwise. A
	 * null or empty message returns null, so updateInfo spends no row on it. Newlines become <br>
	 * inside the HTML so that multi-line messages keep their breaks.
	 */
	private JLabel createMessageLabel(MTRevisionLogEntry logItem) {
		JLabel label = null;
		String message = logItem.getTrigger() == null ? logItem.getMessage() : logItem.getTrigger().getMessage();
		if (message != null && !message.isEmpty()) {
			label = new JLabel();
			message = "<html>" + langBundle.getString("[Message:]") + " " + message.replace("\n", "<br>")
			        + "</html>";
			label.setText(message);
		}
		return label;
	}

	/**
	 * Each action wraps its store call in an OpCreator, so the call runs in
	 * OperationWorker.doInBackground and not on the event thread.
	 */
	private void createNewRevision() {
		new OperationWorker(new OpCreator() {
			@Override
			public MTRevisionOperation create() {
				return	isModel() ? currentModel().createRevision() : currentSymbol().createRevision();
			}
		}).execute();
	}

	private void lockRevision() {
		new OperationWorker(new OpCreator() {
			@Override
			public MTRevisionOperation create() {
				return isModel() ? currentModel().lockRevision() : currentSymbol().lockRevision();
			}
		}).execute();
	}

	private void newLogMessage() {
		new OperationWorker(new OpCreator() {
			@Override
			public MTRevisionOperation create() {
				return isModel() ? currentModel().changeRevision() : currentSymbol().changeRevision();
			}
		}).execute();
	}

	/**
	 * Flips the flag, saves it to the properties at once, and rebuilds the panel.
	 */
	private void toggleLog() {
		showLog = !showLog;
		ApplicationProperties.setBoolean("infoTabShowRevisionLog", showLog);
		ApplicationProperties.storeProperties();
		updateInfo(null, 0);
	}

	/**
	 * Defers a revision operation so that the worker can run it on its background thread.
	 */
	private interface OpCreator {
		MTRevisionOperation create();
	}

	/**
	 * modelChanged and revisionChanged compare IDs, while revisionLocked compares with equals.
	 */
	private class ModelRevisionListener extends MTModelStoreAdapter {
		public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
			if (isModel() && model.getID() == currentModel().getID())
				updateInfo(null, 0);
		}

		public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
			if (isModel() && model.getID() == currentModel().getID())
				updateInfo(null, 0);
		}

		public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
			if (isModel() && model.equals(currentModel()))
				updateInfo(null, 0);
		}
	}

	/**
	 * Only revision changes and revision locks trigger a refresh; the other symbol events are
	 * ignored.
	 */
	private class SymbolRevisionListener implements MTSymbolStoreListener {

		public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {}

		public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {}

		public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {}

		public void revisionCreated(MTSymbol symbol, Collection<MTModel> models, MTWorkspace workspace, MTRepository repo) {}

		public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
			if (isSymbol() && symbol.getID() == currentSymbol().getID())
				updateInfo(repo, 0);
		}

		public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
			if (isSymbol() && symbol.equals(currentSymbol()))
				updateInfo(null, 0);
		}

	}

	/**
	 * doInBackground runs the creator on a worker thread. done then runs on the event thread and
	 * shows the resulting operation in a modal dialog. A failure from get is rethrown wrapped in a
	 * RuntimeException.
	 */
	private class OperationWorker extends SwingWorker<MTRevisionOperation, Void> {

		private final OpCreator creator;

		public OperationWorker(OpCreator creator) {
			this.creator = creator;
		}

		@Override
		protected MTRevisionOperation doInBackground() throws Exception {
			return creator.create();
		}

		@Override
		protected void done() {
			try {
				MTRevisionOperation op = get();
				RevisionOperationDialog dlg = new RevisionOperationDialog(Application.getMainFrame(),
				        true, op);
				// A null reference component centres the dialog on the screen.
				dlg.setLocationRelativeTo(null);
				dlg.setVisible(true);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
