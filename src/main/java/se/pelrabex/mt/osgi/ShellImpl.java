/*
 * Acts as the application's Swing shell service: the constructor registers it and its binder with
 * the ExtensionFramework, and it holds the current set of extension contributions. These
 * contributions include renderers, routers, rules and attribute presenters; each setter stores its
 * set for pages opened later and pushes it into every open ModelingPage. Opening a model runs
 * through LoadWorker, which loads the model, normalizes its z-order and reads stored filter
 * settings off the event dispatch thread, then builds and opens a ModelingPage on it. A custom
 * event queue counts busy and resume requests, swallows user input while the count is non-zero and
 * shows a glass-pane ticker. Store listeners forward status and category changes to open pages
 * through invokeLater. Most public methods first call edt(), so callers are expected to be on the
 * event dispatch thread.
 */
package se.pelrabex.mt.osgi;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.event.MTCategoryListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTStatusListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.shell.EditorPicker;
import se.pelrabex.mt.shell.EditorPickerModel;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.ui.UIWorkingGlassPane;

public class ShellImpl implements Shell {

	private JFrame shellFrame;
	private Grid grid;
	private Margin margin;
	private ShellActions shellActions;
	private ResourceBundle langBundle;
	/**
	 * Decides how edt() reacts to a call off the event dispatch thread: true makes it throw, false
	 * makes it only log.
	 */
	private volatile boolean isBeta;
	/**
	 * Fallback renderers handed out by findModelRenderer, findDrawableRenderer and
	 * setRendererService whenever no RendererService is set.
	 */
	private MissingRendererModelRenderer noModelRenderer;
	private MissingRendererDrawableRenderer noDrawableRenderer;
	/**
	 * Every lookup of open pages goes through this binder; the constructor also registers it as
	 * the Binder service.
	 */
	private final BinderImpl binder;
	private RendererService rendererService;
	/**
	 * The lists below are replaced wholesale by their setters; LoadWorker.done copies the current
	 * values into each newly built ModelingPage, so new pages match the open ones.
	 */
	private List<ModelExtension> extensions = new ArrayList<>();
	private List<EdgeRouter> edgeRouters = new ArrayList<>();
	private List<DrawableFactory> drawableFactories = new ArrayList<>();
	private List<ModelingLookAndFeel> lafs = new ArrayList<>();
	private List<ModelListener> modelListeners = new ArrayList<>();
	private List<ModelingActionProvider> actionProviders = new ArrayList<>();
	private List<ModelingRules> modelingRules = new ArrayList<>();
	private List<ModelDecorator> modelDecorators = new ArrayList<>();
	/**
	 * Maps each public SelectionListener to the internal wrapper registered on pages. Identity
	 * keys keep two equal but distinct listeners apart. The values are added to every page that
	 * LoadWorker opens.
	 */
	private final IdentityHashMap<SelectionListener, se.pelrabex.mt.shell.modeling.selection.SelectionListener> selectionMap;
	private WidgetFactory widgets;
	private DrawableIconFactory iconFactory;
	/**
	 * Daemon timer, so it never keeps the JVM alive; its only use is scheduling the delayed hide
	 * of the busy ticker.
	 */
	private Timer busyModeTimer = new Timer(true);
	/**
	 * Set by initModeling; hideSuspendTicker hides this frame's glass pane.
	 */
	private ModelingFrame modelingFrame;
	private ShellInjector renderTracker;
	/**
	 * Editors started through edit(); the set is emptied whenever the editor factories are
	 * replaced.
	 */
	private Set<Editor> startedEditors = new HashSet<>();

	/**
	 * These four sets are diffed against the incoming array by their setters, so open pages only
	 * receive additions and removals.
	 */
	private Set<AttributePresenter> presenters;
	private Set<AttributeEditor> attributeEditors;
	private Set<AttributeDataType> attributeDataTypes;
	private Set<AttributeAggregator> attributeAggregators;
	/**
	 * One cached filter per model type, created on the first load of that type. It is cleared when
	 * a language is added or removed, and when setShellFrame runs while already in modeling state.
	 */
	private final Map<ModelType, AttributeFilter> attributeFilters;
	private AttributeEventHandler attributeEventHandler;
	/**
	 * Starts with no factories; setEditorFactories and setConfigurationAdmin fill it later.
	 */
	private EditorPickerModel editors = new EditorPickerModel(new ArrayList<>());
	/**
	 * Both type sets are final and refilled in place by setModelExtensions; these same instances
	 * are what every AttributeEventHandler constructor call here receives.
	 */
	private final Set<ModelType> modelTypes;
	private final Set<SymbolType> symbolTypes;
	private PropertyChangeSupport pcs;
	private MTStore store;
	private MessageService messageService;
	private RepositoryLockListener lockListener;
	/**
	 * Pushed onto the system event queue in the constructor, so all AWT events pass through it.
	 */
	private InputMaskEventQueue inputMask = new InputMaskEventQueue();

