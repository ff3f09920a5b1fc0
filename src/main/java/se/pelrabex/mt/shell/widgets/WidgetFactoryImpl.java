/*
 * Supplies the modeling shell's Swing widgets (revision, model, rename and document dialogs, cell
 * renderers, type icons, popup menus and chooser dialogs) and acts as an OSGi bundle activator. On
 * start it binds setter callbacks for the shell, store, model extensions and icon factory. Once
 * both shell and store are present, it registers itself as the WidgetFactory service. Chooser
 * widgets are kept in two synchronized maps keyed by the class of value they choose. The edge-type
 * and symbol-variant panels are added when the icon factory arrives and receive extension
 * snapshots on the event dispatch thread. Chooser dialogs look up a widget by type and wrap it in
 * a dialog owned by the given window or the shell frame.
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.dataobject.common.externallink.gui.DocumentManager;
import galvovan.language.Babel;
import galvovan.revision.gui.RevisionOperationDialog;
import galvovan.revision.gui.RevisionTreeViewer;
import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MenuBuilderWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

/**
 * Each binder callback is followed by tryRegisterService or a panel refresh, so the service only
 * appears once the shell and store are bound.
 */
public class WidgetFactoryImpl implements WidgetFactory, BundleActivator {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private Shell shell;
    private MTStore store;
    private DrawableIconFactory iconFactory;
    private ServiceRegistration serviceRegistration;
    private BundleContext context;
    /**
     * Single-choice widgets keyed by the chosen class; the synchronized wrapper makes each single
     * put, get or remove atomic, and a class holds at most one widget.
     */
    private final Map<Class, ChooserWidget> choosers = Collections.synchronizedMap(new HashMap<Class, ChooserWidget>());
    /**
     * Multi-choice widgets, keyed the same way; getChooserWidget falls back to this map when a
     * class has no single chooser.
     */
    private final Map<Class, MultiChooserWidget> multiChoosers = Collections.synchronizedMap(new HashMap<Class, MultiChooserWidget>());
    /**
     * Synchronized list, but compound steps (clear plus addAll, snapshot copy) lock on the list
     * itself so readers never see a half-replaced set.
     */
    private final List<ModelExtension> extensions = Collections.synchronizedList(new ArrayList<ModelExtension>());
    /**
     * Created together with variantChooser on the first icon factory; null until then, which the
     * extension callback checks for.
     */
    private EdgeTypeChooserPanel edgeChooser;
    private SymbolVariantChooserPanel variantChooser;

