/*
 * Shows the current repository's static lists in a sidebar panel and lets users with the
 * MANAGE_LISTS privilege create, edit and remove them. The constructor binds icon and widget
 * factories through OSGi, builds the toolbar actions, and registers store listeners that keep a
 * sorted list model up to date. Loading and removal run on SwingWorkers off the event thread;
 * their done methods then update the model and re-enable controls on the event thread. The
 * listsEditable flag, computed at construction and again on each refresh, gates the create button,
 * the edit and remove actions, double-click editing and editList itself.
 */
package se.pelrabex.list.gui;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.tpp2.interpreter.InterpretationException;

public class ListSidebar extends javax.swing.JPanel implements Sidebar {

	// <editor-fold defaultstate="collapsed" desc="Members">
	private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Taken from ExtensionFramework once at construction; the listeners, loads, removals and
	 * new-list actions all go through this store.
	 */
	protected MTStore store;
	/**
	 * Rebuilt wholesale by each LoadWorker and then set on lstLists, so listener updates always
	 * land on whichever model is currently shown.
	 */
	private TypeSortedListModel listModel;
	/**
	 * True only when the current user holds MANAGE_LISTS and the current workspace is not locked.
	 */
	private boolean listsEditable = false;
	/**
	 * Calls the setters named below by reflection when matching services appear, so those method
	 * names must stay in step with the strings passed to bind.
	 */
	private OsgiServiceBinder serviceBinder;
	/**
	 * Filled in by the service binder and handed to each new ListEditor; stays null until a
	 * matching service is bound.
	 */
	private DrawableIconFactory iconFactory;
	private WidgetFactory widgets;
	private UIDropDownButton createButton;
	private Action editAction, removeAction, refreshAction;
	
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JToolBar jToolBar1;
	private javax.swing.JList lstLists;
	// End of variables declaration
	// </editor-fold>

	public ListSidebar() {
		// The store must be fetched before the privilege checks and listener registrations below,
		// which all read it.
		store = ExtensionFramework.getStore();

		serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
		serviceBinder.bind(this, "setDrawableIconFactory",
							ServiceFilter.forInterface(DrawableIconFactory.class.getName()));
		serviceBinder.bind(this, "setWidgetFactory",
							ServiceFilter.forInterface(WidgetFactory.class.getName()));

		// test if a user can manage lists
		listsEditable = store.getCurrentUser().hasPrivileges(
				new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LISTS});

		// editing in a locked workspace is not allowed
		listsEditable = listsEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();

		// loads the form
		initComponents();

		// create actions for buttons
		createActions();