	/**
	 * Order matters: the input mask is pushed first, the binder is built with the ShellActions
	 * assigned inline, and both services are registered. The ShellInjector is opened last, after
	 * every field it could reach through this shell has been initialized.
	 */
	public ShellImpl(boolean isBeta, ResourceBundle langBundle) throws IllegalStateException {
		this.langBundle = langBundle;
		this.isBeta = isBeta;
		this.pcs = new PropertyChangeSupport(this);
		// Register our input mask queue so we can block user activity
		// when we're working.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(inputMask);
		noModelRenderer = new MissingRendererModelRenderer(langBundle);
		noDrawableRenderer = new MissingRendererDrawableRenderer();
		selectionMap = new IdentityHashMap<>();
		binder = new BinderImpl(ExtensionFramework.getStore(), shellActions = new ShellActions());
		symbolTypes = new HashSet<>();
		modelTypes = new HashSet<>();
		presenters = new HashSet<>();
		attributeEditors = new HashSet<>();
		attributeDataTypes = new HashSet<>();
		attributeAggregators = new HashSet<>();
		// Initial handler; setShellFrame may dispose it or replace it with a new one.
		attributeEventHandler = new AttributeEventHandler(this, ExtensionFramework.getStore(), modelTypes, symbolTypes);
		attributeFilters = new HashMap<>();
		ExtensionFramework.registerService(Binder.class.getName(), binder, null);
		ExtensionFramework.registerService(Shell.class.getName(), this, null);
		// On page selection, public listeners receive the current selection of the selected page
		// when the event ID is 2 and the page is a ModelingPage. Any other event or page type
		// sends them null.
		binder.addBinderListener(new BinderAdapter() {

			@Override
			public void pageSelected(BinderEvent evt) {
				if (
						(evt.getID() == 2) &&
						(evt.getPage() instanceof ModelingPage)) {
					for (SelectionListener l : selectionMap.keySet()) {
						l.selectionChanged(((ModelingPage) evt.getPage()).getSelectionModel().getCurrentSelection());
					}
				} else {
					for (SelectionListener l : selectionMap.keySet()) {
						l.selectionChanged(null);
					}
				}
			}
		});
		new ModelExtensionTracker(ExtensionFramework.getContext(), langBundle);
		renderTracker = new ShellInjector(ExtensionFramework.getContext(), this);
		renderTracker.open();
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}


	/**
	 * Hands the binder to the frame and keeps the frame for hideSuspendTicker; unlike most methods
	 * here, it makes no thread check.
	 */
	public void initModeling(ModelingFrame frame) {
		frame.setBinder(binder);
		modelingFrame = frame;
		Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Shell initialized for modeling...");
	}

	/**
	 * Initializes the shell actions with this shell and the binder; the frame argument is not
	 * read.
	 */
	public void setupMenuBar(JFrame frame) {
		edt();
		this.getShellActions().init(this, binder);
	}

	@Override
	public JFrame getShellFrame() throws IllegalStateException {
		edt();
		return shellFrame;
	}

	/**
	 * The state is derived from the frame type, so this decides the attribute handler before the
	 * swap. From a non-MainFrame to a MainFrame, a new handler is created and "state" fires
	 * REPOSITORY_BROWSING to MODELING. From one MainFrame to another, the handler is disposed,
	 * cached filters are cleared, and no event fires because the state stays MODELING.
	 */
	public void setShellFrame(JFrame frame) throws IllegalStateException {
		edt();
		// Static flag shared by all ModelingPages, set to true on every call.
		ModelingPage.maximizeViewPane = true;
		if (getState().equals(Shell.ShellState.MODELING)) {
			attributeEventHandler.dispose();
			attributeFilters.clear();
		} else {
			attributeEventHandler = new AttributeEventHandler(this, ExtensionFramework.getStore(), modelTypes, symbolTypes);
		}
		ShellState oldState = getState();
		this.shellFrame = frame;
		ShellState newState = getState();
		if (oldState != newState) {
			pcs.firePropertyChange("state", oldState, newState);
		}
	}

	/**
	 * Does nothing when there is no main frame or it is not visible; the overload below follows
	 * the same rule.
	 */
	public void showProgress(StatusProgress progress) {
		MainFrame frame = Application.getMainFrame();
		if (frame != null && frame.isVisible()) {
			frame.getStatusBar().showProgress(progress);
		}
	}

	@Override
	public void showProgress(Future f, String text) {
		MainFrame frame = Application.getMainFrame();
		if (frame != null && frame.isVisible()) {
			frame.getStatusBar().showProgress(f, text);
		}
	}

