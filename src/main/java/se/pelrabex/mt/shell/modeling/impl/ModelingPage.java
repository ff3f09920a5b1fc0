/*
 * Builds the Swing page that edits one stored model. It shows a modeling view, optionally with an
 * attribute view below it in a vertical split pane. The constructor creates the modeling model
 * first, then the selection model, both views and the controller, which all share that model, and
 * registers a shared View-menu toggle that dispose later removes. A model listener relays every
 * model event to the page's change listeners as a ChangeEvent. Statuses and categories are fetched
 * on background workers and added to the attribute view on the event thread, while the static
 * maximizeViewPane flag carries the split layout choice across all pages.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.URLS;

public class ModelingPage implements Page<MTModelHeader> {

    /**
     * Fetched once per page from the Babel singleton and used only for the text of the shared menu
     * item.
     */
    private final ResourceBundle langBundle
            = Babel.getInstance().getLanguageBundle();
    /**
     * Static, so every page and the shared menu item see one value: true shows the modeling view
     * alone, false shows the split pane with the attribute view; initViewContainer reads it when a
     * page is built.
     */
    public static boolean maximizeViewPane = true;
    /**
     * Holds exactly one child in CENTER, either modelingView or splitPane, and
     * toggleMaximizeViewPane tells the layouts apart by checking component 0.
     */
    private JComponent viewContainer;
    private JSplitPane splitPane;
    private final AttributeView bottomView;
    private final DefaultModelingView modelingView;
    private DefaultModelingModel model;
    private final DefaultBreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingController controller;
    /**
     * Keyed by icon size in pixels; the constructor fills 16, 24 and 32, setIcon may add or
     * replace entries, and getIcon returns null for any other size.
     */
    private final Map<Integer, Icon> iconMap;
    private final ImageRendererUtil imageRenderer;
    private final MTStore store;
    private EventListenerList changeListenerList;
    private ShellImpl shell;
    private final AttributeFilter attributeFilter;
    /**
     * Returned by the shell for the shared menu item; its SELECTED_KEY is kept equal to whether
     * the attribute table is shown.
     */
    private Action sharedToggleMaximizeViewAreaAction;
    /**
     * Kept in a field because dispose must pass the same listener when removing the shared menu
     * item.
     */
    private ActionListener toggleMaximizeViewArea;
    private final ModelingModelListener titleChangeListener
            = new ModelingModelAdapter() {
        @Override
        public void modelChanged(
                ModelingModelEvent evt) {
            // MODEL_REMOVED makes the shell close this page's model, and only when both the model
            // and its data are non-null. Every event, including this one, is then forwarded to the
            // change listeners below.
            if (evt.getID() == ModelingModelEvent.MODEL_REMOVED) {
                if (model != null && model.getModelData() != null) {
                    shell.close(model.getModelData());
                }
            }
            // EventListenerList stores a flat array of class and listener pairs, so the loop steps
            // by two from the end; with two listeners the array has length 4, i visits 2 then 0,
            // and the last added listener is told first.
            Object[] listeners = changeListenerList.getListenerList();
            ChangeEvent event;
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ChangeListener.class) {
                    // A fresh event with the page as its source is built for each matching
                    // listener.
                    event = new ChangeEvent(ModelingPage.this);
                    ((ChangeListener) listeners[i + 1]).stateChanged(event);
                }
            }
        }
    }; 

    public ModelingPage(ShellImpl shell,
            ModelRenderer renderer, DrawableIconFactory drawableIconFactory,
            DrawableRenderer drawableRenderer, MTCompleteModel mtModel, MTStore store,
            Collection<ModelExtension> extensions, ResourceBundle bundle,
            AttributeFilter attributeFilter,
            AttributeEventHandler attributeEventHandler) {

        this.store = store;
        this.attributeFilter = attributeFilter;
        // Created before everything else because the selection model, both views, the controller
        // and the language listener registration all take this instance.
        model = new DefaultModelingModel(
                store, mtModel,
                extensions, shell);
        this.shell = shell;
        // Lets the model follow language changes in the store; dispose removes it again.
        this.store.addLanguageListener(model);
        selectionModel = new DefaultSelectionModel(model);
        modelingView = new DefaultModelingView(
                shell.getGrid(), shell.getMargin(),
                renderer, drawableRenderer, model,
                selectionModel, store.getCurrentRepository(), bundle);
        bottomView = new AttributeView(model, attributeEventHandler, selectionModel,
                drawableIconFactory, bundle);
        // Both loads return at once and fill the attribute view later from done, so bottomView
        // must already exist at this point.
        loadStatuses();
        loadCategories();
        model.addModelingModelListener(titleChangeListener);
        breakdowns = new DefaultBreakdownsModel(store);
        imageRenderer = new ImageRendererUtil(
                renderer, store.getCurrentRepository(), store.getCurrentLanguage());
        ModelingClipboardHandler clipboardHandler
                = new ModelingClipboardHandler(imageRenderer);

        // Toggles the layout first, then sets the static flag; for a checkbox menu item a selected
        // box means the table is shown, so the flag becomes false, while for other sources the
        // flag is read from the new layout, true when component 0 is no longer the split pane.
        toggleMaximizeViewArea = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleMaximizeViewPane();
                if (e.getSource() instanceof JCheckBoxMenuItem) {
                    boolean showsAttributeTable = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                    ModelingPage.maximizeViewPane = !showsAttributeTable;
                } else {
                    ModelingPage.maximizeViewPane = (viewContainer.getComponent(0) != splitPane);
                }
                // Pushes the new state back into the shared action so every control bound to it
                // shows the same check state.
                sharedToggleMaximizeViewAreaAction.putValue(
                        Action.SELECTED_KEY, !maximizeViewPane);
                            }
        };

        // Registered under the id "view-model-matrix" in the View menu; dispose removes it with
        // the same id and listener.
        sharedToggleMaximizeViewAreaAction = shell.getShellActions().addSharedMenuItem(
                "view-model-matrix", DefaultShellActions.MenuID.VIEW,
                langBundle.getString("view.menu.toggle.model.matrix"),
                new ImageIcon(URLS.createURL("icon:o16/"
                + "window_split_ver.png")), toggleMaximizeViewArea, true);
        // "tinyIcon" is an extra action key set to the same image as the menu icon.
        sharedToggleMaximizeViewAreaAction.
                putValue("tinyIcon", new ImageIcon(URLS.createURL(
                        "icon:o16/"
                        + "window_split_ver.png")));

        // Wraps the shared action in a one-action group handed to the controller, so the same
        // toggle is reachable from the modeling UI.
        ModelingActionGroup toggleMaximizeViewAreaAction
                = createToggleMaximizeViewAreaAction(sharedToggleMaximizeViewAreaAction);

        controller = new DefaultModelingController(
                shell, model, modelingView,
                selectionModel, drawableIconFactory, store.getCurrentRepository(),
                clipboardHandler, breakdowns, toggleMaximizeViewAreaAction);

        iconMap = new HashMap<>();
        // Each size is drawn from the model's type by the icon factory.
        iconMap.put(16, drawableIconFactory.createDrawableIcon(mtModel.getType(),
                new Dimension(16, 16)));
        iconMap.put(24, drawableIconFactory.createDrawableIcon(mtModel.getType(),
                new Dimension(24, 24)));
        iconMap.put(32, drawableIconFactory.createDrawableIcon(mtModel.getType(),
                new Dimension(32, 32)));
        changeListenerList = new EventListenerList();
        initViewContainer();
        
    }

    @Override
    public boolean canClose() {
        // The page never blocks closing; isSaved likewise always reports true.
        return true;        
    }

    public void reload() {
        controller.reload();
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void addSelectionListener(SelectionListener l) {
        selectionModel.addSelectionListener(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionModel.removeSelectionListener(l);
    }

    public void setRenderer(ModelRenderer renderer) {
        modelingView.setRenderer(renderer);
        imageRenderer.setRenderer(renderer);
    }

    public void setWidgetFactory(WidgetFactory factory) {
        if (controller != null) {
            controller.setWidgetFactory(factory);
        }
    }

    public void setDrawableIconFactory(DrawableIconFactory factory) {
        if (controller != null) {
            controller.setDrawableIconFactory(factory);
        }
    }

    public void setIcon(int dimension, Icon icon) {
        iconMap.put(dimension, icon);
    }

    public void addAttributePresenter(AttributePresenter p) {
        bottomView.addPresenter(p);
    }

    public void removeAttributePresenter(AttributePresenter p) {
        bottomView.removePresenter(p);
    }

    public void addAttributeEditor(AttributeEditor e) {
        bottomView.addEditor(e);
    }

    public void removeAttributeEditor(AttributeEditor e) {
        bottomView.removeEditor(e);
    }

    public void addAttributeDataType(AttributeDataType dataType) {
        bottomView.addAttributeDataType(dataType);
    }

    public void removeAttributeDataType(AttributeDataType dataType) {
        bottomView.removeAttributeDataType(dataType);
    }

    public void addAttributeAggregator(AttributeAggregator aggregator) {
        bottomView.addAttributeAggregator(aggregator);
    }

    public void removeAttributeAggregator(AttributeAggregator aggregator) {
        bottomView.removeAttributeAggregator(aggregator);
    }

    public void setModelExtensions(Collection<ModelExtension> ext) {
        model.setModelExtensions(ext);
    }

    public void setEdgeRouters(List<EdgeRouter> routers) {
        controller.setEdgeRouters(routers);
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        controller.setDrawableFactories(factories);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        controller.setModelingLookAndFeels(lafs);
    }

    public void setModelListeners(List<ModelListener> lafs) {
        controller.setModelListeners(lafs);
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        controller.setActionProviders(actionProviders);

    }

    public void setModelingRules(List<ModelingRules> rules) {
        controller.setModelingRules(rules);
    }

    public void setModelDecorators(List<ModelDecorator> newDecorators) {
        modelingView.setModelDecorators(newDecorators);
    }

    public ModelingModel getModelingModel() {
        return model;
    }

    @Override
    public MTCompleteModel getContent() {
        return model.getModelData();
    }

    @Override
    public void dispose() {
        modelingView.dispose();
        bottomView.dispose();
        controller.dispose();
        model.dispose();
        store.removeLanguageListener(model);
        shell.getShellActions().removeSharedMenuItem("view-model-matrix",
                toggleMaximizeViewArea);
    }

    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        modelingView.setRemoteChangeHandler(handler);
        // Always returns true after handing the handler to the modeling view.
        return true;
    }

    @Override
    public JComponent getComponent() {
        return viewContainer;
    }

    @Override
    public Icon getIcon(int dimension) {
        return iconMap.get(dimension);
    }

    @Override
    public String getTitle() {
        return model.getModelData().getTitle();
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable getSaveCallable() {
        // The returned Callable writes nothing; it only returns true.
        Callable c = new Callable() {
            @Override
            public Object call() throws Exception {
                return true;
            }
        };
        return c;
    }

    /**
     * Two pages are equal when they show the same model header, by identity or equals, and two
     * pages whose headers are both null are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelingPage other = (ModelingPage) obj;
        MTModelHeader thisHeader = this.model.getModelData();
        MTModelHeader otherHeader = other.model.getModelData();
        if (thisHeader != otherHeader && (thisHeader == null || !thisHeader.
                equals(otherHeader))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses the same header as equals, so equal pages hash alike; a null header gives 13 * 7 +
        // 0 = 91.
        hash = 13 * hash + (this.model.getModelData() != null
                ? this.model.getModelData().hashCode() : 0);
        return hash;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
        changeListenerList.add(ChangeListener.class, cl);
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
        changeListenerList.remove(ChangeListener.class, cl);
    }

    @Override
    public void setLanguage(MTLanguage language) {
        imageRenderer.setLanguage(language);
    }

    private ModelingActionGroup createToggleMaximizeViewAreaAction(
            Action a) {
        // A group with an empty name, the split-window icon and the flag true, holding only the
        // given action.
        ModelingActionGroup result = new ModelingActionGroup("",
                getIcon("window_split_ver.png"), true);
        result.addModelingAction(new ModelingAction(a));
        return result;
    }

    private void initViewContainer() {
        viewContainer = new javax.swing.JPanel();
        viewContainer.setLayout(new java.awt.BorderLayout());
        viewContainer.add(modelingView, java.awt.BorderLayout.CENTER);
        // Continuous layout is off, so the components are resized only when the divider is
        // released.
        splitPane = new javax.swing.JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        // Only the bottom is set here; the top is set each time the split layout is shown.
        splitPane.setBottomComponent(bottomView);
        // A weight of 1.0 gives all extra height to the top, so the attribute view keeps its
        // height when the window grows.
        splitPane.setResizeWeight(1.0);
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);
        bottomView.setFilter(attributeFilter);
        // When the shared flag asks for the attribute view, the layout is toggled once in a later
        // event-thread task, after the current one finishes.
        if (!maximizeViewPane) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    toggleMaximizeViewPane();
                }
            });
        }
    }

    /**
     * Builds a URL under the icon:o16/ scheme; if new URL throws MalformedURLException, as it does
     * when no handler is known for the scheme, the error is logged and null is returned.
     */
    private ImageIcon getIcon(String iconPath) {
        try {
            return new ImageIcon(new URL("icon:o16/" + iconPath));
        } catch (MalformedURLException ex) {
            Logger.getLogger(
                    ModelingPage.class.getName()).log(
                            Level.SEVERE, null, ex);
        }
        return null;
    }

    private void toggleMaximizeViewPane() {
        Component c = viewContainer.getComponent(0);
        if (c == splitPane) {
            viewContainer.remove(splitPane);
            // A placeholder label replaces the top so modelingView is taken out of the split pane
            // before being put back directly into the container.
            splitPane.setTopComponent(new JLabel("tmp"));
            viewContainer.add(modelingView, BorderLayout.CENTER);
        } else {
            viewContainer.remove(modelingView);
            splitPane.setTopComponent(modelingView);
            viewContainer.add(splitPane, BorderLayout.CENTER);
            // The container is laid out first because setDividerLocation with a fraction uses the
            // split pane's current size and has no effect while that size is unknown; 0.8 gives
            // the modeling view 80 percent of the height.
            viewContainer.validate();
            splitPane.setDividerLocation(0.8);
        }
        // Schedules a new layout and repaint for whichever child is now shown.
        viewContainer.revalidate();
    }

    /**
     * Single status and category changes are passed straight to the attribute view; removals are
     * keyed by the status or category id.
     */
    public void addStatus(MTStatusHeader s) {
        bottomView.addStatus(s);
    }

    public void removeStatus(long statusID) {
        bottomView.removeStatus(statusID);
    }

    public void changeStatus(MTStatusHeader s) {
        bottomView.changeStatus(s);
    }

    public void addCategory(MTCategoryHeader c) {
        bottomView.addCategory(c);
    }

    public void removeCategory(long categoryID) {
        bottomView.removeCategory(categoryID);
    }

    public void changeCategory(MTCategoryHeader c) {
        bottomView.changeCategory(c);
    }

    /**
     * doInBackground queries the repository off the event thread; done runs on the event thread
     * and adds each header, and a repository failure surfaces from get as an ExecutionException
     * that is rethrown there as a RuntimeException.
     */
    private void loadStatuses() {
        (new SwingWorker<List<MTStatusHeader>, Void>() {

            @Override
            protected List<MTStatusHeader> doInBackground() throws Exception {
                return store.getCurrentRepository().findStatusHeaders();
            }

            @Override
            protected void done() {
                try {
                    List<MTStatusHeader> list = get();
                    for (MTStatusHeader s : list) {
                        bottomView.addStatus(s);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }).execute();
    }

    /**
     * Same pattern as loadStatuses, using category headers; the two workers run independently, so
     * either list may arrive first.
     */
    private void loadCategories() {
        (new SwingWorker<List<MTCategoryHeader>, Void>() {

            @Override
            protected List<MTCategoryHeader> doInBackground() throws Exception {
                return store.getCurrentRepository().findCategoryHeaders();
            }

            @Override
            protected void done() {
                try {
                    List<MTCategoryHeader> list = get();
                    for (MTCategoryHeader c : list) {
                        bottomView.addCategory(c);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }).execute();
    }
}
