/*
 * Shows a popup for moving a model to its next workflow state. The popup is titled with the
 * current state and embeds a WorkflowOverview and the newest revision-log entry. It then offers
 * one button per allowed next state. getNextStates picks those states from the current state,
 * whether the workspace is locked, the user's admin, maintainer or reviewer role, and whether the
 * model has a reviewer. Pressing a button calls setState, which closes the popup, marks the shell
 * busy and runs the revision and state changes on a SwingWorker, passing lock and out-of-date
 * failures to the model's default error handler.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.text.UIBoundedPlainDocument;
import se.pelrabex.mt.ui.text.UITextArea;

public class WorkflowTransitionPopup extends UIPopup {

	private final ResourceBundle langBundle = Babel.getInstance()
			.getLanguageBundle();

	private final Shell shell;

	/**
	 * Placeholder shown in the empty message area; getMessageText also treats text equal to it as
	 * no message at all.
	 */
	private final String optionalMessage = langBundle
			.getString("WorkflowTransitionPopup.optionalMessage");

	private final MTUserHeader user;

	private final MTCompleteModel model;

	/**
	 * Taken from the ModelingModel at construction and used in done() to report remote-change,
	 * lock and out-of-date failures.
	 */
	private final MTRemoteChangeHandler errorHandler;

	/**
	 * Created only when at least one next state exists; setState is reached only through those
	 * state buttons, so getMessageText never sees this unset.
	 */
	private UITextArea messageArea;

	public WorkflowTransitionPopup(Shell shell, ModelingModel model,
			MTUserHeader user) {
		super(false, true);

		this.shell = shell;
		// Only the model data and its default error handler are kept; the ModelingModel itself is
		// not stored.
		this.model = model.getModelData();
		this.errorHandler = model.getDefaultErrorHandler();
		this.user = user;

		setLayout(new VerticalLayout());

		add(Box.createVerticalStrut(10));

		JLabel label = new JLabel(getStateTitle(this.model.getWorkflowState()));
		label.setIcon(getStateIcon(this.model.getWorkflowState()));
		label.setFont(label.getFont().deriveFont(Font.BOLD, 18f));
		label.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label);

		final WorkflowOverview overview = new WorkflowOverview(this.model);
		add(Box.createVerticalStrut(10));
		add(overview);

		// While the overview's own dialog is open, the popup takes focus and cannot be hidden, so
		// it stays open behind that dialog; when the property turns false it becomes hideable
		// again.
		overview.addPropertyChangeListener("overview-dialog", evt -> {
			boolean showingOverviewDialog = (boolean) evt.getNewValue();
			if (showingOverviewDialog) {
				this.requestFocusInWindow();
			}
			this.setHideable(!showingOverviewDialog);
		});

		// Sorting by the negated timestamp comparison puts the newest entry first, so only the
		// latest revision message is shown; an empty log adds nothing.
		this.model.getRevisionLog().stream()
				.sorted((a, b) -> -a.getTimestamp().compareTo(b.getTimestamp()))
				.findFirst().ifPresent(prevEntry -> {
					add(Box.createVerticalStrut(10));
					add(new WorkflowMessage(prevEntry));
				});

		List<WorkflowState> states = getNextStates(this.model.getWorkflowState());

		// With no next states, no message area or buttons are created, and the popup only informs.
		if (!states.isEmpty()) {
			JScrollPane sp = new JScrollPane();
			sp.setViewportView(messageArea = new UITextArea());
			messageArea.setDocument(new UIBoundedPlainDocument(500));

			messageArea.setPlaceholder(optionalMessage);
			messageArea.setFont(label.getFont().deriveFont(Font.PLAIN, 12f));
			messageArea.setWrapStyleWord(true);
			messageArea.setLineWrap(true);
			messageArea.selectAll();

			sp.setPreferredSize(new Dimension(350, 75));

			add(Box.createVerticalStrut(15));
			add(sp);

			add(Box.createVerticalStrut(15));
			// Buttons are added in list order. For example, NEW with a reviewer gives an
			// open-for-maintenance button above a send-for-review button, and each button calls
			// setState with its own state.
			states.stream().forEach(state -> {
				JButton button = new JButton(new AbstractAction(
						getNextStateText(state) + " >") {
					@Override
					public void actionPerformed(ActionEvent e) {
						setState(state);
					}
				});

				button.setIcon(getStateIcon(state));
				button.setFont(button.getFont().deriveFont(14f));
				add(button);
				add(Box.createVerticalStrut(10));
			});
			// The first JButton in the content pane is the first state's button, so it gets focus
			// once the popup is packed.
			pack();
			Stream.of(getContentPane().getComponents())
					.filter(JButton.class::isInstance).map(JButton.class::cast)
					.findFirst().ifPresent(b -> b.requestFocusInWindow());
		} else {
			add(Box.createVerticalStrut(15));
		}
	}

	/**
	 * Does nothing, like onCancel and onHide; transitions start only from the state buttons.
	 */
	@Override
	protected void onConfirm() {
		// not used
	}

	protected void onCancel() {
		// not used

	}

	protected void onHide() {
		// not used

	}

	private void setState(WorkflowState state) {
		// The message is read before close(false), while the popup is still open; null means the
		// placeholder was left in place.
		String msg = getMessageText();
		close(false);

		// Busy is cleared in done(), which runs on the event thread whether doInBackground
		// returned or threw.
		shell.setBusy(true);
		SwingWorker worker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				// For a locked revision, a new revision is created and performed with the message.
				// The chosen state is not written in this branch, and an operation without locks
				// does nothing.
				if (model.isRevisionLocked()) {
					MTRevisionOperation op = model.createRevision();

					if (op.hasLocks()) {
						op.performOperation(msg);
					} else {
						return null;
					}
				} else if (state == WorkflowState.APPROVED) {
					MTRevisionOperation op = model.lockRevision();
					if (op.hasLocks()) {
						op.performOperation(msg);
						model.setWorkflowState(state);
					} else {
						return null;
					}
				} else {
					// Other targets are set and saved directly. A revision change carrying the
					// message follows only when a message was entered and the operation holds
					// locks.
					model.setWorkflowState(state);
					model.save();
					if (msg != null) {
						MTRevisionOperation op = model.changeRevision();
						if (op.hasLocks()) {
							op.performOperation(msg);
						}
					}
				}

				return null;
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any exception from doInBackground wrapped in an
					// ExecutionException, which the branches below unwrap.
					shell.setBusy(false);
					get();
				} catch (ExecutionException | InterruptedException ex) {
					if (ex.getCause() instanceof MTRemoteChangeException) {
						errorHandler.remoteChangeException(
								(MTRemoteChangeException) ex.getCause());
					} else {
						MTStore store = ExtensionFramework.getStore();

						if (ex.getCause() instanceof RuntimeException) {
							RuntimeException rt = (RuntimeException) ex
									.getCause();
							// Lock and out-of-date failures arrive wrapped in a RuntimeException.
							// Each becomes an MTRemoteChangeException, with 1 for a lock and 0 for
							// out-of-date, naming the object in the store's current language, and
							// is reported instead of thrown.
							if (rt.getCause() instanceof LockException) {
								LockException lock = (LockException) rt
										.getCause();
								String objectName = lock.getObjectName(
										store.getCurrentLanguage().getID());
								errorHandler
										.remoteChangeException(
												new MTRemoteChangeException(
														1,
														lock.getUserID(),
														lock.getUserFullName(),
														objectName,
														lock.getId(),
														lock.isModel()));
								return;
							} else if (rt.getCause() instanceof OutOfDateException) {
								OutOfDateException ood = (OutOfDateException) rt
										.getCause();
								String objectName = ood.getObjectName(
										store.getCurrentLanguage().getID());
								errorHandler
										.remoteChangeException(
												new MTRemoteChangeException(
														0,
														ood.getUserID(),
														ood.getUserFullName(),
														objectName,
														ood.getId(),
														ood.isModel()));
								return;
							}
						}
						// Any other failure, including an interruption, is rethrown on the event
						// thread wrapped in a RuntimeException.
						throw new RuntimeException(ex);

					}
				}
			}
		};
		worker.execute();
		// The progress display gets the already running worker and the updating-versions text.
		shell.showProgress(worker,
				langBundle.getString("WorkflowTransitionPopup.updatingVersions"));
	}

	/**
	 * Only text that equals the placeholder string after trimming becomes null; any other text,
	 * including an empty one, is returned unchanged.
	 */
	private String getMessageText() {
		String text = messageArea.getText();

		if (text.trim().equals(optionalMessage)) {
			text = null;
		}
		return text;
	}

	/**
	 * Names the current state for the popup title; EDITABLE shows the maintenance text, and an
	 * unmatched state gives an empty title.
	 */
	private String getStateTitle(WorkflowState state) {
		switch (state) {
		case APPROVED:
			return langBundle.getString("WorkflowState.approved");
		case ARCHIVED:
			return langBundle.getString("WorkflowState.archived");
		case DRAFT:
			return langBundle.getString("WorkflowState.draft");
		case EDITABLE:
			return langBundle.getString("WorkflowState.maintenance");
		case NEW:
			return langBundle.getString("WorkflowState.new");
		case UNDER_APPROVAL:
			return langBundle.getString("WorkflowState.underReview");
		case UNDER_REVISION:
			return langBundle.getString("WorkflowState.underRevision");
		default:
			return "";
		}
	}

	/**
	 * Gives the button wording for a target state, which differs from getStateTitle; for example,
	 * UNDER_REVISION reads as reject and EDITABLE as open for maintenance.
	 */
	private String getNextStateText(WorkflowState state) {
		switch (state) {
		case APPROVED:
			return langBundle.getString("WorkflowTransitionPopup.approve");
		case ARCHIVED:
			return langBundle.getString("WorkflowState.archived");
		case DRAFT:
			return langBundle.getString("WorkflowState.draft");
		case EDITABLE:
			return langBundle
					.getString("WorkflowTransitionPopup.openForMaintenance");
		case NEW:
			return langBundle
					.getString("WorkflowTransitionPopup.sendForAcceptance");
		case UNDER_APPROVAL:
			return langBundle.getString("WorkflowTransitionPopup.sendForReview");
		case UNDER_REVISION:
			return langBundle.getString("WorkflowTransitionPopup.reject");
		default:
			return "";
		}
	}

	private Icon getStateIcon(WorkflowState state) {
		// Builds the icon from the state's large icon name under the icon: URL prefix handled by
		// URLS.
		return new ImageIcon(URLS.createURL("icon:o24/" + state.getLargeIconName()));
	}

	/**
	 * Returns fixed-size lists from Arrays.asList, in the order the buttons will appear; a locked
	 * workspace yields none regardless of state or user.
	 */
	private List<WorkflowState> getNextStates(WorkflowState state) {
		MTStore store = ExtensionFramework.getStore();

		if (store.getCurrentWorkspace().isLocked()) {
			return Arrays.asList(new WorkflowState[] {});
		}

		switch (state) {
		case APPROVED:
			return Arrays.asList(new WorkflowState[] { WorkflowState.EDITABLE });

		case ARCHIVED:
			return Arrays.asList(new WorkflowState[] {});

		case DRAFT:
			return Arrays.asList(new WorkflowState[] { WorkflowState.NEW });

		case EDITABLE:
		case UNDER_REVISION:
			// Only admins and maintainers may move a model out of maintenance or revision. With no
			// reviewer it goes straight to APPROVED, otherwise to UNDER_APPROVAL.
			if (!(user.isAdmin() || model.getMaintainers().contains(user))) {
				return Arrays.asList(new WorkflowState[] {});
			} else if (model.getReviewer() == null) {
				return Arrays
						.asList(new WorkflowState[] { WorkflowState.APPROVED });
			} else {
				return Arrays.asList(
						new WorkflowState[] { WorkflowState.UNDER_APPROVAL });
			}

		case NEW:
			// A new model can always be opened for maintenance. It can also go to APPROVED or to
			// review, depending on whether a reviewer is set.
			if (model.getReviewer() == null) {
				return Arrays.asList(new WorkflowState[] {
						WorkflowState.EDITABLE, WorkflowState.APPROVED });
			} else {
				return Arrays.asList(new WorkflowState[] {
						WorkflowState.EDITABLE, WorkflowState.UNDER_APPROVAL });
			}

		case UNDER_APPROVAL:
			// Admins and the model's reviewer may approve or reject; anyone else falls through to
			// default and gets no states.
			if (user.isAdmin() || user.equals(model.getReviewer())) {
				return Arrays.asList(new WorkflowState[] {
						WorkflowState.APPROVED,
						WorkflowState.UNDER_REVISION });
			}

		default:
			return Arrays.asList(new WorkflowState[] {});
		}
	}
}
