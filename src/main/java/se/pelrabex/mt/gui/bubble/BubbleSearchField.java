/*
 * Turns a UISearchField into a completion search box that runs each search in the background and
 * reports the resulting ListModel to BubbleSearchLoadListeners. A search enters through
 * CompletionSearchModel.search, which notifies the field's search listeners and the load
 * listeners, then hands the trimmed text and a filter context to a LoadWorker. The worker builds
 * the result through the SearchMatchListFactory off the event thread, and done() fires
 * searchFinished and then loadFinished. The filter context comes from MySearchContextPanel, which
 * loads category and status headers from the current repository into check lists. The field shows
 * U+00AC where callers use U+00AD: the title is converted on the way in, getText converts back,
 * and searches drop the character.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICheckList;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.icons.UIRunnableIcon;
import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;
import se.pelrabex.mt.ui.search.UIContextListener;
import se.pelrabex.mt.ui.search.UIContextPanel;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class BubbleSearchField {
	/**
	 * Shared by all instances; the context panel reads its list titles and its empty-state label
	 * from this bundle.
	 */
	private static final ResourceBundle langBundle = Babel
			.getInstance().getLanguageBundle();
	private final UISearchField<MySearchContext> field;
	/**
	 * Holds both BubbleSearchLoadListener and ContextPanelListener registrations, kept apart by
	 * the class key that each add and remove call passes.
	 */
	private final EventListenerList listeners = new EventListenerList();
	private final UIContextPanel<MySearchContext> contextPanel;
	private final MTCompleteModel model;

	public BubbleSearchField(
			final SymbolBubbleEditor editor,
			SearchMatchListFactory factory,
			MTCompleteModel model, 
			SymbolVariant variant,
			String title, 
			Action reload, Action showMore) {
		// Every U+00AD in the title becomes U+00AC for display, and getText reverses the swap, so
		// callers only ever see U+00AD.
		title = title.replaceAll("\u00ad", "\u00ac");
		this.model = model;
		this.contextPanel = new MySearchContextPanel();

		final CompletionSearchModel searchModel = new CompletionSearchModel(factory, variant);

		this.field = new UISearchField<MySearchContext>(contextPanel, searchModel, 
				reload, showMore) {
			// While the context menu is open the editor is marked not hideable and
			// ContextPanelListeners are told; the invisible hook below undoes both in the same
			// order.
			protected void contextMenuWillBecomeVisible() {
				editor.setHideable(false);
				fireContextPanelShown();
			}
			protected void contextMenuWillBecomeInvisible() {
				editor.setHideable(true);
				fireContextPanelHidden();
			}
		};
		field.setSearchHelp("");
		field.setFilterColor(Color.WHITE);
		// Setting the title this way does not start a search, so building the component does not
		// fire a load.
		field.setTextWithoutTriggerSearch(title);
		field.setSelectOnFocus(true);
		field.setRunnableIcon(createIcon());

		// The shortcut is the platform menu-shortcut modifier plus minus, bound
		// WHEN_IN_FOCUSED_WINDOW so it fires whenever the field's window has focus, not only the
		// field.
		int modifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifierMask);
		field.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "softh");
		field.getActionMap().put("softh", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The selection runs from the smaller to the larger of dot and mark, whichever way
				// it was dragged, and is replaced by a single U+00AC.
				int dot = field.getDot();
				int mark = field.getMark();
				int start = Math.min(dot, mark);
				int end = Math.max(dot, mark);
				String oldText = field.getText();
				String prefix = oldText.substring(0, start);
				String replace = "\u00ac";
				String suffix = oldText.substring(end);
				String newText = prefix + replace + suffix;
				// sizeChange is the selection length minus one. With "abcdef" and 1..4 selected,
				// newText has four characters, sizeChange is 2 and caret = 4 - 2 = 2. With no
				// selection at 3, sizeChange is -1 and caret = 4. With one character selected,
				// caret = end. Each case puts the caret just after the inserted character.
				int sizeChange = (oldText.length() - newText.length());
				int caret;
				if (sizeChange > 0) {
					caret = end - sizeChange;
				} else if (sizeChange < 0) {
					caret = end + 1;
				} else {
					caret = end;
				}
				// Replacing the text without a search keeps a keystroke from starting a load.
				field.setTextWithoutTriggerSearch(newText);
				field.setCaretPosition(caret);
			}
		});
	}

	public void addSearchListener(BubbleSearchLoadListener listener) {
		listeners.add(BubbleSearchLoadListener.class, listener);
	}

	public void removeSearchListener(BubbleSearchLoadListener listener) {
		listeners.remove(BubbleSearchLoadListener.class, listener);
	}

	public void addContextPanelListener(ContextPanelListener listener) {
		listeners.add(ContextPanelListener.class, listener);
	}

	public void removeContextPanelListener(ContextPanelListener listener) {
		listeners.remove(ContextPanelListener.class, listener);
	}

	/**
	 * Returns the wrapped field as a raw type so callers can place it in a layout.
	 */
	public UISearchField getSearchComponent() {
		return field;
	}

	public String getText() {
		return field.getText().replaceAll("\u00ac", "\u00ad");
	}

	public void setText(String text) {
		field.setText(text);
	}

	public void setTextWithoutTriggerSearch(String text) {
		field.setTextWithoutTriggerSearch(text);
	}

	/**
	 * Both context-panel fire methods loop over the array that getListeners returns, so listeners
	 * added or removed during dispatch do not disturb the loop.
	 */
	private void fireContextPanelShown() {
		for (ContextPanelListener l : listeners.getListeners(ContextPanelListener.class)) {
			l.contextPanelShown();
		}
	}

	private void fireContextPanelHidden() {
		for (ContextPanelListener l : listeners.getListeners(ContextPanelListener.class)) {
			l.contextPanelHidden();
		}
	}

	/**
	 * Builds the busy icon shown in the field while a load runs.
	 */
	private static UIRunnableIcon createIcon() {
		UIBarsLoadIcon bli = new UIBarsLoadIcon(new Dimension(16, 16), 3);
		Color fill = new Color(147, 159, 30);
		Color fill2 = new Color(57, 73, 0);

		Color border = new Color(80, 80, 80);
		// Each bar gets a colour between the two fills, with the fraction stepping down by 0.1 per
		// bar (1.0, 0.9, 0.8, …); all bars share the grey border.
		for (int i = 0; i < bli.getNumBars(); i++) {
			Color col = bli.interpolate(fill, fill2, 1f - .1f * i);
			bli.setPaint(col, border, i);
		}
		return bli;
	}

	private void fireLoadStarted() {
		for (BubbleSearchLoadListener l : listeners
				.getListeners(BubbleSearchLoadListener.class)) {
			l.loadStarted();
		}
	}

	/**
	 * model is null when the background load threw or was interrupted.
	 */
	private void fireLoadFinished(ListModel model) {
		for (BubbleSearchLoadListener l : listeners
				.getListeners(BubbleSearchLoadListener.class)) {
			l.loadFinished(model);
		}
	}

	/**
	 * Adapts a completion search to UISearchModel: search starts a LoadWorker and the worker
	 * reports back to both listener lists.
	 */
	private class CompletionSearchModel implements
			UISearchModel<MySearchContext> {
		/**
		 * Holds the field's own UISearchListeners, separate from the outer class's load and
		 * context listeners.
		 */
		private final EventListenerList listeners = new EventListenerList();
		private final SearchMatchListFactory factory;
		private final SymbolVariant variant;

		public CompletionSearchModel(SearchMatchListFactory factory, SymbolVariant variant) {
			this.factory = factory;
			this.variant = variant;
		}

		public void addSearchListener(UISearchListener listener) {
			listeners.add(UISearchListener.class, listener);
		}

		public void removeSearchListener(UISearchListener listener) {
			listeners.remove(UISearchListener.class, listener);
		}

		@Override
		public void search(String searchString, MySearchContext context) {
			fireSearchModelStart();
			fireLoadStarted();
			// trim() keeps leading and trailing spaces from reaching the factory; searchString
			// must not be null.
			new LoadWorker(searchString.trim(), context).execute();
		}

		@Override
		public void reset() {
			throw new UnsupportedOperationException("Not supported.");
		}

		private void fireSearchModelStart() {
			for (UISearchListener l : listeners
					.getListeners(UISearchListener.class)) {
				l.searchStarted();
			}
		}

		private void fireSearchModelFinished() {
			for (UISearchListener l : listeners
					.getListeners(UISearchListener.class)) {
				l.searchFinished();
			}
		}

		/**
		 * Runs one factory call per search; each search creates its own worker.
		 */
		private class LoadWorker extends SwingWorker<ListModel, Void> {
			private final String searchString;
			private final MySearchContext context;

			public LoadWorker(String searchString, MySearchContext context) {
				// The check runs in the constructor on the calling thread, so a null context
				// throws out of search itself.
				if (context == null) {
					throw new IllegalArgumentException("Context can not be null");
				}
				// Every U+00AC is removed, so the inserted character never takes part in matching.
				searchString = searchString.replace("\u00ac", "");
				this.searchString = searchString;
				this.context = context;
			}

			@Override
			protected ListModel doInBackground() throws Exception {
				return factory.create(BubbleSearchField.this.model,
						variant.getType(),
						searchString, 
						context.getCategories(), 
						context.getStatuses());
			}

			@Override
			protected void done() {
				fireSearchModelFinished();
				try {
					fireLoadFinished(get());
				} catch (ExecutionException ex) {
					fireLoadFinished(null);
					throw new RuntimeException(ex.getCause());
				} catch (InterruptedException ex) {
					fireLoadFinished(null);
					Logger.getLogger(LoadWorker.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Holds the selected filters as sets: a null collection becomes an empty set and duplicate
	 * headers collapse into one.
	 */
	private static class MySearchContext {
		private final Set<MTCategoryHeader> categories;
		private final Set<MTStatusHeader> statuses;

		public MySearchContext(Collection<MTCategoryHeader> categories,
				Collection<MTStatusHeader> statuses) {
			this.categories = categories != null ? new HashSet<>(categories)
					: new HashSet<>();
			this.statuses = statuses != null ? new HashSet<>(statuses)
					: new HashSet<>();
		}

		/**
		 * Both getters hand out the internal sets themselves.
		 */
		public Set<MTCategoryHeader> getCategories() {
			return categories;
		}

		public Set<MTStatusHeader> getStatuses() {
			return statuses;
		}
	}

	/**
	 * Holds the category and status check lists shown in the context menu and rebuilds them from a
	 * repository through DataLoader.
	 */
	private static class MySearchContextPanel extends
			UIContextPanel<MySearchContext> {
		private final EventListenerList listeners = new EventListenerList();
		/**
		 * Placeholder lists with empty titles; the first successful load replaces both fields.
		 */
		private UICheckList categoryList = new UICheckList("",
				new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
		private UICheckList statusList = new UICheckList("",
				new ImageIcon(URLS.createURL("icon:o16/pin.png")));
		private MTRepository lastRepository;
		/**
		 * Set by dispose; DataLoader checks it to skip the remaining queries and the final UI
		 * update.
		 */
		private boolean isDisposed = false;
		/**
		 * Shows headers by their title, other objects by toString, and null as an empty string.
		 */
		private UICheckList.Formatter formatter = new UICheckList.Formatter() {
			public String toString(Object obj) {
				if (obj instanceof MTCategoryHeader) {
					return ((MTCategoryHeader) obj).getTitle();
				} else if (obj instanceof MTStatusHeader) {
					return ((MTStatusHeader) obj).getTitle();
				}
				return obj != null ? obj.toString() : "";
			}
		};

		public MySearchContextPanel() {
			// The first load is deferred to a later turn of the event queue, and uses whatever
			// repository the store reports as current then.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reload(ExtensionFramework
							.getStore().getCurrentRepository());
				}
			});
		}

		/**
		 * A null repository starts no load but is still recorded, so a later clearContext loads
		 * nothing.
		 */
		public void reload(MTRepository repository) {
			if (repository != null) {
				new DataLoader(repository).execute();
			}
			lastRepository = repository;
		}

		@Override
		public MySearchContext getContext() {
			// Each call builds a new context from the checks ticked at that moment.
			return new MySearchContext(getSelectedCategories(),
					getSelectedStatuses());
		}

		public void addContextListener(UIContextListener listener) {
			listeners.add(UIContextListener.class, listener);
		}

		public void removeContextListener(UIContextListener listener) {
			listeners.remove(UIContextListener.class, listener);
		}

		/**
		 * Clears the ticks, then reloads from the last repository, which rebuilds both lists from
		 * scratch.
		 */
		public void clearContext() {
			this.statusList.clear();
			this.categoryList.clear();
			reload(lastRepository);
		}

		public void dispose() {
			isDisposed = true;
		}

		private List<MTStatusHeader> getSelectedStatuses() {
			return this.statusList.getSelectedItems();
		}

		private List<MTCategoryHeader> getSelectedCategories() {
			return this.categoryList.getSelectedItems();
		}

		/**
		 * Runs on the event thread from DataLoader.done. It discards all children and creates new
		 * list objects, so selections made before a reload are lost. A list is added only when it
		 * has entries, and a label appears when both are empty.
		 */
		private void dataLoaded(List<MTCategoryHeader> categories,
				List<MTStatusHeader> statuses) {
			removeAll();
			if (categories.isEmpty() && statuses.isEmpty()) {
				add(new JLabel(langBundle.getString("no_category_or_status")));
			} else {
				// The flow layout is bounded at 500.
				setLayout(new UIBoundedFlowLayout(500));
				categoryList = new UICheckList(langBundle.getString("category"),
						new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
				statusList = new UICheckList(langBundle.getString("status"),
						new ImageIcon(URLS.createURL("icon:o16/pin.png")));

				if (!categories.isEmpty()) {
					add(categoryList);
					categoryList.setFormatter(formatter);
					DefaultListModel<MTCategoryHeader> categoryModel = new DefaultListModel<>();
					for (MTCategoryHeader category : categories) {
						categoryModel.addElement(category);
					}
					categoryList.setModel(categoryModel);
				}

				if (!statuses.isEmpty()) {
					add(statusList);
					statusList.setFormatter(formatter);
					DefaultListModel<MTStatusHeader> statusModel = new DefaultListModel<>();
					for (MTStatusHeader status : statuses) {
						statusModel.addElement(status);
					}
					statusList.setModel(statusModel);
				}
			}
			revalidate();
		}
		
		/**
		 * Fetches category headers, then status headers, off the event thread and passes both to
		 * dataLoaded.
		 */
		private class DataLoader extends SwingWorker<Void, Void> {
			private MTRepository repository;
			private volatile List<MTCategoryHeader> categories;
			private volatile List<MTStatusHeader> statuses;

			public DataLoader(MTRepository repository) {
				this.repository = repository;
			}

			@Override
			protected Void doInBackground() throws Exception {
				// Disposal is checked before each repository query, so a panel disposed mid-load
				// skips the second query.
				if (isDisposed) {
					return null;
				}
				categories = repository.findCategoryHeaders();
				if (isDisposed) {
					return null;
				}
				statuses = repository.findStatusHeaders();
				return null;
			}

			@Override
			protected void done() {
				// get() surfaces a failure from doInBackground: an ExecutionException is rethrown
				// on the event thread, and an interruption is logged and leaves the panel as it
				// was.
				try {
					get();
				} catch (ExecutionException ex) {
					throw new RuntimeException(ex);
				} catch (InterruptedException ex) {
					Logger.getLogger(DataLoader.class.getName()).log(Level.SEVERE, null, ex);
					return;
				}
				// Checked again because dispose may have been called while the queries ran.
				if (!isDisposed) {
					dataLoaded(categories, statuses);
				}
			}
		}
	}
}