	/*
	 * Called to notify the system that we are in the middle of something so the
	 * global UI must 'work' in the background
	 */
	@Override
	public void setBusy(boolean isBusy) {
		edt();

		EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				inputMask.dispatchEvent(new SuspendEvent(ShellImpl.this, isBusy));
				if (isBusy) {
					showSuspendTicker();
				}
			}
		});
	}

	/**
	 * True while the mask queue's suspend counter is non-zero.
	 */
	public boolean isBusy() {
		return inputMask.isSuspended();
	}

	@Override
	public ShellState getState() {
		edt();
		// A null frame or any frame other than MainFrame counts as repository browsing.
		if ((shellFrame instanceof MainFrame)) {
			return ShellState.MODELING;
		} else {
			return ShellState.REPOSITORY_BROWSING;
		}
	}

	public Grid getGrid() {
		edt();
		return grid;
	}

	public void setGrid(Grid grid) {
		edt();
		this.grid = grid;
	}

	public Margin getMargin() {
		edt();
		return margin;
	}

	public void setMargin(Margin margin) {
		edt();
		this.margin = margin;
	}

	public ShellActions getShellActions() throws IllegalStateException {
		edt();
		return shellActions;
	}

	/**
	 * The setters from here on share one pattern: keep the value so future pages from LoadWorker
	 * get it, then apply it to every ModelingPage the binder currently holds; other page types are
	 * skipped.
	 */
	public void setEdgeRouters(List<EdgeRouter> routers) {
		edt();
		this.edgeRouters = routers;
		// Refresh all opened ModelingPages
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setEdgeRouters(routers);
			}
		}

	}

	public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
		edt();
		this.lafs = lafs;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setModelingLookAndFeels(lafs);
			}
		}
	}

	public void setModelListeners(List<ModelListener> listeners) {
		edt();
		this.modelListeners = listeners;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setModelListeners(listeners);
			}
		}
	}

	public void setActionProviders(List<ModelingActionProvider> actionProviders) {
		edt();
		this.actionProviders = actionProviders;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setActionProviders(actionProviders);
			}
		}
	}

	public void setDrawableFactories(List<DrawableFactory> factories) {
		edt();
		this.drawableFactories = factories;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setDrawableFactories(factories);
			}
		}
	}

	public void setModelingRules(List<ModelingRules> rules) {
		edt();
		this.modelingRules = rules;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setModelingRules(rules);
			}
		}
	}

	public void setModelDecorators(List<ModelDecorator> decorators) {
		edt();
		this.modelDecorators = decorators;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setModelDecorators(decorators);
			}
		}
	}

	/**
	 * Each open page gets its own model renderer created with the service's default flavor; a null
	 * service puts the missing-renderer fallback on every page.
	 */
	public void setRendererService(RendererService renderer) {
		edt();
		rendererService = renderer;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setRenderer(
						renderer == null
						? noModelRenderer
						: renderer.createModelRenderer(renderer.getDefaultFlavor()));
			}
		}
	}

	public void setWidgetFactory(WidgetFactory widgets) {
		edt();
		this.widgets = widgets;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setWidgetFactory(widgets);
			}
		}
	}

	public void setDrawableIconFactory(DrawableIconFactory factory) {
		edt();
		iconFactory = factory;
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setDrawableIconFactory(factory);
			}
		}
	}

	/**
	 * The type sets are rebuilt from all extensions, so a type offered by two extensions appears
	 * once. Each page receives a fresh list view of the array. The attribute handler is told last,
	 * after both sets are complete.
	 */
	public void setModelExtensions(ModelExtension[] exts) {
		edt();
		this.extensions = Arrays.asList(exts);
		symbolTypes.clear();
		modelTypes.clear();
		for (ModelExtension ext : exts) {
			modelTypes.addAll(ext.getModelTypes());
			symbolTypes.addAll(ext.getSymbolTypes());
		}

		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).setModelExtensions(Arrays.asList(exts));
			}
		}
		attributeEventHandler.typesChanged(symbolTypes, modelTypes);
	}

	/**
	 * Diffs old against new: with old {A,B} and new {B,C}, removed is {A} and added is {C}, while
	 * B stays untouched on every page. Duplicates in the array collapse in the set, and each page
	 * gets its additions before its removals. The three setters below work the same way.
	 */
	public void setAttributePresenters(AttributePresenter[] presenters) {
		edt();
		Set<AttributePresenter> newSet = new HashSet<>(Arrays.asList(presenters));
		Set<AttributePresenter> removed = new HashSet<>(this.presenters);
		removed.removeAll(newSet);
		Set<AttributePresenter> added = new HashSet<>(newSet);
		added.removeAll(this.presenters);
		this.presenters = new HashSet<>(Arrays.asList(presenters));
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				for (AttributePresenter presenter : added) {
					((ModelingPage) page).addAttributePresenter(presenter);
				}
				for (AttributePresenter presenter : removed) {
					((ModelingPage) page).removeAttributePresenter(presenter);
				}
			}
		}
	}

	public void setAttributeEditors(AttributeEditor[] editors) {
		edt();
		Set<AttributeEditor> newSet = new HashSet<>(Arrays.asList(editors));
		Set<AttributeEditor> removed = new HashSet<>(attributeEditors);
		removed.removeAll(newSet);
		Set<AttributeEditor> added = new HashSet<>(newSet);
		added.removeAll(attributeEditors);
		attributeEditors = new HashSet<>(Arrays.asList(editors));
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				for (AttributeEditor editor : added) {
					((ModelingPage) page).addAttributeEditor(editor);
				}
				for (AttributeEditor editor : removed) {
					((ModelingPage) page).removeAttributeEditor(editor);
				}
			}
		}
	}

	public void setAttributeDataTypes(AttributeDataType[] dataTypes) {
		edt();
		Set<AttributeDataType> newSet = new HashSet<>(Arrays.asList(dataTypes));
		Set<AttributeDataType> removed = new HashSet<>(attributeDataTypes);
		removed.removeAll(newSet);
		Set<AttributeDataType> added = new HashSet<>(newSet);
		added.removeAll(attributeDataTypes);
		attributeDataTypes = new HashSet<>(Arrays.asList(dataTypes));
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				for (AttributeDataType dataType : added) {
					((ModelingPage) page).addAttributeDataType(dataType);
				}
				for (AttributeDataType dataType : removed) {
					((ModelingPage) page).removeAttributeDataType(dataType);
				}
			}
		}
	}

	public void setAttributeAggregators(AttributeAggregator[] aggregators) {
		edt();
		Set<AttributeAggregator> newSet = new HashSet<>(Arrays.asList(aggregators));
		Set<AttributeAggregator> removed = new HashSet<>(attributeAggregators);
		removed.removeAll(newSet);
		Set<AttributeAggregator> added = new HashSet<>(newSet);
		added.removeAll(attributeAggregators);
		attributeAggregators = new HashSet<>(Arrays.asList(aggregators));
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				for (AttributeAggregator aggregator : added) {
					((ModelingPage) page).addAttributeAggregator(aggregator);
				}
				for (AttributeAggregator aggregator : removed) {
					((ModelingPage) page).removeAttributeAggregator(aggregator);
				}
			}
		}
	}

	/**
	 * Passed straight to the editor picker model.
	 */
	public void setConfigurationAdmin(ConfigurationAdmin admin) {
		edt();
		editors.setConfigurationAdmin(admin);
	}

	/**
	 * Forgets the editors started so far before installing the new factories.
	 */
	public void setEditorFactories(Collection<EditorFactory> factories) {
		edt();
		startedEditors.clear();
		editors.setEditorFactories(factories);
	}

	/**
	 * When no editor is chosen, pickEditor has already told the user or the user cancelled, so
	 * nothing is recorded or started.
	 */
	@Override
	public void edit(Object toEdit, int x, int y, String requestedContext) {
		edt();
		Map.Entry<Editor, EditSupport> pick = pickEditor(toEdit, requestedContext);
		if (pick != null) {
			startedEditors.add(pick.getKey());
			pick.getKey().startEdit(pick.getValue(), x, y);
		}
	}

	@Override
	public void edit(Object toEdit, String requestedContext) {
		// -1, -1 passes no position to the editor.
		edit(toEdit, -1, -1, requestedContext);
	}

	/**
	 * Only acts in modeling state; the model header is edited at 0, 0 with no requested context.
	 */
	public void editProperties(MTModelHeader model) throws IllegalStateException {
		edt();
		if (shellFrame instanceof MainFrame) {
			edit(model, 0, 0, null);
		}
	}

	/**
	 * Closing a model with no open page is a no-op.
	 */
	public void close(MTModelHeader model) throws IllegalStateException {
		edt();
		Page toClose = binder.findPageByContent(model);
		if (toClose != null) {
			binder.closePage(toClose, true, null);
		}
	}

	/**
	 * The page is resolved through the binder first, so a page it does not hold is ignored.
	 */
	public void close(Page page) throws IllegalStateException {
		edt();
		Page toClose = binder.findPage(page);
		if (toClose != null) {
			binder.closePage(toClose, true, null);
		}
	}

	/**
	 * Goes through the main frame's binder and does nothing while that frame is hidden. An already
	 * open page for the model is just brought forward; otherwise a LoadWorker loads the model and
	 * opens it at the given position.
	 */
	public void openModelAt(MTModelHeader model, int preferedPosition) {
		edt();
		MainFrame main = Application.getMainFrame();
		if (!main.isVisible()) {
			return;
		}
		Page page = main.getBinder().findPageByContent(model);
		if (page != null) {
			Application.getMainFrame().getBinder().openPage(page);
			return;
		}
		LoadWorker worker = new LoadWorker(model);
		worker.setPreferedPosition(preferedPosition);
		worker.execute();
	}

	@Override
	public void open(MTModelHeader model) throws IllegalStateException {
		// Integer.MAX_VALUE is the same default LoadWorker keeps when no position is set.
		openModelAt(model, Integer.MAX_VALUE);
	}

	/**
	 * A null page or a hidden main frame makes this a no-op.
	 */
	public void open(Page page) throws IllegalStateException {
		edt();
		MainFrame main = Application.getMainFrame();
		if (!main.isVisible()) {
			return;
		}
		if (page != null) {
			Application.getMainFrame().getBinder().openPage(page);
			return;
		}
	}

	/**
	 * Symbols and, below, documents are not opened as pages but through the editor picker at 0, 0.
	 */
	public void open(MTSymbolHeader symbol) throws IllegalStateException {
		edt();
		MainFrame main = Application.getMainFrame();
		if (!main.isVisible()) {
			return;
		}
		edit(symbol, 0, 0, null);
	}

	public void open(MTDocumentHeader document) throws IllegalStateException {
		edt();
		MainFrame main = Application.getMainFrame();
		if (!main.isVisible()) {
			return;
		}
		edit(document, 0, 0, null);
	}


	public MTLanguage getCurrentLanguage() throws IllegalStateException {
		edt();
		return ExtensionFramework.getStore().getCurrentLanguage();
	}

	/**
	 * The wrapper is taken from the map and removed from every open page; a listener that was
	 * never added yields a null wrapper, which is still passed to each page.
	 */
	void removeSelectionListener(SelectionListener listener) {
		se.pelrabex.mt.shell.modeling.selection.SelectionListener wrapper =
				selectionMap.remove(listener);
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).removeSelectionListener(wrapper);
			}
		}
	}

	/**
	 * The wrapper forwards only SELECTION_CHANGED events. It is registered on every open page
	 * here, and LoadWorker.done adds it to pages opened later.
	 */
	void addSelectionListener(final SelectionListener listener) {
		se.pelrabex.mt.shell.modeling.selection.SelectionListener wrapper =
				new se.pelrabex.mt.shell.modeling.selection.SelectionListener() {

					@Override
					public void selectionChanged(SelectionEvent evt) {
						// Only selection events with ID SELECTION_CHANGED are forwarded, as the
						// current selection of the event's source.
						if (evt.getID() == SelectionEvent.SELECTION_CHANGED) {
							Selection sel = evt.getSource().getCurrentSelection();
							listener.selectionChanged(sel);
						}
					}
				};
		selectionMap.put(listener, wrapper);
		for (Page page : binder.findAllPages()) {
			if (page instanceof ModelingPage) {
				((ModelingPage) page).addSelectionListener(wrapper);
			}
		}
	}

	/**
	 * Only in modeling state: installs a UIWorkingGlassPane if the frame has another glass pane,
	 * then makes it visible if it is not already.
	 */
	private void showSuspendTicker() {
		if (getState() == ShellState.MODELING) {
			if (!(shellFrame.getGlassPane() instanceof UIWorkingGlassPane)) {
				UIWorkingGlassPane wgp = new UIWorkingGlassPane();
				shellFrame.setGlassPane(wgp);
			}
			if (!shellFrame.getGlassPane().isVisible()) {
				shellFrame.getGlassPane().setVisible(true);
			}
		}
	}

	/**
	 * The task runs on the timer thread, so it hops to the event dispatch thread before touching
	 * the glass pane of modelingFrame.
	 */
	private TimerTask hideSuspendTicker() {
		return new TimerTask() {

			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						modelingFrame.getGlassPane().setVisible(false);
					}
				});
			}
		};
	}

	/**
	 * Listeners are detached from the old store before attaching to the new one, so no store keeps
	 * calling back; passing null only detaches.
	 */
	void setStore(MTStore store) {
		if (this.store != null) {
			this.store.removeMTStatusListener(statusListener);
			this.store.removeMTCategoryListener(categoryListener);
			this.store.removeLanguageListener(languageListener);
		}
		this.store = store;
		if (this.store != null) {
			this.store.addMTCategoryListener(categoryListener);
			this.store.addMTStatusListener(statusListener);
			this.store.addLanguageListener(languageListener);
		}
	}

	/**
	 * Any previous lock listener is disposed first. The new one is built with the store field as
	 * it is now, so setStore must run before this for the listener to see the right store.
	 */
	void setMessageService(MessageService messageService) {
		this.messageService = messageService;
		if (lockListener != null) {
			lockListener.dispose();
			lockListener = null;
		}
		if (messageService != null) {
			lockListener = new RepositoryLockListener(store, messageService);
		}
	}

	/**
	 * In beta builds a call off the event dispatch thread throws IllegalStateException; otherwise
	 * it is logged as SEVERE and the call continues.
	 */
	private void edt() throws IllegalStateException {
		if (!SwingUtilities.isEventDispatchThread()) {
			if (isBeta) {
				throw new IllegalStateException("Must only be called on the event dispatch thread");
			} else {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Must only be called on the event dispatch thread");
			}
		}
	}

	/**
	 * The ID is the counter step: +1 for a busy request and -1 for a resume, set through
	 * AWTEvent's protected id field after the super call.
	 */
	private static class SuspendEvent extends AWTEvent {

		public SuspendEvent(ShellImpl shell, boolean suspend) {
			super(shell, 0);
			this.id = suspend ? 1 : -1;
		}
	}

	/**
	 * Tracks nested busy requests in a counter that is only touched from dispatchEvent, so all
	 * updates happen on the event dispatch thread.
	 */
	private class InputMaskEventQueue extends EventQueue {

		private int suspendCounter = 0;
		private long timeWhenFirstSuspended;
		private static final long MIN_TICKER_TIME = 800;

		@Override
		protected void dispatchEvent(AWTEvent event) {
			// Only SuspendEvents whose source is this shell are treated as counter steps.
			if (event.getSource() == ShellImpl.this && event instanceof SuspendEvent) {
				// Suspend events only update our suspend state and are
				// never dispatched further.
				if (suspendCounter == 0 && event.getID() > 0) {
					// tick corresponding to a suspend() being made. If it's the
					// first one, record the time so we can hide it later
					// correctly
					timeWhenFirstSuspended = System.currentTimeMillis();
				}
				// Example: true, true, false takes the counter 1, 2, 1, and the ticker stays up.
				// Only the resume that reaches 0 schedules the hide. With the first suspend at 0
				// ms and the final resume at 300 ms, the hide runs 500 ms later; a resume at 1200
				// ms gives -400, so the delay is 0.
				suspendCounter += event.getID();
				if (suspendCounter == 0 && event.getID() < 0) {
					// tick corresponding to a resume(); keep the ticker visible
					// long enough for the user to recognize it
					long tickerTimeLeft = MIN_TICKER_TIME - (System.currentTimeMillis() - timeWhenFirstSuspended);
					busyModeTimer.schedule(hideSuspendTicker(), (tickerTimeLeft < 0) ? 0 : tickerTimeLeft);
				}
				// Make sure we never go negative.
				if (suspendCounter < 0) {
					// An extra resume at 0 makes the counter -1, which skips the hide branch above
					// and is reset here, so no hide is scheduled.
					suspendCounter = 0;
				}
				return;
			}
			// Only input events are dropped while busy; paint, window and other events still reach
			// the normal dispatch.
			if (event instanceof InputEvent
					&& suspendCounter != 0) {
				// If we are suspended, the user should not be able to do
				// any input. Input events are events that are sent by the
				// user to this application. This includes mouse and key
				// events.
				return;
			}
			super.dispatchEvent(event);
		}

		public boolean isSuspended() {
			return suspendCounter != 0;
		}
	}
	/**
	 * Store callbacks are moved onto the event dispatch thread. Pages are looked up when each
	 * runnable runs, so a page opened in between still receives the change.
	 */
	private MTStatusListener statusListener = new MTStatusListener() {

		@Override
		public void statusAdded(final MTStatus s) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).addStatus(s);
						}
					}
				}
			});
		}

		@Override
		public void statusRemoved(final long statusID) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).removeStatus(statusID);
						}
					}
				}
			});
		}

		@Override
		public void statusChanged(final MTStatus s) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).changeStatus(s);
						}
					}
				}
			});
		}
	};
	/**
	 * Same pattern as the status listener: each change is re-posted with invokeLater and applied
	 * to the pages open at that time.
	 */
	private MTCategoryListener categoryListener = new MTCategoryListener() {

		@Override
		public void categoryAdded(final MTCategory c) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).addCategory(c);
						}
					}
				}
			});
		}

		@Override
		public void categoryRemoved(final long categoryID) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).removeCategory(categoryID);
						}
					}
				}
			});
		}

		@Override
		public void categoryChanged(final MTCategory c) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (Page page : binder.findAllPages()) {
						if (page instanceof ModelingPage) {
							((ModelingPage) page).changeCategory(c);
						}
					}
				}
			});
		}
	};
	/**
	 * Cached filters are dropped when a language is added or removed, so the next load builds new
	 * ones; edits and language switches leave them in place.
	 */
	private MTLanguageListener languageListener = new MTLanguageListener() {

		@Override
		public void languageAdded(MTLanguage language) {
			// Drop the cached filters so they are re-created.
			attributeFilters.clear();
		}

		@Override
		public void languageRemoved(MTLanguage language) {
			// Drop the cached filters so they are re-created.
			attributeFilters.clear();
		}

		@Override
		public void languageEdited(MTLanguage language) {
		}

		@Override
		public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
		}
	};

	/**
	 * Immutable carrier from doInBackground to done; a null LoadResult means the model failed to
	 * load.
	 */
	private static class LoadResult {

		private final MTCompleteModel model;
		private final List<MTAttributeType> attributes;
		private final Map<Type, Boolean> statusFilters;
		private final Map<Type, Set<MTCategoryHeader>> categoryFilters;

		public LoadResult(MTCompleteModel model, List<MTAttributeType> attributes,
				Map<Type, Boolean> statusFilters, Map<Type, Set<MTCategoryHeader>> categoryFilters) {
			this.model = model;
			this.attributes = attributes;
			this.statusFilters = statusFilters;
			this.categoryFilters = categoryFilters;
		}
	}

	/**
	 * Constructed on the event dispatch thread (setBusy checks it), which is where the type
	 * snapshot below is taken. The background thread reads only that copy, never the live
	 * symbolTypes set.
	 */
	private class LoadWorker extends SwingWorker<LoadResult, Void> {

		private volatile MTModelHeader header;
		/**
		 * Binder position for the new page; setPreferedPosition overrides it before execute.
		 */
		private volatile int pos = Integer.MAX_VALUE;
		private final Set<Type> types;

		public LoadWorker(MTModelHeader header) {
			this.header = header;
			types = new HashSet<>(symbolTypes);
			types.add(header.getType());
			// Mark the shell busy as the last step; done() clears it again.
			setBusy(true);
		}

		public void setPreferedPosition(int preferedPosition) {
			this.pos = preferedPosition;
		}

		@Override
		protected LoadResult doInBackground()
				throws Exception {
			// A model that fails to load yields a null result, which done logs.
			MTCompleteModel model = header.load();
			if (model == null) {
				return null;
			}
			// With no vertices, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE, so neither
			// bound below is crossed and nothing is renumbered.
			long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
			for (MTCompleteVertex v : model.getVertices()) {
				long z = v.getZOrder();
				min = Math.min(z, min);
				max = Math.max(z, max);
			}
			// If any z-order lies outside ±1,000,000, all vertices are renumbered densely in their
			// current order. For example, -3, 5 and 2,000,000 become 0, 1 and 2. Each vertex is
			// saved on its own; a failed save is logged and the loop goes on.
			if (min < -1000000 || max > 1000000) {
				Logger.getLogger(LoadWorker.class.getName()).log(Level.SEVERE, "Invalid z-order in this model, fixing it");
				List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
				// Comparing instead of subtracting avoids long overflow for widely separated
				// z-orders.
				Collections.sort(vertices, new Comparator<MTCompleteVertex>() {

					@Override
					public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
						long z1 = o1.getZOrder();
						long z2 = o2.getZOrder();
						if (z1 == z2) {
							return 0;
						} else if (z1 > z2) {
							return 1;
						} else {
							return -1;
						}
					}
				});
				for (int i = 0; i < vertices.size(); i++) {
					MTCompleteVertex vertex = vertices.get(i);
					vertex.setZOrder(i);
					try {
						vertex.save();
					} catch (Exception ex) {
						Logger.getLogger(LoadWorker.class.getName()).log(Level.SEVERE, "Failed to save vertex when fixing z-order", ex);
					}
				}
			}
			// Attribute types and categories come from the current repository and are read here,
			// off the event dispatch thread.
			List<MTAttributeType> attributeTypes = ExtensionFramework.
					getStore().getCurrentRepository().findAttributeTypes();
			List<MTCategoryHeader> categories = ExtensionFramework.
					getStore().getCurrentRepository().findCategoryHeaders();
			// Filter settings are plugin data found by the FilterProvider's UUID and the model's
			// type ID; only the first record is used.
			Collection<MTPluginData> filterData =
					ExtensionFramework.getStore().getCurrentRepository()
					.findPluginData(new FilterProvider(), header.getTypeID());
			Map<Type, Boolean> statusFilter = new HashMap<>();
			Map<Type, Set<MTCategoryHeader>> categoryFilters = new HashMap<>();
			// With no stored settings both maps stay empty, and done leaves the new filters at
			// their defaults.
			if (!filterData.isEmpty()) {
				MTPluginData data = filterData.iterator().next();
				Properties p = new Properties();
				p.load(new ByteArrayInputStream(data.getBinaryContent()));
				// Keys are "<typeID>.status" and "<typeID>.category.<uuid>", and missing keys read
				// as false. For type ID T, "T.status=true" and "T.category.X=true" give status
				// true and category X shown.
				for (Type t : types) {
					statusFilter.put(t,
							Boolean.valueOf(p.getProperty(t.getID() + ".status", "false")));
					Set<MTCategoryHeader> shownCategories = new HashSet<>();
					for (MTCategoryHeader category : categories) {
						String uuid = category.getUUID();
						String shown = p.getProperty(t.getID() + ".category." + uuid, "false");
						boolean isShown = Boolean.parseBoolean(shown);
						if (isShown) {
							shownCategories.add(category);
						}
					}
					categoryFilters.put(t, shownCategories);
				}
			}
			return new LoadResult(model, attributeTypes, statusFilter, categoryFilters);
		}

		/**
		 * Runs on the event dispatch thread. Busy is cleared before anything else, so every early
		 * return and a failed get still balance the setBusy(true) from the constructor.
		 */
		@Override
		protected void done() {
			try {
				setBusy(false);
				LoadResult result = this.get();
				if (result == null) {
					Logger.getLogger(this.getClass().getName()).
							log(Level.WARNING, "Trying to load model with id=" +
							header.getID() + " returned null.");
					return;
				}
				MTCompleteModel model = result.model;
				List<MTAttributeType> attributeTypes = result.attributes;
				Map<Type, Boolean> existingStatusFilters = result.statusFilters;
				Map<Type, Set<MTCategoryHeader>> existingCategoryFilters = result.categoryFilters;
				if (model == null) {
					return;
				}
				MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
				// Models the current user cannot read are silently not opened; neither is anything
				// once the shell has left modeling state.
				if (!model.canUserRead(currentUser)) {
					return;
				}
				if (!(shellFrame instanceof MainFrame)) {
					return;
				}
				if (model.getType() == null) {
					JOptionPane.showMessageDialog(shellFrame, langBundle.getString(
							"This_model_is_created_with_an_extension_that_is_no_longer_available"),
							langBundle.getString("Missing_Extension"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				ModelRenderer renderer = findModelRenderer();
				DrawableRenderer drawableRenderer = findDrawableRenderer();
				MTStore store = ExtensionFramework.getStore();
				// The filter is cached per model type. Stored settings are applied only when it is
				// first created; later loads of the same type reuse the cached filter and ignore
				// the freshly read maps.
				AttributeFilter filter = attributeFilters.get(model.getType());
				if (filter == null) {
					AttributeFilter.StatusFilter statusFilter = createStatusFilter();
					AttributeFilter.CategoryFilter categoryFilter = createCategoryFilter();
					for (Map.Entry<Type, Boolean> entry : existingStatusFilters.entrySet()) {
						statusFilter.setFilter(entry.getKey(), entry.getValue());
					}
					for (Map.Entry<Type, Set<MTCategoryHeader>> entry : existingCategoryFilters.entrySet()) {
						categoryFilter.setFilter(entry.getKey(), entry.getValue());
					}
					filter = new AttributeFilter(
							model.getType(),
							attributeEventHandler,
							attributeTypes,
							statusFilter,
							categoryFilter);
					attributeFilters.put(model.getType(), filter);
				}
				// Every cached filter, not just this model's, gets the newest attribute types.
				for (AttributeFilter f : attributeFilters.values()) {
					f.setAttributeTypes(attributeTypes);
				}
				// The page is built with the current renderers and handler, given all current
				// contributions, opened at pos, and only then given the selection wrappers.
				ModelingPage page = new ModelingPage(
						ShellImpl.this,
						renderer,
						iconFactory,
						drawableRenderer,
						model,
						store,
						extensions,
						langBundle,
						filter,
						attributeEventHandler);

				page.setEdgeRouters(edgeRouters);
				page.setDrawableFactories(drawableFactories);
				page.setModelingLookAndFeels(lafs);
				page.setModelListeners(modelListeners);
				page.setActionProviders(actionProviders);
				page.setModelingRules(modelingRules);
				page.setModelDecorators(modelDecorators);
				page.setWidgetFactory(widgets);
				for (AttributePresenter p : presenters) {
					page.addAttributePresenter(p);
				}
				for (AttributeEditor e : attributeEditors) {
					page.addAttributeEditor(e);
				}
				for (AttributeDataType t : attributeDataTypes) {
					page.addAttributeDataType(t);
				}
				for (AttributeAggregator agg : attributeAggregators) {
					page.addAttributeAggregator(agg);
				}

				binder.openPageAt(page, pos);
				for (se.pelrabex.mt.shell.modeling.selection.SelectionListener selectionListener : selectionMap.values()) {
					page.addSelectionListener(selectionListener);
				}
			} catch (InterruptedException | ExecutionException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * queueSave writes the filter's whole status map for the given type through a background
	 * worker; createCategoryFilter below does the same for categories.
	 */
	private AttributeFilter.StatusFilter createStatusFilter() {
		return new AttributeFilter.StatusFilter() {

			@Override
			public void queueSave(ModelType type) {
				queueSaveStatusFilter(getFilters(), type);
			}
		};
	}

	private AttributeFilter.CategoryFilter createCategoryFilter() {
		return new AttributeFilter.CategoryFilter() {

			@Override
			public void queueSave(ModelType type) {
				queueSaveCategoryFilter(getFilters(), type);
			}
		};
	}

	/**
	 * Identifies the filter plugin data only by its UUID; every other callback does nothing or
	 * reports no data. Each use makes a new instance, and all share the same UUID, so they reach
	 * the same records.
	 */
	private class FilterProvider implements MTDataProvider {

		@Override
		public UUID getProviderUUID() {
			return UUID.fromString("df56fc60-9330-11e3-baa8-0800200c9a66");
		}

		@Override
		public void imported() {
		}

		@Override
		public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
			return null;
		}

		@Override
		public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
			return "";
		}

		@Override
		public boolean hasData(MTCompleteModel model) {
			return false;
		}

		@Override
		public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
			return null;
		}

		@Override
		public boolean hasData(MTCompleteSymbol symbol) {
			return false;
		}

		@Override
		public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
			return null;
		}

		@Override
		public boolean hasData(MTDocument document) {
			return false;
		}

		@Override
		public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
			return null;
		}

		@Override
		public void vertexAdded(MTCompleteVertex vertex) {
		}

		@Override
		public void vertexRemoved(MTCompleteVertex vertex) {
		}

		@Override
		public void edgeAdded(MTCompleteEdge edge) {
		}

		@Override
		public void edgeRemoved(MTCompleteEdge edge) {
		}
	}

	/**
	 * Read-modify-write on the type's record: existing properties are loaded first so category
	 * keys survive, and a record is created if none exists. Only the status keys of types in the
	 * map are overwritten.
	 */
	private void queueSaveStatusFilter(final Map<Type, Boolean> filters, final ModelType t) {
		new SwingWorker() {

			@Override
			protected Object doInBackground()
					throws Exception {
				MTDataProvider provider = new FilterProvider();
				MTRepository repo = ExtensionFramework.getStore().getCurrentRepository();
				Collection<MTPluginData> found = repo.findPluginData(provider, t.getID());
				MTPluginData data;
				Properties props;
				if (found.isEmpty()) {
					data = repo.createPluginData(provider, t.getID());
					props = new Properties();
				} else {
					data = found.iterator().next();
					props = new Properties();
					ByteArrayInputStream stream = new ByteArrayInputStream(data.getBinaryContent());
					props.load(stream);
				}
				for (Map.Entry<Type, Boolean> entry : filters.entrySet()) {
					props.setProperty(entry.getKey().getID() + ".status",
							entry.getValue().toString());
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Properties.store also writes a comment line and a timestamp line; load ignores
				// both.
				props.store(stream, "");
				data.setBinaryContent(stream.toByteArray());
				data.save();
				return null;
			}

			@Override
			protected void done() {
				try {
					this.get();
				} catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}

	/**
	 * For every category in the repository, a shown category's key is set to true and a hidden
	 * one's is removed. Keys for categories no longer in the repository are left as they are. The
	 * map is read on the background thread.
	 */
	private void queueSaveCategoryFilter(Map<Type, Set<MTCategoryHeader>> filters,
			final ModelType t) {
		new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				MTDataProvider provider = new FilterProvider();
				MTRepository repo = ExtensionFramework.getStore().
						getCurrentRepository();
				List<MTCategoryHeader> cats = repo.findCategoryHeaders();
				Collection<MTPluginData> found = repo.findPluginData(provider, t.getID());
				MTPluginData data;
				Properties props;
				if (found.isEmpty()) {
					data = repo.createPluginData(provider, t.getID());
					props = new Properties();
				} else {
					data = found.iterator().next();
					props = new Properties();
					ByteArrayInputStream stream = new ByteArrayInputStream(data.getBinaryContent());
					props.load(stream);
				}
				for (Map.Entry<Type, Set<MTCategoryHeader>> entry : filters.entrySet()) {
					for (MTCategoryHeader c : cats) {
						if (entry.getValue().contains(c)) {
							props.setProperty(entry.getKey().getID() + ".category." + c.getUUID(),
									Boolean.TRUE.toString());
						} else {
							props.remove(entry.getKey().getID() + ".category." + c.getUUID());
						}
					}
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				props.store(stream, "");
				data.setBinaryContent(stream.toByteArray());
				data.save();
				return null;
			}

			@Override
			protected void done() {
				try {
					this.get();
				} catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}

	/**
	 * The two finders return the fallback renderers while no RendererService is set, otherwise a
	 * new renderer of the service's default flavor on each call.
	 */
	private DrawableRenderer
			findDrawableRenderer() {
		if (rendererService == null) {
			return noDrawableRenderer;
		} else {
			return rendererService.createDrawableRenderer(rendererService.getDefaultFlavor());
		}
	}

	private ModelRenderer
			findModelRenderer() {
		if (rendererService == null) {
			return noModelRenderer;
		} else {
			return rendererService.createModelRenderer(rendererService.getDefaultFlavor());
		}
	}

	/**
	 * The picker gets the shell frame and widget factory for its UI. A chosen factory supplies the
	 * edit support and then the editor for that support. With no choice, a known editor means the
	 * user cancelled and nothing is shown; otherwise the user is told no editor fits.
	 */
	private Map.Entry<Editor, EditSupport> pickEditor(Object object, String requestedContext) {
		EditorPicker picker = new EditorPicker(shellFrame, editors, widgets, langBundle);
		EditorFactory chosen = picker.pickEditorFactory(object, requestedContext);
		if (chosen != null) {
			EditSupport chosenSupport = chosen.getSupport(object, requestedContext);
			return new AbstractMap.SimpleEntry<Editor, EditSupport>(chosen.getEditor(chosenSupport), chosenSupport);
		} else if (editors.hasSupport(object, requestedContext)) {
			// the user has chosen to cancel the editing
			return null;
		} else {
			JOptionPane.showMessageDialog(shellFrame, "could not find a suitable editor", "no editor", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
	}
}