    @Override
    public void start(BundleContext context) throws Exception {
        // Kept for tryRegisterService, which runs later from the bound setters rather than from
        // start.
        this.context = context;
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        // Binding is by method name, so these strings must match the public setters below or the
        // callback is not found.
        binder.bind(this, "setShell", ServiceFilter.forInterface(Shell.class.getName()));
        binder.bind(this, "setStore", ServiceFilter.forInterface(MTStore.class.getName()));
        binder.bind(this, "setModelExtensions", ServiceFilter.forInterface(ModelExtension.class.getName()));
        binder.bind(this, "setDrawableIconFactory", ServiceFilter.forInterface(DrawableIconFactory.class.getName()));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Replaces the extension list and takes a snapshot inside the same lock, so the runnable works
     * on a list later calls cannot change. A null array empties the list and returns before
     * anything is scheduled, so the panels keep their previous extensions.
     */
    public void setModelExtensions(ModelExtension[] exts) {
        List<ModelExtension> copy;
        synchronized (extensions) {
            extensions.clear();
            if (exts == null) {
                return;
            }
            extensions.addAll(Arrays.asList(exts));
            copy = new ArrayList<>(extensions);
        }
        // Panels are updated on the event dispatch thread. The null checks cover extensions
        // arriving before the icon factory; in that case setDrawableIconFactory pushes the list
        // when it builds the panels.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (edgeChooser != null) {
                    edgeChooser.setExtensions(copy);
                }
                if (variantChooser != null) {
                    variantChooser.setExtensions(copy);
                }
            }
        });
    }

    /**
     * Panels are built only on the first factory seen; a later factory replaces only the
     * iconFactory used by createModelTypeIcon, while the existing panels keep the one they were
     * built with.
     */
    public void setDrawableIconFactory(DrawableIconFactory factory) {
        iconFactory = factory;
        if (edgeChooser == null) {
            edgeChooser = new EdgeTypeChooserPanel(iconFactory);
            variantChooser = new SymbolVariantChooserPanel(iconFactory);
            addChooserWidget(edgeChooser, EdgeType.class);
            addChooserWidget(variantChooser, SymbolVariant.class);
            // Snapshot under the list's lock so extensions bound before the factory reach the new
            // panels on the event thread.
            if (extensions != null) {
                List<ModelExtension> copy;
                synchronized (extensions) {
                    copy = new ArrayList<>(extensions);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        edgeChooser.setExtensions(copy);
                        variantChooser.setExtensions(copy);
                    }
                });
            }
        }
    }

    public void setStore(MTStore store) {
        this.store = store;
        // Either setter may complete the pair; registration happens only when both shell and store
        // are non-null.
        tryRegisterService();
    }

    public void setShell(Shell shell) {
        this.shell = shell;
        tryRegisterService();
    }

    @Override
    public JDialog createRevisionOperationWidget(Window parent, boolean modal, MTRevisionOperation op) {
        if (parent instanceof Frame) {
            return new RevisionOperationDialog((Frame) parent, modal, op);
        } else if (parent instanceof JDialog) {
            return new RevisionOperationDialog((JDialog) parent, modal, op);
        }
        return new RevisionOperationDialog((Frame) null, modal, op);
    }

    @Override
    public JDialog createRevisionViewerWidget(Window parent, boolean modal, MTDataObject obj) {
        if (parent instanceof Frame) {
            return new RevisionTreeViewer((Frame) parent, modal, obj);
        } else if (parent instanceof JDialog) {
            return new RevisionTreeViewer((JDialog) parent, modal, obj);
        }
        return new RevisionTreeViewer((Frame) null, modal, obj);
    }

    @Override
    public JDialog createNewModelWidget(ModelType type) {
        // Returns null outside the MODELING state, so callers must handle a missing dialog.
        if (shell.getState() == Shell.ShellState.MODELING) {
            return new NewModelDialog(shell.getShellFrame(), store, type);
        }
        return null;
    }

    @Override
    public TreeCellRenderer createTreeRendererWidget() {
        return new UITreeCellRenderer();
    }

    @Override
    public ListCellRenderer createListRendererWidget() {
        return new UIListCellRenderer();
    }

    @Override
    public TableCellRenderer createTableRendererWidget() {
        return new UITableCellRenderer();
    }

    @Override
    public Icon createModelTypeIcon(ModelType type, Dimension size) {
        if (iconFactory != null) {
            return iconFactory.createDrawableIcon(type, size);
        }
        return null;
    }

    @Override
    public JDialog createRenameModelWidget(MTModelHeader model) {
        // The dialog is owned by the shell frame and takes a freshly fetched language bundle.
        return new RenameWidget(model, Babel.getInstance().getLanguageBundle(), shell.getShellFrame());
    }

    @Override
    public MenuBuilderWidget getMenuBuilderWidget() {
        // A new builder per call; the item-based variant ignores the title, while the action-based
        // one passes it to ContextMenu.
        return new MenuBuilderWidget() {

            @Override
            public JPopupMenu createPopupMenu(String title, JMenuItem... items) {
                JPopupMenu popup = new JPopupMenu();
                for (JMenuItem item : items) {
                    popup.add(item);
                }
                return popup;
            }

            @Override
            public JPopupMenu createPopupMenu(String title, List<ModelingAction> actions) {
                return new ContextMenu(title, actions);
            }
        };
    }

    @Override
    public Collection<Class> getChoosableTypes() {
        // Union of both maps' keys; the set keeps a type registered in both maps to a single
        // entry.
        HashSet<Class> choosableTypes = new HashSet<>();
        choosableTypes.addAll(choosers.keySet());
        choosableTypes.addAll(multiChoosers.keySet());
        return choosableTypes;
    }

    @Override
    public Collection<Class> getMultiChoosableTypes() {
        HashSet<Class> choosableTypes = new HashSet<>();
        choosableTypes.addAll(multiChoosers.keySet());
        // Document headers are always listed because createChooserDialog serves them through the
        // document manager wrapper, not a registered widget.
        choosableTypes.add(MTDocumentHeader.class);
        return choosableTypes;
    }

    @Override
    public <T> void removeChooserWidget(ChooserWidget<T> widget, Class<T> chooserClass) {
        // Remove, then restore if the mapped widget is a different instance, so a caller only
        // unregisters its own widget; comparison is by identity, and an absent class leaves the
        // map unchanged.
        ChooserWidget<T> toRemove = choosers.remove(chooserClass);
        if (toRemove != widget && toRemove != null) {
            choosers.put(chooserClass, toRemove);
        }
    }

    @Override
    public <T> void addChooserWidget(ChooserWidget<T> widget, Class<T> chooserClass) {
        // Replaces any widget already registered for the same class.
        choosers.put(chooserClass, widget);
    }

    @Override
    public <T> ChooserWidget<T> getChooserWidget(Class<T> chooserClass) {
        // Falls back to the multi-chooser map, so a type registered only as multi still gets a
        // widget; null when the class is in neither map.
        if (choosers.get(chooserClass) == null) {
            return (ChooserWidget) multiChoosers.get(chooserClass);
        }
        return choosers.get(chooserClass);
    }

    @Override
    public <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> chooserClass) {
        return multiChoosers.get(chooserClass);
    }

    @Override
    public <T> void removeMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> chooserClass) {
        // Same identity-checked removal as removeChooserWidget, applied to the multi-chooser map.
        MultiChooserWidget<T> toRemove = multiChoosers.remove(chooserClass);
        if (toRemove != widget && toRemove != null) {
            multiChoosers.put(chooserClass, toRemove);
        }
    }

    @Override
    public <T> void addMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> chooserClass) {
        multiChoosers.put(chooserClass, widget);
    }

    @Override
    public <T> JDialog createChooserDialog(Class<T> choosableType, final boolean onlyMultiChoosers,
            final ChooserFilter<T> filter, final ChooserDialogCallback<T> callback, Window parent, boolean isModal, boolean isRefreshable) {
        // Delegates with no preselected value.
        return createChooserDialog(choosableType, null, onlyMultiChoosers, filter, callback, parent, isModal, isRefreshable);
    }

    public <T> JDialog createChooserDialog(Class<T> choosableType, T preselected, final boolean onlyMultiChoosers,
            final ChooserFilter<T> filter, final ChooserDialogCallback<T> callback, Window parent, boolean isModal, boolean isRefreshable) {
        // Covers subtypes too. On this path onlyMultiChoosers, filter, parent and isRefreshable
        // are not used, and the callback is cast unchecked to the header type.
        if (MTDocumentHeader.class.isAssignableFrom(choosableType)) {
            DocumentManagerChooserWrapper wrapper = new DocumentManagerChooserWrapper(shell.getShellFrame(), isModal, (ChooserDialogCallback<MTDocumentHeader>) callback);
            wrapper.setLocationRelativeTo(null);
            wrapper.toFront();
            return wrapper.wrapp();
        }

        ChooserWidget<T> chooserWidget = getChooserWidget(choosableType);
        // Overrides the lookup with the multi-chooser alone, which is null when only a single
        // chooser is registered.
        if (onlyMultiChoosers) {
            chooserWidget = (ChooserWidget) getMultiChooserWidget(choosableType);
        }
        JChooserDialog<T> result;
        // Frame and Dialog parents own the dialog directly; any other parent is replaced by the
        // shell frame, and the dialog is centred on screen, since a null relative component
        // centres it.
        if (parent instanceof Frame) {
            result = new JChooserDialog(
                    (Frame) parent,
                    isModal, chooserWidget, callback, isRefreshable);
        } else if (parent instanceof Dialog) {
            result = new JChooserDialog(
                    (Dialog) parent,
                    isModal, chooserWidget, callback, isRefreshable);
        } else {
            result = new JChooserDialog(
                    shell.getShellFrame(),
                    isModal, chooserWidget, callback, isRefreshable);
            result.setLocationRelativeTo(null);
            result.toFront();
        }
        result.setChooserFilter(filter);
        // The preselection is set on the shared widget instance, because one widget per class is
        // reused by every dialog built for that class.
        if (preselected != null) {
            chooserWidget.setPreselectedValue(preselected);
        }

        return result;
    }

    /**
     * With both services present the factory registers itself. If either is missing and a
     * registration exists, it is withdrawn, and the icon factory and all single choosers are
     * dropped, including the edge and variant panels.
     */
    private void tryRegisterService() {
        if (shell != null && store != null) {
            serviceRegistration = context.registerService(WidgetFactory.class.getName(), this, null);
        } else if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
            iconFactory = null;
            choosers.clear();
        }
    }

    @Override
    public JDialog createDocumentManagerWidget() {
        // Same MODELING-state guard as createNewModelWidget; returns null otherwise.
        if (shell.getState() == Shell.ShellState.MODELING) {
            return new DocumentManager(shell.getShellFrame(), true, false);
        }
        return null;
    }

    @Override
    public ChooserFilter<EdgeType> createDefaultEdgeTypeFilter(List<EdgeType> allTypes, ModelType modelType, SymbolType from, SymbolType to) {
        return new DefaultEdgeTypeFilter(allTypes, modelType, from, to);
    }

    /**
     * Accepts an edge type only if it is in the given list and passes every modeling rule that
     * applies to the model type. When filtering is on or recommendations are forced, it must also
     * be one of the recommendations for the from/to symbol pair.
     */
    private static class DefaultEdgeTypeFilter implements ChooserFilter<EdgeType> {

        private List<EdgeType> allTypes;
        /**
         * Rule services are fetched once per filter instance; rules registered afterwards are not
         * consulted by this filter.
         */
        private List<ModelingRules> modelingRules = ExtensionFramework.getServices(ModelingRules.class);
        private ModelType modelType;
        private SymbolType from;
        private SymbolType to;
        /**
         * True while filtering is on, that is while only the recommendations are accepted.
         */
        private boolean on;
        private List<? extends EdgeType> recommendations;
        private boolean isRecommendationsForced;

        public DefaultEdgeTypeFilter(List<EdgeType> allTypes, ModelType modelType, SymbolType from, SymbolType to) {
            this.allTypes = allTypes;
            this.from = from;
            this.to = to;
            // Recommendations and the forced flag are computed once for this from/to pair and do
            // not follow later changes.
            recommendations = modelType.definedBy().getEdgeRecommendations(from, to);
            isRecommendationsForced = modelType.definedBy().isEdgeRecommendationsForced(from, to);
            on = true;
            this.modelType = modelType;
            if (recommendations.isEmpty()) {
                // With no recommendations the filter starts switched off, so every type is
                // offered; otherwise it starts on. getEdgeRecommendations must not return null,
                // since isEmpty is called on it.
                setFilteringOn(false);
            }
        }

        @Override
        public boolean accept(EdgeType element) {
            // Example: allTypes {A, B, C}, recommendations {A}, not forced. With filtering on, B
            // passes the rules but is rejected at the last step; with filtering off it is
            // accepted. If forced, B is rejected either way.
            if (!allTypes.contains(element)) {
                return false;
            }
            for (ModelingRules rules : modelingRules) {
                if (rules.applyTo(modelType) && !rules.acceptRelation(modelType, element).isOk()) {
                    return false;
                }
            }
            // Forcing makes the on/off switch irrelevant: only recommended types can pass.
            if (!on && !isRecommendationsForced) {
                return true;
            }
            return recommendations.contains(element);
        }

        @Override
        public void setFilteringOn(boolean filteringOn) {
            on = filteringOn;
        }

        @Override
        public boolean isFilteringOn() {
            return on;
        }

        @Override
        public boolean isRuleFilter() {
            return isRecommendationsForced;
        }

        @Override
        public String getFilteredName() {
            return langBundle.getString("chooserfilter.relationtypes.filtered.name");
        }
    }

    /**
     * Builds a popup from a tree of modeling actions: titled groups become submenus (lazy ones
     * load their children on first open), untitled groups are inlined with a following separator,
     * and plain actions become menu items.
     */
    private static class ContextMenu extends JPopupMenu {

        /**
         * Shared across all nesting levels, so it reflects the last thing added anywhere in this
         * menu tree.
         */
        private boolean lastWasSeparator = false;

        public ContextMenu(String title, List<ModelingAction> actions) {
            add(actions, null);
        }

        private void add(List<ModelingAction> actions, JMenu parent) {
            for (int i = 0; i < actions.size(); i++) {
                ModelingAction action = actions.get(i);
                if (action instanceof ModelingActionGroup) {
                    ModelingActionGroup group = (ModelingActionGroup) action;
                    if (group.hasTitle()) {
                        addSubMenu(group, parent);
                    } else {
                        add(group.getChildren(), parent);
                        // A separator follows an inlined group unless one was just added or the
                        // group is the last entry. Example: [untitledGroup, action] gives the
                        // group's items, a separator, then the action; [action, untitledGroup]
                        // gets no trailing separator.
                        if (!lastWasSeparator && i < actions.size() - 1) {
                            addSeparator(parent);
                        }
                    }
                } else {
                    addAction(action.getSwingAction(), parent);
                }
            }
        }

        private void addSubMenu(ModelingActionGroup group, JMenu parent) {
            JMenu subMenu = null;
            // Lazy groups get a placeholder menu that fetches children when first opened; other
            // groups are filled recursively right away.
            if ((Object) group instanceof LazyModelingActionGroup) {
                subMenu = new LazyLoadedMenu(this, group);
            } else {
                subMenu = new JMenu(group.getSwingAction());
                add(group.getChildren(), subMenu);
            }

            if (parent == null) {
                add(subMenu);
            } else {
                parent.add(subMenu);
            }
            lastWasSeparator = false;
        }

        private void addAction(Action action, JMenu parent) {
            JMenuItem item = null;
            // "SwingSelectedKey" is the Action.SELECTED_KEY name, so actions carrying a selected
            // state become check box items that track it.
            if (action.getValue("SwingSelectedKey") != null) {
                item = new JCheckBoxMenuItem(action);
            } else {
                item = new JMenuItem(action);
            }

            if (parent == null) {
                add(item);
            } else {
                parent.add(item);
            }
            lastWasSeparator = false;
        }

        private void addSeparator(JMenu parent) {
            if (parent == null) {
                addSeparator();
            } else {
                parent.addSeparator();
            }
            lastWasSeparator = true;
        }

        /**
         * Submenu whose children are loaded on a background worker the first time its popup is
         * requested, showing an animated icon and a grey overlay meanwhile.
         */
        private static class LazyLoadedMenu extends JMenu {

            private Icon defaultIcon;
            private UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
            private ModelingActionGroup group;
            private boolean isLoading = false;
            /**
             * Cleared when loading starts, so children are fetched at most once; after a failure
             * or an empty result the menu is disabled instead.
             */
            private boolean needsLoad = true;
            /**
             * Last requested popup visibility, so the popup opens after loading only if it is
             * still wanted.
             */
            private boolean isActive = false;
            private ContextMenu menu;

            public LazyLoadedMenu(ContextMenu menu, ModelingActionGroup group) {
                super(group.getSwingAction());
                this.group = group;
                this.menu = menu;
                // Saved so the original icon can be restored once the loading animation stops.
                defaultIcon = (Icon) getAction().getValue("SmallIcon");
                setEnabled(group.isEnabled());
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Translucent grey overlay drawn over the normal rendering while the load runs.
                if (isLoading) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(new Color(127, 127, 127, 60));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
            }

            @Override
            public void setPopupMenuVisible(boolean b) {
                isActive = b;
                // While a load starts, the super call is skipped, so the popup stays closed until
                // done reopens it.
                if (b && isEnabled() && needsLoad && !isLoading) {
                    isLoading = true;
                    needsLoad = false;
                    UIAnimatedIcon ai = new UIAnimatedIcon(loadIcon);
                    setIcon(ai);
                    setDisabledIcon(ai);
                    // The animation repaints only this menu component.
                    loadIcon.start(new Component[]{this});
                    new LoadWorker(menu, group).execute();
                } else {
                    super.setPopupMenuVisible(b);
                }
            }

            private class LoadWorker extends SwingWorker<List<ModelingAction>, Void> {

                private ModelingActionGroup group;
                private ContextMenu menu;

                public LoadWorker(ContextMenu menu, ModelingActionGroup group) {
                    this.group = group;
                    this.menu = menu;
                }

                @Override
                protected List<ModelingAction> doInBackground() throws Exception {
                    // Runs off the event dispatch thread, so a slow getChildren does not block the
                    // UI.
                    return group.getChildren();
                }

                @Override
                protected void done() {
                    try {
                        // get rethrows any failure from doInBackground, wrapped in an exception
                        // that the catch below shows and answers by disabling the menu.
                        List<ModelingAction> actions = get();
                        if (actions.isEmpty()) {
                            LazyLoadedMenu.this.setEnabled(false);
                        } else {
                            // Children are added through the owning ContextMenu so grouping and
                            // separators follow the same rules. The reopen below reaches the plain
                            // super path because needsLoad is already false.
                            menu.add(actions, LazyLoadedMenu.this);
                            LazyLoadedMenu.this.setPopupMenuVisible(isActive);
                        }
                    } catch (Exception ex) {
                        ExceptionHandler.show(ex);
                        LazyLoadedMenu.this.setEnabled(false);
                    } finally {
                        // Runs for success, empty result and failure alike; the default icon is
                        // restored from the stop callback rather than immediately.
                        isLoading = false;
                        loadIcon.stop(300, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                LazyLoadedMenu.this.setIcon(defaultIcon);
                                LazyLoadedMenu.this.setDisabledIcon(defaultIcon);
                            }
                        });
                    }
                }
            }
        }
    }
}