		// Edit needs exactly one selected list and remove one or more, both only when editable;
		// adjusting events are skipped so the buttons update once per finished selection gesture.
		lstLists.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					int[] selected = lstLists.getSelectedIndices();
					editAction.setEnabled(selected.length == 1 && listsEditable);
					removeAction.setEnabled(selected.length > 0 && listsEditable);
				}
			}
		});

		// Double-click editing is wired only if the user could edit at construction; editList
		// checks the flag again in case a refresh has turned editing off.
		if (listsEditable) {
			lstLists.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						int index = lstLists.locationToIndex(e.getPoint());
						// locationToIndex returns the nearest cell even when the click falls below
						// the last row, so the bounds check stops a click on empty space from
						// opening the last list.
						if (index != -1
								&& lstLists.getCellBounds(index, index).contains(e.getPoint())) {
							editList((MTList) lstLists.getSelectedValue());
						}
					}
				}
			});
		}

		// listens for language changes
		store.addLanguageListener(new MTLanguageListener() {
			public void languageAdded(MTLanguage language) {
				// Adding or removing a language triggers a full reload.
				new LoadWorker().execute();
			}

			public void languageEdited(MTLanguage language) {
			}

			public void languageRemoved(MTLanguage language) {
				new LoadWorker().execute();
			}

			public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
			}
		});

		// listens for repository changes
		store.addRepositoryStateListener(new MTRepositoryStateListener() {
			public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
			}

			public void workspaceOpened(MTWorkspaceHeader workspace) {
				// A newly opened workspace may have a different lock state, so refresh recomputes
				// editability before reloading.
				refresh();
			}

			public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
			}
		});

		// listens for list changes
		store.addListListener(new MTListListener() {
			public void listAdded(final MTList list, MTRepository repository) {
				// Non-static lists are ignored, matching loadLists, which fetches only static
				// lists; model changes are queued onto the event thread.
				if (list.isStatic()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							listModel.addElement(list);
						}
					});
				}
			}

			public void listRemoved(final MTList list, MTRepository repository) {
				if (list.isStatic()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							listModel.removeElement(list);
						}
					});
				}
			}

			public void listChanged(final MTList list, ListChangeEvent evt) {
				if (list.isStatic()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Removing and re-adding puts the list back in its sorted position
							// after its title or result type changes.
							listModel.removeElement(list);
							listModel.addElement(list);
						}
					});
				}
			}
		});

		// finalize the UI
		lstLists.setModel(listModel = new TypeSortedListModel());
		// The renderer shows each list's title with the list icon.
		lstLists.setCellRenderer(new MTListRenderer());
		jScrollPane1.setBorder(BorderFactory.createEmptyBorder());

		// load lists
		new LoadWorker().execute();
	}

	// <editor-fold defaultstate="collapsed" desc="Property setters">
	public void setWidgetFactory(WidgetFactory widgets) {
		this.widgets = widgets;
	}

	public void setDrawableIconFactory(DrawableIconFactory factory) {
		iconFactory = factory;
	}
	// </editor-fold>

	public SidebarSettings getSettings() {
		// No settings are provided for this sidebar.
		return null;
	}

	public void dispose() {
	}

	public Icon getSmallIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/list.png"));
	}

	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o24/list.png"));
	}

	public String getTitle() {
		return langBundle.getString("ListSidebar.title");
	}

	public JPanel getContent() {
		// The panel itself is the sidebar content.
		return this;
	}

	private void createActions() {
		// Safe only because initComponents creates jToolBar1 as a UIToolBar.
		UIToolBar tb = (UIToolBar) jToolBar1;

		createButton = new UIDropDownButton();
		createButton.setText("");
		createButton.setToolTipText(getCreateButtonToolTip());
		createButton.setEnabled(listsEditable);
		createButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));
		// The drop-down offers three creation actions, for symbol, model and document lists.
		createButton.addAction(createNewSymbolListAction());
		createButton.addAction(createNewModelListAction());
		createButton.addAction(createNewDocumentListAction());
		tb.addLeft(createButton);

		editAction = new AbstractAction("",
				new ImageIcon(URLS.createURL("icon:o16/pencil.png"))) {
					public void actionPerformed(ActionEvent e) {
						edit();
					}
				};
		// Starts disabled; the selection listener enables it.
		editAction.setEnabled(false);
		editAction.putValue(Action.SHORT_DESCRIPTION, getEditButtonToolTip());
		tb.addLeft(editAction);

		removeAction = new AbstractAction("",
				new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {
					public void actionPerformed(ActionEvent e) {
						remove();
					}
				};
		removeAction.setEnabled(false);
		removeAction.putValue(Action.SHORT_DESCRIPTION, getRemoveButtonToolTip());
		tb.addLeft(removeAction);

		refreshAction = new AbstractAction("",
				new ImageIcon(URLS.createURL("icon:o16/refresh.png"))) {
					public void actionPerformed(ActionEvent e) {
						refresh();
					}
				};
		refreshAction.putValue(Action.SHORT_DESCRIPTION, getRefreshButtonToolTip());
		tb.addRight(refreshAction);
	}

	private void refresh() {
		// The refresh action is disabled while a LoadWorker runs, so a refresh requested during a
		// load is ignored instead of starting a second load.
		if (refreshAction.isEnabled()) {

			// test if a user can manage lists
			listsEditable = store.getCurrentUser().hasPrivileges(
					new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_LISTS});

			// editing in a locked workspace is not allowed
			listsEditable = listsEditable && !ExtensionFramework.getStore().getCurrentWorkspace().isLocked();

			// enable/disable list controls
			createButton.setEnabled(listsEditable);

			new LoadWorker().execute();
		}
	}

	private List<MTList> loadLists() throws MTAccessException {
		// Blocking repository access, called only from LoadWorker.doInBackground.
		return store.getCurrentRepository().findStaticLists();
	}

	private String getCreateButtonToolTip() {
		return langBundle.getString("ListSidebar.createToolTip");
	}

	private String getEditButtonToolTip() {
		return langBundle.getString("ListSidebar.editToolTip");
	}

	private String getRemoveButtonToolTip() {
		return langBundle.getString("ListSidebar.removeToolTip");
	}

	private String getRefreshButtonToolTip() {
		return langBundle.getString("ListSidebar.refreshToolTip");
	}

	/**
	 * Opens an editor page for the list, reusing a page already showing that list so the same list
	 * never gets two editors.
	 */
	private void editList(MTList list) {
		// make sure the user is allowed to edit lists
		if (!listsEditable) {
			return;
		}

		// open list
		try {
			// The model is built before the page lookup, so a list whose script cannot be
			// interpreted fails here with an InterpretationException even when a page already
			// exists.
			ListEditorModel model = new ListEditorModel(list);
			Page page = Application.getMainFrame().getBinder().findPageByContent(list);
			if (page == null) {
				page = new ListEditor(model, iconFactory, widgets);
			}
			Application.getMainFrame().getBinder().openPage(page);
		} catch (InterpretationException ex) {
			JOptionPane.showMessageDialog(null,
					langBundle.getString("The_list_seems_to_be_corrupted."),
					langBundle.getString("Unable_to_load_list"),
					JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(getClass().toString()).log(
					Level.WARNING, "Unable to load/create a list", ex);
		}
	}

	/**
	 * Loads the static lists off the event thread and replaces the model with a fresh one when
	 * done.
	 */
	private class LoadWorker extends SwingWorker<List<MTList>, Void> {

		public LoadWorker() {
			// Runs on the calling thread at construction, so refresh is blocked from the moment a
			// worker is created until done re-enables it.
			refreshAction.setEnabled(false);
		}

		@Override
		protected List<MTList> doInBackground() throws Exception {
			return loadLists();
		}

		@Override
		protected void done() {
			try {
				// get rethrows any failure from loadLists wrapped in an ExecutionException, which
				// is shown through ExceptionHandler; the finally block re-enables refresh in every
				// case.
				List<MTList> result = get();

				Collections.sort(result, new Comparator<MTList>() {
					public int compare(MTList o1, MTList o2) {
						return o1.getTitle().compareToIgnoreCase(o2.getTitle());
					}
				});
				// addElement re-sorts with the model's comparator, so the final order is by result
				// type first and then by title without case.
				listModel = new TypeSortedListModel();

				for (MTList list : result) {
					listModel.addElement(list);
				}

				lstLists.setModel(listModel);
			} catch (Exception ex) {
				ExceptionHandler.show(ex);
			} finally {
				refreshAction.setEnabled(true);
			}
		}
	}

	/**
	 * Deletes the selected lists in the background after taking them out of the view.
	 */
	private class RemoveWorker extends SwingWorker<Void, Void> {

		private List<MTList> removed;

		public RemoveWorker() {
			removed = new ArrayList<MTList>();

			// The constructor runs on the event thread when remove is confirmed, so the selection
			// is read and the rows leave the model before any deletion starts.
			for (Object o : lstLists.getSelectedValues()) {
				listModel.removeElement(o);
				removed.add((MTList) o);
			}
		}

		@Override
		protected Void doInBackground() throws Exception {
			for (MTList list : removed) {
				// Deletions run one by one; if one throws, the later lists are not removed,
				// although every selected row has already left the model.
				list.remove();
			}

			return null;
		}

		@Override
		protected void done() {
			try {
				get();

				// close pages
				for (MTList list : removed) {
					Page page = Application.getMainFrame().getBinder().findPageByContent(list);
					if (page != null) {
						Application.getMainFrame().getBinder().closePage(page, false, null);
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.show(ex);
			}
		}
	}

	private class MTListRenderer extends UIListCellRenderer {

		/**
		 * One icon is shared by every row.
		 */
		private final Icon icon = new ImageIcon(URLS.createURL("icon:o16/list.png"));

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// Every model element is an MTList, so this cast holds for the models this class
			// installs.
			MTList mtList = (MTList) value;
			setText(mtList.getTitle());
			setIcon(icon);

			return this;
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Button actions">
	private Action createNewSymbolListAction() {
		Action createSymbolList = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// A new list gets a random UUID string as its second argument; the script's filter
				// selects processes, and the editor is opened straight away.
				MTList list = store.getCurrentRepository().createList(true, UUID.randomUUID().toString());
				list.setScript("list { actionobject is static;"
						+ " show all matching (f);"
						+ " filter f { sequence selecting any process} }"
						+ " ");
				editList(list);
			}
		};

		createSymbolList.putValue(Action.NAME,
				langBundle.getString("Symbol_list"));
		createSymbolList.putValue(Action.SHORT_DESCRIPTION,
				langBundle.getString("Create_a_new_symbol_list"));

		return createSymbolList;
	}

	private Action createNewModelListAction() {
		Action createModelList = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				MTList list = store.getCurrentRepository().createList(true, UUID.randomUUID().toString());
				// Same as the symbol list action, but the filter selects process models.
				list.setScript("list { actionobject is static;"
						+ " show all matching (f);"
						+ " filter f { sequence selecting any process_model} }"
						+ " ");
				editList(list);
			}
		};

		createModelList.putValue(Action.NAME, langBundle.getString("Model_list"));
		createModelList.putValue(Action.SHORT_DESCRIPTION,
				langBundle.getString("Create_a_new_model_list"));

		return createModelList;
	}

	private Action createNewDocumentListAction() {
		Action createDocumentList = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				MTList list = store.getCurrentRepository().createList(true, UUID.randomUUID().toString());
				// Same as the other creation actions, but the filter selects documents.
				list.setScript("list { actionobject is static;"
						+ " show all matching (f);"
						+ " filter f { sequence selecting any document } }");
				editList(list);
			}
		};

		createDocumentList.putValue(Action.NAME, langBundle.getString("Document_list"));
		createDocumentList.putValue(Action.SHORT_DESCRIPTION,
				langBundle.getString("Create_a_new_document_list"));

		return createDocumentList;
	}

	private void edit() {
		// Relies on the edit action being enabled only when exactly one row is selected.
		editList((MTList) lstLists.getSelectedValue());
	}

	private void remove() {
		int result = JOptionPane.showConfirmDialog(null,
				langBundle.getString("ListManager.removeMsg"),
				langBundle.getString("ListManager.removeTitle"),
				JOptionPane.YES_NO_OPTION);

		// Only an explicit Yes starts the removal; No or closing the dialog does nothing.
		if (result == JOptionPane.YES_OPTION) {
			new RemoveWorker().execute();
		}
	}
	// </editor-fold>

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		lstLists = new javax.swing.JList();
		jToolBar1 = new UIToolBar(javax.swing.JToolBar.HORIZONTAL);

		// The five-string model set here is replaced in the constructor by setModel before any
		// load.
		lstLists.setModel(new javax.swing.AbstractListModel() {

			String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

			public int getSize() {
				return strings.length;
			}

			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		jScrollPane1.setViewportView(lstLists);

		jToolBar1.setFloatable(false);
		jToolBar1.setRollover(true);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 315, Short.MAX_VALUE).addComponent(jToolBar1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(jToolBar1, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 201, Short.MAX_VALUE).addContainerGap()));
	}// </editor-fold>//GEN-END:initComponents

	// <editor-fold defaultstate="collapsed" desc="TypeSortedListModel">
	private static class TypeSortedListModel extends AbstractListModel {

		/**
		 * Kept sorted by the comparator after every add, so indices reported in events match the
		 * shown order.
		 */
		private List<MTList> delegate;

		public TypeSortedListModel() {
			delegate = new ArrayList<MTList>();
		}

		public int getSize() {
			return delegate.size();
		}

		public Object getElementAt(int index) {
			return delegate.get(index);
		}

		/**
		 * Appends, re-sorts, and fires for the list's new index; for example adding "beta" to
		 * ["alpha", "gamma"] of one result type yields index 1 and an event for interval 1 to 1.
		 */
		private void addElement(MTList list) {
			delegate.add(list);
			Collections.sort(delegate, comparator);
			fireIntervalAdded(this, delegate.indexOf(list), delegate.indexOf(list));
		}

		/**
		 * Removes by equality and fires only if the element was present, so removing a list that
		 * is not in the model is a no-op.
		 */
		private void removeElement(Object o) {
			int index = delegate.indexOf(o);
			if (index != -1) {
				delegate.remove(index);
				fireIntervalRemoved(this, index, index);
			}
		}

		/**
		 * Orders by result type, then by title ignoring case; null entries sort after all non-null
		 * ones and two nulls compare equal.
		 */
		private Comparator<MTList> comparator = new Comparator<MTList>() {

			public int compare(MTList o1, MTList o2) {
				if (o1 == null && o2 != null) {
					return 1;
				} else if (o2 == null && o1 != null) {
					return -1;
				} else if (o1 == null && o1 == o2) {
					return 0;
				} else {
					// Result types are compared by identity, so two lists count as the same type
					// only when they return the same instance.
					if (o1.getResultType() == o2.getResultType()) {
						return o1.getTitle().compareToIgnoreCase(o2.getTitle());
					} else {
						return o1.getResultType().compareTo(o2.getResultType());
					}
				}
			}
		};
	}
	// </editor-fold>
}
