/*
 * Turns mouse, wheel and keyboard input on a diagram view into selection changes, placement of new
 * symbols and connections, moves, resizes and editing popups, and records the model's undoable
 * edits in one UndoManager. The view delivers events to the listener methods registered in the
 * constructor. Key presses, and mouse presses outside connection placement, are offered to the
 * view decorators before anything else. The press, drag and release handlers share state fields
 * (press point, move and resize flags, prototype fields, pan mode), so a release acts on whatever
 * its press set up. Edits from the model go to addEdit, singly or grouped into compound edits, and
 * addEdit notifies undo-state listeners; slow repository work runs in SwingWorkers whose done()
 * methods apply results on the event thread.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.colors.EdgeAppearanceEditor;
import se.pelrabex.mt.colors.VertexAppearanceEditor;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.BreakdownDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.TranslationDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.CopySpecialDialog;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.ui.UIKeyListener;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * The default concrete modeling controller.
 */
public class DefaultModelingController extends UIKeyListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

    /**
     * Resource bundle for the dialog titles and messages shown here; the bundle object is fetched
     * once, when the class loads.
     */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ShellImpl shell;
    /**
     * Receives every edit passed to addEdit; undo and redo through it are also gated by
     * isEditable.
     */
    private final UndoManager undoManager;
    /**
     * Holds UndoableStateListener registrations; fireUndoableStateChanged notifies them after each
     * add, undo, redo or discard.
     */
    private final EventListenerList listeners;

    private final DefaultModelingModel model;
    private final BreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingView view;
    private final ModelingClipboardHandler clipboardHandler;
    private final ToolbarActions toolBarActions;

    /**
     * Position of the last press, converted to model coordinates by initAsPressed; drag and
     * release measure move, resize and rectangle offsets from it.
     */
    private Point mousePressedAt;
    /**
     * Set by a press that begins a rubber-band rectangle; dragged then updates the selection
     * model's rectangle, and release uses it as a selection, a multi-symbol area or a
     * multi-connection area depending on which prototype is active.
     */
    private boolean useSelectionRectangle;
    /**
     * Symbol variant being placed; while non-null, mouse moves drag a ghost outline and a
     * first-button release creates the symbol.
     */
    private SymbolVariant vertexPrototype;
    /**
     * Model-space ghost outline centred on the pointer; null when the pointer was outside the
     * view, in which case addSymbol cancels placement.
     */
    private Rectangle vertexPrototypeBounds;
    /**
     * While true the ghost outline stays where it is, so mouse moves don't shift it while a naming
     * bubble or the multi-add editor is open.
     */
    private boolean lockPrototypeBounds;
    /**
     * Set by addSymbol so that, while the naming bubble is open, the release that follows the next
     * press is swallowed; mousePressed clears it only once the outline is unlocked.
     */
    private boolean ignoreClick = false;
    /**
     * Connection being drawn; points are pushed on presses and addEdge runs once the prototype
     * reports itself closed.
     */
    private DefaultEdgePrototype edgePrototype;
    /**
     * At most one of these is set by a first-button press on a selected item; the release finishes
     * the matching model operation, and dragged cancels it when the selection touches a connection
     * without a valid router.
     */
    private boolean moveStarted = false;
    private boolean resizeStarted = false;
    /**
     * Handle being dragged during a resize, as the view reports it for the press point.
     */
    private ModelingModel.Direction resizeDirection;
    private DrawableIconFactory drawableIconFactory;
    private WidgetFactory widgets;
    private final MTRepository repository;

    /**
     * Debounce timer for arrow-key moves: each key press restarts it, and when it fires after 500
     * ms without input the accumulated move is finished as one undo step.
     */
    private Timer keyMoveTimer;

    /**
     * Auto-scroll timer running while a drag stays within 75 pixels of a view border; stopped on
     * release, on mouse exit and when the pointer leaves the border zone.
     */
    private Timer mouseMoveTimer;
    /**
     * Scroll step for the running auto-scroll timer, read on every tick so it follows the latest
     * drag position without recreating the timer.
     */
    private Point mouseMoveDirection;
    /**
     * Router used for new connections; null disables connection placement and the edge-prototype
     * branches drop any prototype.
     */
    private EdgeRouter currentEdgeRouter;
    private final Set<EdgeRouter> routers;
    /**
     * Set when a press or cancel() discards a prototype, so the matching release does not open the
     * context menu; initAsPressed clears it at the start of each press.
     */
    private boolean cancelPrototype;

    /**
     * Last size the user gave each symbol variant by resizing or default sizing; getSizeForVariant
     * prefers it over the model default when the variant's default size is editable.
     */
    private final Map<SymbolVariant, Dimension> prototypeSizes = new HashMap<SymbolVariant, Dimension>();
    /**
     * True while the space bar is held; presses and wheel events are ignored, moves do nothing and
     * drags scroll the view instead.
     */
    private boolean panMode = false;
    /**
     * Scroll offset and screen pointer position captured at the press, from which mouseDragged
     * computes panning.
     */
    private Point scrollValueAtMousePressed;
    private Point mouseScreenPositionAtMousePressed;

    /**
     * Last connection type chosen for each pair of from and to symbol types; keys are SimpleEntry
     * objects, so two entries match when both types are equal. The stored type is offered as the
     * preferred one the next time the same pair is connected.
     */
    private final Map<Map.Entry, EdgeType> previousEdgeTypes = new HashMap<Map.Entry, EdgeType>();
    /**
     * Decorators in priority order: mousePressed and pressed hand input to them in this order and
     * stop at the first that consumes it.
     */
    private final List<ViewDecorator> decorators = new ArrayList<ViewDecorator>();
    /**
     * Only created when RepositoryConfigurationDudemeister reports quick draw enabled; null
     * otherwise, which every quick-draw toggle checks.
     */
    private QuickDrawDecorator quickDrawDecorator;

    /**
     * Consulted in list order for double-click and keystroke shortcut actions; the first provider
     * that returns an action handles the event.
     */
    private List<ModelingActionProvider> actionProviders = new ArrayList<ModelingActionProvider>();
    /**
     * Extra toolbar action groups given to the constructor, passed again every time the toolbar is
     * rebuilt.
     */
    private final List<ModelingActionGroup> externalActions;
    private final Activation activation = ExtensionFramework.getService(Activation.class);

    /**
     * Tracks which decorators are switched on; shared with the view, which receives it before the
     * decorators are created.
     */
    private final ViewDecoratorFilter decoratorFilter;

    /**
     * Tracks the zoom as a position on a fixed ladder of percentages, so zooming steps to the
     * neighbouring ladder value even when the current scale lies between two values.
     */
    private static final class ZoomSteps {
        /**
         * Ladder of 19 zoom percentages, ascending from 10 to 1600; zoomTo enforces the same
         * bounds.
         */
        private final List<Integer> steps = Arrays.asList(
                10, 25, 33, 50, 67, 75, 90, 100, 110, 125, 150, 175, 200, 250, 300, 400, 500, 800, 1600);

        //index into steps, half-way between two indices if between values
        private float pos;

        /**
         * Starts before the first step; the controller constructor calls moveTo with the view's
         * scale right away.
         */
        public ZoomSteps() {
            pos = -1;
        }

        /**
         * Sets pos to the index of the first step not below the value, minus 0.5 when the value
         * falls between steps. Example: 80 is first reached by 90 at index 6, so pos becomes 5.5;
         * 100 gives exactly 7; a value below 10 gives -0.5. For a value above 1600 the loop ends
         * at 19 and the list lookup fails, so callers keep values within 10..1600.
         */
        public void moveTo(int closest) {
            int i;
            for (i = 0; i < steps.size(); i++) {
                if (steps.get(i) >= closest) {
                    break;
                }
            }
            pos = i;
            if (steps.get(i) != closest) {
                pos -= 0.5;
            }
        }

        /**
         * Rounds down after adding one, so a half position lands on the step just above the
         * current value. From 5.5 (80%) pos becomes 6 and 90 is returned; from 7 (100%) it becomes
         * 8 and 110 is returned. Throws IllegalStateException at the top step.
         */
        public int next() {
            if (hasNext()) {
                pos = (float) Math.floor(pos + 1);
                return steps.get(Math.round(pos));
            } else {
                throw new IllegalStateException();
            }
        }

        /**
         * Mirror of next: rounds up after subtracting one, so from 5.5 pos becomes 5 and 75 is
         * returned, and from 7 it becomes 6 and 90 is returned.
         */
        public int previous() {
            if (hasPrevious()) {
                pos = (float) Math.ceil(pos - 1);

                return steps.get(Math.round(pos));
            } else {
                throw new IllegalStateException();
            }
        }

        /**
         * False once pos reaches the last index 18 (1600%); a half position such as 17.5 still
         * steps up to 1600.
         */
        public boolean hasNext() {
            return pos + 1 < steps.size();
        }

        /**
         * False at index 0 (10%) and at -0.5, the position given to values below 10.
         */
        public boolean hasPrevious() {
            return pos > 0;
        }
    }

    private final ZoomSteps zoomState = new ZoomSteps();

    /**
     * Decorator that claimed the last press; it alone receives the matching release, which then
     * skips all other release handling.
     */
    private ViewDecorator pressedDecorator;

    /**
     * Order matters: the filter reaches the view before createDecorators registers the decorators
     * there, and listeners are registered only after every field their callbacks use is set. The
     * zoom ladder is synced last to the view's current scale, which must lie within 10..1600.
     */
    public DefaultModelingController(ShellImpl shell, DefaultModelingModel model, DefaultModelingView view,
            DefaultSelectionModel selectionModel, DrawableIconFactory drawableIconFactory,
            MTRepository currentRepository, ModelingClipboardHandler clipboardHandler, BreakdownsModel breakdowns, ModelingActionGroup... actions) {
        this.listeners = new EventListenerList();
        this.routers = new HashSet<EdgeRouter>();

        this.breakdowns = breakdowns;
        this.shell = shell;
        this.repository = currentRepository;
        this.drawableIconFactory = drawableIconFactory;
        this.undoManager = new UndoManager();
        this.model = model;
        this.selectionModel = selectionModel;
        this.view = view;
        decoratorFilter = new ViewDecoratorFilter();
        view.setViewDecoratorFilter(decoratorFilter);

        this.clipboardHandler = clipboardHandler;
        this.toolBarActions = new ToolbarActions(this, view, shell, drawableIconFactory);

        createDecorators();

        externalActions = Arrays.asList(actions);

        registerListeners();

        zoomState.moveTo(view.getScale());
    }

    /**
     * On only when the model is editable, the quick-draw decorator exists and the filter has it
     * enabled; setQuickDrawEnabled does nothing unless the first two hold.
     */
    public boolean isQuickDrawEnabled() {
        return isEditable() && quickDrawDecorator != null && decoratorFilter.isEnabled(quickDrawDecorator);
    }

    public void setQuickDrawEnabled(boolean enabled) {
        if (isEditable() && quickDrawDecorator != null) {
            decoratorFilter.setEnabled(quickDrawDecorator, enabled);
        }
    }

    public ViewDecoratorFilter getDecoratorFilter() {
        return decoratorFilter;
    }

    /**
     * True if any decorator is currently hovering the vertex.
     */
    public boolean isHovering(MTCompleteVertex vertex) {
        return decorators.stream().anyMatch((d) -> d.isHovering(vertex));
    }

    public ShellImpl getShell() {
        return shell;
    }

    public ModelingModel getModel() {
        return model;
    }

    public MTRepository getRepository() {
        return repository;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return drawableIconFactory;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public JComponent getViewComponent() {
        return view.getViewComponent();
    }

    /**
     * Disposes the toolbar actions and the decorator filter, then clears the undo history, which
     * also notifies undo-state listeners.
     */
    public void dispose() {
        toolBarActions.dispose();
        decoratorFilter.dispose();
        discardEdits();
    }

    public WidgetFactory getWidgetFactory() {
        return widgets;
    }

    /**
     * Kept here and also given to the view, which uses the same factory.
     */
    public void setWidgetFactory(WidgetFactory widgets) {
        this.widgets = widgets;
        view.setWidgets(widgets);
    }

    /**
     * Also given to every decorator, so the icons they draw follow the new factory.
     */
    public void setDrawableIconFactory(DrawableIconFactory factory) {
        this.drawableIconFactory = factory;

        decorators.stream().forEach((decorator) -> {
            decorator.setIconFactory(factory);
        });
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        this.actionProviders = actionProviders;
    }

    /**
     * Any connection being drawn is dropped first, and the toolbar is rebuilt with the new
     * routers. A current router is kept when the new list holds one with the same ID, switching to
     * the new instance; otherwise the first router of the list becomes current, or null for an
     * empty list, which disables connection placement.
     */
    public void setEdgeRouters(List<EdgeRouter> routers) {
        if (edgePrototype != null
        ) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }

        // routers is a HashSet, so its order is not the list order; the fallback below reads the
        // list, not the set.
        this.routers.clear();
        this.routers.addAll(routers);

        //update toolbar
        toolBarActions.dispose();
        view.setToolbarActions(toolBarActions.createActions(model.getSymbolTypes(),
                model.getEdgeTypes(), routers, externalActions));

        // Valid previously selected router?
        if (currentEdgeRouter
                != null) {
            for (EdgeRouter router : routers) {
                if (router.getID().equals(currentEdgeRouter.getID())) {
                    this.currentEdgeRouter = router;

                    return;
                }
            }

        }

        // Reached when no router was current or no router in the new list matched its ID.
        this.currentEdgeRouter = routers.isEmpty()
                ? null : routers.iterator().next();
    }

    public Set<EdgeRouter> getEdgeRouters() {
        return routers;
    }

    public List<ViewDecorator> getDecorators() {
        return Collections.unmodifiableList(decorators);
    }

    public void setDrawableFactories(List<DrawableFactory> factories
    ) {
        model.setDrawableFactories(factories);
        view.setDrawableFactories(factories);
    }

    /**
     * Copies the incoming list once and hands that single copy to the model and to every
     * decorator, so all of them share one look-and-feel list.
     */
    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs
    ) {
        List<ModelingLookAndFeel> list = new ArrayList<ModelingLookAndFeel>();
        lafs.stream().forEach((laf) -> {
            list.add(laf);
        });

        model.setModelingLookAndFeels(list);

        decorators.stream().forEach((decorator) -> {
            decorator.setLookAndFeels(list);
        });
    }

    /**
     * Only listeners that support the open model's type are passed to the model.
     */
    public void setModelListeners(List<ModelListener> modelListeners
    ) {
        List<ModelListener> list = new ArrayList<ModelListener>();
        modelListeners.stream().filter((listener) -> listener.supportsModel(getModel().getModelType())).forEach((listener) -> {
            list.add(listener);
        });

        model.setModelListeners(list);
    }

    /**
     * Only rule sets that apply to the open model's type are kept; the same filtered list goes to
     * the model and to each decorator.
     */
    public void setModelingRules(List<ModelingRules> rules
    ) {
        List<ModelingRules> list = new ArrayList<ModelingRules>();
        rules.stream().filter((r) -> (r.applyTo(getModel().getModelType()))).forEach((r) -> {
            list.add(r);
        });

        model.setModelingRules(list);

        decorators.stream().forEach((decorator) -> {
            decorator.setModelingRules(list);
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Input listeners (MouseListener, MouseMotionListener, MouseWheelListener)">
    @Override
    public void mouseClicked(MouseEvent e
    ) {
    }

    @Override
    public void mouseEntered(MouseEvent e
    ) {
        view.getViewComponent().repaint();
    }

    /**
     * Leaving the view stops the auto-scroll timer; a later drag event near a border starts a new
     * one.
     */
    @Override
    public void mouseExited(MouseEvent e
    ) {
        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }

        view.getViewComponent().repaint();
    }

    /**
     * @return whether a point of the view is where the view draws the workflow badge and shows the
     *         state's name (near the top right corner of the visible part, while the badge shows),
     *         for a state that the workflow popup pictures: a draft sent for acceptance waits for
     *         its import, and an archived model goes nowhere
     */
    private boolean isOnWorkflowBadge(Point p) {
        // p is in view-component coordinates, like the visible rectangle; a press within 65 pixels
        // of that rectangle's top right corner counts as on the badge, and only while revisions
        // are enabled in RepositoryConfigurationDudemeister or the model is not editable.
        Rectangle r = view.getViewComponent().getVisibleRect();
        WorkflowState state = model.getModelData().getWorkflowState();
        return (RepositoryConfigurationDudemeister.instance().isRevisions() || !model.getEditState().isEditable())
                && state != WorkflowState.NEW && state != WorkflowState.ARCHIVED
                && p.distance(r.getMaxX(), r.getY()) < 65d;
    }

    /**
     * Records the press in model coordinates for drag and release, plus the screen pointer and
     * scroll offset for panning; a pointer that can't be read falls back to (0,0). Clearing
     * cancelPrototype and useSelectionRectangle keeps state from the previous gesture out of this
     * one.
     */
    private void initAsPressed(Point mousePressedAt) {
        cancelPrototype = false;
        this.mousePressedAt = view.getModelPoint(mousePressedAt);
        mouseScreenPositionAtMousePressed = getScreenMousePosition().orElse(new Point(0, 0));
        scrollValueAtMousePressed = view.getScrollValue();

        useSelectionRectangle = false;
    }

    /**
     * Decides what a press starts, in this order: nothing in pan mode; cancelling symbol placement
     * on a non-first button; extending or cancelling a connection being drawn; otherwise the
     * workflow badge, decorator click areas, decorators that claim the press, selection changes,
     * double-click shortcuts and editors, and finally the start of a move, resize or rubber-band
     * rectangle.
     */
    @Override
    public void mousePressed(MouseEvent e
    ) {
        // Focus is requested because the key listener sits on the view component, so shortcuts
        // reach this controller only while it has focus.
        view.getViewComponent().requestFocusInWindow();

        initAsPressed(e.getPoint());
        Point p = mousePressedAt;
        boolean isFirstButton = e.getButton() == MouseEvent.BUTTON1;

        // A pending ignoreClick is dropped once the ghost outline is unlocked again; while it is
        // still locked the flag survives and the coming release is swallowed.
        if(ignoreClick && ! lockPrototypeBounds){
            ignoreClick = false;
        }
        // Presses do nothing while the space bar is held; mouseDragged does the panning.
        if (panMode) {
        } else if (vertexPrototype != null
                && !isFirstButton) {
            // Any button other than the first cancels symbol placement; cancelPrototype keeps the
            // release from opening the context menu.
            vertexPrototype = null;
            cancelPrototype = true;
            view.setSymbolPrototype(null, null
            );
        } else if (edgePrototype != null
        ) {
            // The vertex under the press decides whether this press adds a point. A press back on
            // the start vertex is ignored while the prototype has fewer than two points and
            // treated like any other press once it has two or more.
            MTCompleteVertex clicked = model.getVertex(p, false, Collections.EMPTY_LIST);
            // A double press cancels the connection being drawn.
            if (e.getClickCount() == 2) {
                edgePrototype = null;
                cancelPrototype = true;
                view.setEdgePrototype(null);
            } else if (clicked == null || !clicked.equals(edgePrototype.getFromVertex()) || (clicked.equals(edgePrototype.getFromVertex())
                    && edgePrototype.getPoints().size() >= 2)) {
                // A non-first button, or no current router, abandons the connection. Otherwise the
                // point is pushed (Ctrl asks addEdge to pick the type without a popup when it
                // can), and a rectangle dragged from here can connect many vertices at once on
                // release.
                if (!isFirstButton || currentEdgeRouter == null) {
                    edgePrototype = null;
                    cancelPrototype = true;
                    view.setEdgePrototype(null);
                    return;
                } else {
                    useSelectionRectangle = true;
                    updateEdgePrototype(p, isCtrlDown(e));
                    return;
                }
            }
        } else {
            // A press on the workflow badge in the view's top right corner shows the model's
            // workflow state and the states it can be moved on to.
            if (isFirstButton && isOnWorkflowBadge(e.getPoint())) {
                // The badge press is consumed here; selection and every other handler ignore it.
                view.showPopup(new WorkflowTransitionPopup(shell, model,
                        ExtensionFramework.getStore().getCurrentUser()), e.getPoint());
                return;
            }
            //First check if a click bound is hit, generate event if so
            //and do nothing else

            MTCompleteVertex vertex = getModel().getVertex(p, false, new ArrayList<MTCompleteVertex>());

            // A press inside a model decorator's click area on the vertex under the pointer goes
            // to that decorator and ends handling.
            for (ModelDecorator decorator : view.getEnabledModelDecorators()) {
                if (vertex != null) {
                    Rectangle clickBounds = decorator.getClickBounds(vertex);
                    if (clickBounds != null && clickBounds.contains(p)) {
                        decorator.onClick(vertex, view.getViewComponent(), p);
                        view.repaint();

                        return;
                    }
                }
            }

            // The first enabled, active view decorator that accepts the press captures it;
            // mouseReleased then routes the matching release only to that decorator.
            for (ViewDecorator decorator : decorators) {
                if (decoratorFilter.isEnabled(decorator) && decorator.isActive() && decorator.mousePressed(p)) {
                    pressedDecorator = decorator;
                    return;
                }
            }

            // Otherwise every active decorator stops hovering before the selection changes.
            decorators.stream().filter((decorator) -> (decorator.isActive())).forEach((decorator) -> {
                decorator.stopHover();
            });

            // isNewSelection records whether the press began from an empty selection or picked a
            // vertex not selected before; a resize starts only when it is false, so the first
            // press on a vertex can only move it.
            Selection beforeSelection = selectionModel.getCurrentSelection();
            boolean isNewSelection = beforeSelection.isEmpty();

            MTCompleteEdge edge;
            vertex = null;

            // Ctrl selects a label rather than an item, trying connection labels before vertex
            // labels; this path never opens a context menu.
            if (isCtrlDown(e)) {
                edge = selectEdgeLabel(p);
                if (edge == null) {
                    vertex = selectVertexLabel(p);
                }
            } else {
                // Connections are hit-tested before vertices; a vertex is tried only when no
                // connection is hit.
                edge = selectEdge(p, isShiftDown(e), isFirstButton);
                if (edge == null) {
                    vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                    // A plain press on empty canvas clears the selection.
                    if (vertex == null && !isShiftDown(e
                    )) {
                        selectionModel.clearSelection();
                        isNewSelection = true;
                    } else if (!isShiftDown(e) && vertex != null && selection().getVertices().contains(vertex) && vertex.isFrozen()) {
                        //do not de-select frozen vertices
                        if (selection().getVertices().size() > 1
                                && isFirstButton) {
                            // A first-button press on a frozen, already selected vertex while more
                            // than one vertex is selected clears the whole selection; with one
                            // selected vertex the selection stays as it is.
                            selectionModel.clearSelection();
                            isNewSelection = true;
                        }
                    } else if (vertex != null && !isNewSelection
                            && !beforeSelection.getVertices().contains(vertex)) {
                        // Pressing an unselected vertex while something else was selected also
                        // counts as a new selection.
                        isNewSelection = true;
                    }
                } else {
                    // When the press hits a connection but lies on a vertex's resize handle, that
                    // vertex is selected as well, so the code below can start a resize on it.
                    MTCompleteVertex resizing = model.getVertex(p, false, Collections.EMPTY_SET);
                    if (resizing != null) {
                        ModelingModel.Direction dir = view.getResizeDirection(resizing.getBounds(), p);
                        if (dir != null) {
                            vertex = selectVertex(p, isShiftDown(e), isFirstButton);
                        }
                    }
                }

                // Platforms that report the popup trigger on press open the context menu here;
                // others reach showActions from mouseReleased.
                if (e.isPopupTrigger()) {
                    showActions(e.getPoint());
                }
            }

            if (isFirstButton) {
                // A double first-button press on a vertex runs the first shortcut action any
                // provider offers, passing the model's default error handler under the action's
                // "error-handler" key; with no such action the vertex label editor opens.
                if (vertex != null && e.getClickCount() == 2 && edgePrototype == null) {
                    boolean consumed = false;

                    for (ModelingActionProvider provider : actionProviders) {
                        ModelingAction action = provider.getShortcutActionForCompleteVertex(vertex,
                                null, true, getViewComponent(), e.getPoint());

                        if (action != null) {
                            consumed = true;
                            action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                            action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                            break;
                        }
                    }

                    if (!consumed) {
                        labelEdit(vertex, e.getPoint());
                    }

                    return;
                } else if (edge != null && e.getClickCount()
                        == 2) {
                    // Double press on a connection: shortcut actions are only tried away from its
                    // label; otherwise, or when no provider offers one, the connection editor
                    // opens with the title focused when the press was on the label.
                    boolean consumed = false;

                    //To avoid opening model when clicking on label
                    if (!edge.getLabelBounds().contains(e.getPoint()
                    )) {
                        for (ModelingActionProvider provider : actionProviders) {
                            ModelingAction action = provider.getShortcutActionForCompleteEdge(edge,
                                    null, true, getViewComponent(), e.getPoint());

                            if (action != null) {
                                consumed = true;
                                action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                                action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                                break;
                            }
                        }
                    }

                    if (!consumed) {
                        editEdges(Arrays.asList(edge), e.getPoint(), edge.getLabelBounds().contains(e.getPoint()));
                    }
                } else if (edge == null
                        && vertex == null && e.getClickCount()
                        == 2) {
                    // A double press on empty canvas runs the first model-level shortcut action a
                    // provider offers.
                    if (edgePrototype == null) {
                        for (ModelingActionProvider provider : actionProviders) {
                            ModelingAction action = provider.getShortcutActionForCompleteModel(getModel().getModelData(),
                                    null, true, getViewComponent(), e.getPoint());

                            if (action != null) {
                                action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                                action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                                break;
                            }
                        }
                    } else {
                        edgePrototype = null;
                        view.setEdgePrototype(null);
                    }
                } else {
                    //Begin moving or resizing

                    Selection selection = selectionNonFrozen();

                    // Moving and resizing use the selection without frozen vertices and need an
                    // editable model and valid routers on every connection touching the selection;
                    // when neither the vertex nor the connection case applies, the press begins a
                    // rubber-band rectangle.
                    if (vertex != null && selection.getVertices().contains(vertex) && isEditable() && selectionHasValidRouters()) {
                        final Rectangle bounds;
                        // With a label selection the handles are those of the label bounds, so the
                        // drag resizes or moves the label instead of the symbol.
                        if (selection.isLabelSelection()) {
                            bounds = vertex.getLabelBounds();
                        } else {
                            bounds = vertex.getBounds();
                        }

                        resizeDirection = view.getResizeDirection(bounds, p
                        );
                        // A resize needs a handle under the press and a selection that already
                        // existed; otherwise the press starts a move.
                        if (resizeDirection != null && !isNewSelection) {
                            resizeStarted = true;
                            model.startResize(selection, resizeDirection, !isShiftDown(e), isShiftDown(e));
                        } else {
                            moveStarted = true;
                            model.startMove(selection, !isShiftDown(e
                            ));
                        }
                    } else if (edge != null && selection.getEdges().contains(edge) && isEditable() && selectionHasValidRouters()) {
                        // Connections resize only through a label handle; a press anywhere else on
                        // a selected connection moves it.
                        if (selection.isLabelSelection()) {
                            Rectangle bounds = edge.getLabelBounds();
                            resizeDirection = view.getResizeDirection(bounds, p);
                            if (resizeDirection == null) {
                                moveStarted = true;
                                model.startMove(selection, !isShiftDown(e));
                            } else {
                                resizeStarted = true;
                                model.startResize(selection, resizeDirection, !isShiftDown(e), isShiftDown(e));
                            }
                        } else {
                            moveStarted = true;
                            model.startMove(selection, !isShiftDown(e
                            ));
                        }
                    } else {
                        useSelectionRectangle = true;
                    }
                }
            }
        }
    }

    //used in selectVertex to keep a shift-click on a resize handle from deselecting
    private boolean isOnVertexResizeHandle(Point p) {
        MTCompleteVertex v = model.getVertex(p, false, Collections.EMPTY_SET);
        if (v != null && view.getResizeDirection(v.getBounds(), p
        ) != null) {
            return true;
        }

        return false;
    }

    /**
     * Finishes the gesture begun by the press; the first matching case wins: a capturing
     * decorator, pan mode, a swallowed click, symbol placement, connection placement, a
     * rubber-band selection, a context-menu trigger, then the end of a move or resize.
     */
    @Override
    public void mouseReleased(MouseEvent e
    ) {
        // Converted to model coordinates so offsets compare directly with mousePressedAt.
        Point p = view.getModelPoint(e.getPoint());

        // Any auto-scroll ends with the drag.
        if (mouseMoveTimer != null) {
            mouseMoveTimer.stop();
            mouseMoveTimer = null;
        }

        if (pressedDecorator != null) {
            pressedDecorator.mouseReleased(p);
            pressedDecorator = null;
        } else if (panMode) {
        } else if (ignoreClick) {
            // Swallows the release that follows a press made while a new symbol's naming bubble
            // was open, and re-arms normal clicks.
            ignoreClick = false;
        } else if (vertexPrototype != null
                && e.getButton() == MouseEvent.BUTTON1) {
            // A first-button release while placing a symbol creates one symbol at the ghost
            // outline, or, when a rectangle larger than 20 by 20 was dragged, opens the multi-add
            // editor over that rectangle.
            Rectangle selectionRect = getSelectionModel().getSelectionRect();

            if (useSelectionRectangle && selectionRect != null
                    && selectionRect.getWidth() > 20. && selectionRect.getHeight() > 20.) {
                // Under a demo license at its symbol limit the multi-add is refused;
                // isSymbolRestriction has already shown the message and cancelled placement.
                if (isSymbolRestriction()) {
                    lockPrototypeBounds = false;
                    cancel();

                    useSelectionRectangle = false;
                    getSelectionModel().setSelectionRect(null);
                    view.repaint();

                    return;
                }

                // The ghost outline stays put while the editor is open; every way out of the
                // editor unlocks it again.
                lockPrototypeBounds = true;

                MultiAddEditor editor = new MultiAddEditor(selectionRect, getSizeForVariant(vertexPrototype)) {
                    @Override
                    protected void onConfirm() {
                        save();
                    }

                    protected void onCancel() {
                        lockPrototypeBounds = false;
                        DefaultModelingController.this.cancel();
                    }

                    protected void onHide() {
                        lockPrototypeBounds = false;
                        DefaultModelingController.this.cancel();
                    }

                    private void save() {
                        try {
                            List<Rectangle> added = getAdded();

                            // The demo limit is checked against the whole batch: with a limit of
                            // 50 and 45 symbols stored, adding 5 passes (50) and adding 6 is
                            // refused (51).
                            if (activation.isDemoLicense()
                                    && repository.findSymbolCount() + added.size()
                                    > activation.getSymbolLimits()) {
                                JOptionPane.showMessageDialog(shell.getShellFrame(), String.format(
                                        langBundle.getString("Demo_license_symbol.message"), activation.getSymbolLimits()),
                                        langBundle.getString("Demo_license_restriction.title"),
                                        JOptionPane.ERROR_MESSAGE);

                                lockPrototypeBounds = false;
                                DefaultModelingController.this.cancel();

                                return;
                            }

                            // The batch is created in the background by addSymbols; the finally
                            // block unlocks the outline even if that call throws.
                            addSymbols(vertexPrototype, getBaseTitle(), added);
                        } finally {
                            lockPrototypeBounds = false;
                        }
                    }
                };

                view.showPopup(editor, e.getPoint());
            } else {
                // A click, or a rectangle too small for the multi-add editor, places one symbol at
                // the ghost outline.
                addSymbol();
            }

            useSelectionRectangle = false;

            getSelectionModel().setSelectionRect(null);
            view.repaint();
        } else if (edgePrototype != null
        ) {
            // Without a router, a release drops the connection being drawn.
            if (currentEdgeRouter == null) {
                edgePrototype = null;
                view.setEdgePrototype(null);

                return;
            }

            Rectangle selectionRect = getSelectionModel().getSelectionRect();

            // A rectangle over 20 by 20 pixels dragged during connection placement connects the
            // enclosed vertices in one step.
            if (useSelectionRectangle && selectionRect != null && selectionRect.getWidth() > 20. && selectionRect.getHeight() > 20.) {
                Collection<MTCompleteVertex> vertices = getModel().getVertices(selectionRect, false);
                if (!vertices.isEmpty()) {
                    // When the prototype has a point list, connections fan out from its start
                    // vertex to enclosed vertices; when it has none, the enclosed vertices are
                    // chained to one another instead.
                    if (edgePrototype.getPoints() != null) {
                        // With more than two points the last two are dropped; five points, for
                        // example, become three.
                        if (edgePrototype.getPoints().size() > 2) {
                            edgePrototype.getPoints().remove(edgePrototype.getPoints().size() - 1);
                            edgePrototype.getPoints().remove(edgePrototype.getPoints().size() - 1);
                        }

                        Collection<MTCompleteEdge> existingEdges = getModel().getVisibleEdges();

                        // toAdd holds the enclosed vertices that are not frozen, not holders, not
                        // the start vertex and not already the target of an edge from it. Edges
                        // are only created to these vertices.
                        Collection<MTCompleteVertex> toAdd = new ArrayList<>();
                        for (MTCompleteVertex vertex : vertices) {
                            if (!vertex.isFrozen() && !vertex.isHolder() && vertex != edgePrototype.getFromVertex()) {
                                boolean hasEdge = false;
                                for (MTCompleteEdge edge : existingEdges) {
                                    if (edge.getFrom().equals(edgePrototype.getFromVertex()) && edge.getTo().equals(vertex)) {
                                        hasEdge = true;
                                        break;
                                    }
                                }

                                if(!hasEdge) {
                                    toAdd.add(vertex);
                                }
                            }
                        }

                        if(!toAdd.isEmpty()) {
                            autoAddEdgesFromOneToMany(edgePrototype, toAdd);
                        }

                        // The prototype ends after the fan-out; if it was set to keep placing, a
                        // fresh one starts at once.
                        view.setEdgePrototype(null);
                        boolean keepPlacing = edgePrototype.isKeepPlacing();
                        edgePrototype = null;

                        if(keepPlacing) {
                            placeRelation();
                        }
                    } else {
                        autoAddEdgesInBetween(selectionRect.getLocation(), vertices);
                    }
                }
            }

            useSelectionRectangle = false;
            getSelectionModel().setSelectionRect(null);
            view.repaint();
        } else if (useSelectionRectangle) {
            // Rubber-band selection: without Shift it replaces the selection, with Shift it
            // extends it.
            Rectangle bounds = selectionModel.getSelectionRect();
            if (bounds != null) {
                if (!isShiftDown(e
                )) {
                    selectionModel.clearSelection();
                }

                // Enclosed vertices are added nearest first, measured from the press point to each
                // vertex's top-left corner; enclosed connections follow in the order the model
                // returns them.
                List<MTCompleteVertex> sortedByPosition = new ArrayList<>(model.getVertices(bounds, false));

                Collections.sort(sortedByPosition, (o1, o2) -> {
                    Double originDistance1 = Point.distance(mousePressedAt.x, mousePressedAt.y, o1.getBounds().x, o1.getBounds().y);
                    Double originDistance2 = Point.distance(mousePressedAt.x, mousePressedAt.y, o2.getBounds().x, o2.getBounds().y);

                    return originDistance1.compareTo(originDistance2);
                });

                //sorted vertices - not edges
                sortedByPosition.stream().forEach((vertex) -> {
                    selectionModel.addToSelection(vertex);
                });
                model.getEdges(bounds, false).stream().forEach((edge) -> {
                    selectionModel.addToSelection(edge);
                });

                selectionModel.setSelectionRect(null);
            }

            useSelectionRectangle = false;
        } else if (e.isPopupTrigger() && !cancelPrototype) {
            // Skipped when this press cancelled a prototype, so the same right-click doesn't also
            // open the context menu.
            showActions(e.getPoint());
        } else if (moveStarted) {
            // The move is reapplied with the release offset and finished, and the resulting edit
            // goes through the compound helpers as a single undo step; a zero offset cancels the
            // move and leaves no undo entry. Example: press at (100,100), release at (130,90)
            // gives offset (30,-10).
            moveStarted = false;

            Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);

            if (offset.distance(0, 0
            ) > 0) {
                model.move(offset);
                UndoableEdit edit = model.finishMove();
                if (edit != null) {
                    addAsCompoundLater(edit);
                    recordCompounded();
                }
            } else {
                model.cancelMove();
            }
        } else if (resizeStarted) {
            resizeStarted = false;

            Point offset = new Point(p.x - mousePressedAt.x, p.y - mousePressedAt.y);

            if (offset.distance(0, 0
            ) > 0) {
                // dragged applies the final resize offset; it takes the raw event point because it
                // converts view coordinates itself.
                dragged(e.getPoint());
                UndoableEdit edit = model.finishResize();
                if (edit != null) {
                    addEdit(edit);
                    // Remembers the new sizes per variant, so the next placement of those variants
                    // uses them.
                    saveSizeOfSelectedVerticesForPrototypes();
                }

            } else {
                // A release at the press point cancels the resize.
                model.cancelResize();
            }
        }
    }

    /**
     * Open compound edit collecting edits until recordCompounded closes and records it; null when
     * nothing is pending.
     */
    private CompoundEdit compoundLater = null;

    /**
     * Appends to the pending compound edit, creating it on first use.
     */
    private void addAsCompoundLater(UndoableEdit... edits) {
        if(compoundLater == null){
            compoundLater = new CompoundEdit();
        }

        for (UndoableEdit edit : edits) {
            compoundLater.addEdit(edit);
        }
    }

    /**
     * Ends the pending compound edit and records it as one undo step; does nothing when none is
     * pending.
     */
    private void recordCompounded() {
        if(compoundLater != null) {
            compoundLater.end();
            addEdit(compoundLater);
            compoundLater = null;
        }
    }

    /**
     * Wraps the given edits, in order, into one closed compound edit, so a single undo reverts all
     * of them.
     */
    private void addAsCompoundNow(UndoableEdit... edits) {
        CompoundEdit allEdit = new CompoundEdit();
        for (UndoableEdit edit : edits) {
            allEdit.addEdit(edit);
        }
        allEdit.end();
        addEdit(allEdit);
    }

    /**
     * In pan mode the new scroll offset comes from the pointer's screen position, which scrolling
     * doesn't change. Example: pressed at screen (500,300) with scroll (100,50), dragged to
     * (480,310): deltas (-20,10) give scroll (120,40).
     */
    @Override
    public void mouseDragged(MouseEvent e
    ) {
        if (panMode) {
            Point mouse = getScreenMousePosition().orElse(new Point(0, 0));

            int x = mouse.x - mouseScreenPositionAtMousePressed.x;
            int y = mouse.y - mouseScreenPositionAtMousePressed.y;

            view.setScrollValue(new Point(scrollValueAtMousePressed.x - x, scrollValueAtMousePressed.y - y));
        } else {
            // Other drags update the rectangle, move or resize and may start auto-scroll.
            dragged(e.getPoint());
        }
    }

    /**
     * Moves drive whichever mode is active: the ghost symbol follows the pointer; the loose end of
     * a connection follows it and snaps to a vertex that accepts connections; otherwise enabled
     * decorators update hover state and the cursor is refreshed.
     */
    @Override
    public void mouseMoved(MouseEvent e
    ) {
        if (panMode) {
            return;
        }

        Point p = view.getModelPoint(e.getPoint());

        if (vertexPrototype != null) {
            setSymbolPrototypeInView(p);
        } else if (edgePrototype != null
        ) {
            if (currentEdgeRouter == null) {
                edgePrototype = null;
                view.setEdgePrototype(null);
                return;
            }

            MTCompleteVertex mouseOverVertex = model.getVertex(p, false, Collections.EMPTY_LIST);
            // A vertex that can't take a connection is not used as a snap target.
            if (mouseOverVertex != null && !model.canPlaceEdge(mouseOverVertex)) {
                mouseOverVertex = null;
            }

            edgePrototype.setCurrentPoint(p, mouseOverVertex);

            view.repaint();
        } else {
            decorators.stream().filter((decorator) -> (decoratorFilter.isEnabled(decorator))).forEach((decorator) -> {
                decorator.mouseMoved(p);
            });

            view.updateCursor(p, isCtrlDown(e), panMode);

            view.repaint();
        }
    }

    /**
     * Ctrl with a negative rotation zooms in one step and any other rotation zooms out, both with
     * useMousePosition set. Without Ctrl only unit scrolling is handled, with the Shift state
     * passed as the view's first flag; block scrolling is ignored.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e
    ) {
        if (panMode) {
        } else {
            if (isCtrlDown(e)) {
                if (e.getWheelRotation() < 0) {
                    zoomIn(true);
                } else {
                    zoomOut(true);
                }
            } else {
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    view.scrollViewInScrollbarUnits(isShiftDown(e
                    ), e.getUnitsToScroll());
                }

            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Key listening">
    public void pressed(KeyEvent e
    ) {
        // On macOS, map '+' and '-' to their key codes
        if (Application.MAC_OS_X) {
            // On macOS the key codes for '+' and '-' are replaced with VK_PLUS and VK_MINUS, so
            // the key stroke derived from the event below can match the zoom shortcuts.
            switch (e.getKeyChar()) {
                case '+': {
                    e.setKeyCode(KeyEvent.VK_PLUS);
                    break;
                }
                case '-': {
                    e.setKeyCode(KeyEvent.VK_MINUS);
                    break;
                }
            }
        }

        // Enabled decorators see the key first, in list order; the first that consumes it ends
        // handling.
        for (ViewDecorator decorator : decorators) {
            if (decoratorFilter.isEnabled(decorator) && decorator.keyPressed(e)) {
                return;
            }
        }

        // Otherwise hovering stops on every enabled, active decorator.
        decorators.stream().filter((decorator) -> (decoratorFilter.isEnabled(decorator) && decorator.isActive())).forEach((decorator) -> {
            decorator.stopHover();
        });

        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

        // Keys bound to symbol selection pick a symbol in the view, only while the model is
        // editable.
        if (view.isSymbolSelector(ks) && isEditable()) {
            view.selectSymbol(ks);
            return;
        }

        // Space enters pan mode and handling continues, so a shortcut bound to that stroke can
        // still run.
        if ((e.getKeyCode() == KeyEvent.VK_SPACE) && !panMode) {
            panMode = true;
            view.updateCursor(new Point(0, 0), false, true);
        }

        KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);

        if (sc != null) {
            // Small arrow moves step half a grid cell when the grid is on, otherwise one pixel: a
            // grid size of 20 gives 10. Large moves are always 10 pixels.
            final int gridMoveSize = Grid.instance().getSize() / 2;
            switch (sc) {
                case SELECT_ALL: {
                    selectAll();
                    break;
                }
                case COPY: {
                    copy();
                    break;
                }
                case COPY_SPECIAL: {
                    copySpecial();
                    break;
                }
                case PASTE_AS_COPY: {
                    pasteAsCopy();
                    break;
                }
                case DELETE: {
                    remove();
                    break;
                }
                case CUT: {
                    cut();
                    break;
                }
                case PASTE: {
                    paste();
                    break;
                }
                case UNDO: {
                    undo();
                    break;
                }
                case REDO: {
                    redo();
                    break;
                }
                case PROPERTIES: {
                    properties();
                    break;
                }
                case ALIGN: {
                    showAlignEditor(false);
                    break;
                }
                case FREEZE: {
                    freeze();
                    break;
                }
                case NEXT_TAB: {
                    tabEdges(true, true);
                    break;
                }
                case PREV_TAB: {
                    tabEdges(false, true);
                    break;
                }
                case ESC: {
                    cancel();
                    break;
                }
                case USE_GRID: {
                    toggleGrid();
                    break;
                }
                case RELATION_TOOL: {
                    placeRelation();
                    break;
                }
                case REFRESH_VIEW: {
                    reload();
                    break;
                }
                case ZOOM_RESET: {
                    zoomTo(100, false);
                    break;
                }
                case ZOOM_IN_ALT:
                case ZOOM_IN: {
                    zoomIn(false);
                    break;
                }
                case ZOOM_OUT: {
                    zoomOut(false);
                    break;
                }
                case MOVE_UP: {
                    moveSelectionWithKey(new Point(0, -10), e);
                    break;
                }
                case MOVE_DOWN: {
                    moveSelectionWithKey(new Point(0, +10), e);
                    break;
                }
                case MOVE_LEFT: {
                    moveSelectionWithKey(new Point(-10, 0), e);
                    break;
                }
                case MOVE_RIGHT: {
                    moveSelectionWithKey(new Point(10, 0), e);
                    break;
                }
                case MOVE_UP_SMALL: {
                    moveSelectionWithKey(new Point(0, -1 * (Grid.instance().isOn() ? gridMoveSize : 1)), e);
                    break;
                }
                case MOVE_DOWN_SMALL: {
                    moveSelectionWithKey(new Point(0, +1 * (Grid.instance().isOn() ? gridMoveSize : 1)), e);
                    break;
                }
                case MOVE_LEFT_SMALL: {
                    moveSelectionWithKey(new Point(-1 * (Grid.instance().isOn() ? gridMoveSize : 1), 0), e);
                    break;
                }
                case MOVE_RIGHT_SMALL: {
                    moveSelectionWithKey(new Point((Grid.instance().isOn() ? gridMoveSize : 1), 0), e);
                    break;
                }
                case JUSTIFY: {
                    align(ModelingModel.AlignType.ALIGN_VERTICAL_HORIZONTAL);
                    break;
                }
                case ADJUST_SIZE: {
                    align(ModelingModel.AlignType.ALIGN_SIZE);
                    break;
                }
                case ADJUST_HEIGHT: {
                    align(ModelingModel.AlignType.ALIGN_HEIGHT);
                    break;
                }
                case ADJUST_WIDTH: {
                    align(ModelingModel.AlignType.ALIGN_WIDTH);
                    break;
                }
                case ADJUST_FONT: {
                    labelFontColor();
                    break;
                }
                case ADJUST_COLOR: {

                    copyAppearanceSettings();
                    break;
                }
                case ADJUST_LABEL_BOUNDS: {
                    labelBounds();
                    break;
                }
                case SPACE: {
                    adjustEdges(false);
                    break;
                }
                case SPACE_SIMPLE: {
                    adjustEdges(true);
                    break;
                }
                case CLEAR_CONTROL_POINTS: {
                    clearSelectedEdge();
                    break;
                }
                case ADJUST_LEFT: {
                    align(ModelingModel.AlignType.ALIGN_LEFT_EDGE);
                    break;
                }
                case ADJUST_RIGHT: {
                    align(ModelingModel.AlignType.ALIGN_RIGHT_EDGE);
                    break;
                }
                case ADJUST_TOP: {
                    align(ModelingModel.AlignType.ALIGN_TOP);
                    break;
                }
                case ADJUST_BOTTOM: {
                    align(ModelingModel.AlignType.ALIGN_BOTTOM);
                    break;
                }
                case EDIT_LABEL: {
                    editLabel(null);

                    break;
                }
                case FOLLOW_BREAKDOWN: {
                    followBreakdown();

                    break;
                }
                case GO_TO_LEFT_EDGE: {
                    view.ensureEdgeVisible(Direction.W);
                    break;
                }
                case GO_TO_RIGHT_EDGE: {
                    view.ensureEdgeVisible(Direction.E);
                    break;
                }
                case GO_TO_TOP_EDGE: {
                    view.ensureEdgeVisible(Direction.N);
                    break;
                }
                case GO_TO_BOTTOM_EDGE: {
                    view.ensureEdgeVisible(Direction.S);
                    break;
                }
                case SNAP_TO_GRID: {
                    alignToGrid();
                    break;
                }
                case SWITCH_SYMBOL: {
                    switchType();
                    break;
                }
                case OBJECT_FILL: {
                    fill();
                    break;
                }
                case TOGGLE_QUICKDRAW: {
                    if (quickDrawDecorator != null
                    ) {
                        decoratorFilter.setEnabled(quickDrawDecorator, !decoratorFilter.isEnabled(quickDrawDecorator));
                    }
                    break;
                }
                case SELECT_LEFT: {
                    selectNext(Direction.W);
                    break;
                }
                case SELECT_RIGHT: {
                    selectNext(Direction.E);
                    break;
                }
                case SELECT_UP: {
                    selectNext(Direction.N);
                    break;
                }
                case SELECT_DOWN: {
                    selectNext(Direction.S);
                    break;
                }
                case EDGE_LABEL_ROTATION: {
                    toggleEdgeLabelRotation();
                    break;
                }
                case CENTER_ALIGN_LABEL: {
                    centerAlignLabel();
                    break;
                }
            }
        } else if (selection().isEmpty()) {
            // Keys without a built-in shortcut go to the action providers, scoped by the
            // selection: the whole model when nothing is selected, otherwise the single selected
            // vertex or connection. The first provider that returns an action runs it; multi-item
            // selections get nothing.
            Point p = view.getViewComponent().getMousePosition();
            if (p == null) { //if the keyboard triggers this, but has no mouse, put it in a default
                p = new Point(100, 100);
            }

            for (ModelingActionProvider provider : actionProviders) {
                ModelingAction action = provider.getShortcutActionForCompleteModel(getModel().getModelData(),
                        ks, false, getViewComponent(), p);

                if (action != null) {
                    action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                    action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                    return;
                }
            }
        } else if (selection().isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection().getVertices().iterator().next();
            if (vertex.getModel() != null) {

                // The action is anchored at the vertex centre.
                Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());

                for (ModelingActionProvider provider : actionProviders) {
                    ModelingAction action = provider.getShortcutActionForCompleteVertex(vertex,
                            ks, false, getViewComponent(), p);

                    if (action != null) {
                        action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                        action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                        return;
                    }
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Vertex without model.");
            }
        } else if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            if (edge.getModel() != null) {

                // Connections anchor actions at the centre of their path's bounds.
                Rectangle bounds = edge.getPath().getPathBounds();
                Point p = new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());

                for (ModelingActionProvider provider : actionProviders) {
                    ModelingAction action = provider.getShortcutActionForCompleteEdge(edge,
                            ks, false, getViewComponent(), p);

                    if (action != null) {
                        action.getSwingAction().putValue("error-handler", getModel().getDefaultErrorHandler());
                        action.getSwingAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                        return;
                    }
                }
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Edge without model.");
            }
        }
    }

    /**
     * Releasing space leaves pan mode and restores the normal cursor.
     */
    public void released(KeyEvent e
    ) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            panMode = false;
            view.updateCursor(new Point(0, 0), false, false);
        }
    }

    public void typed(KeyEvent e
    ) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Various actions and commands">
    public void selectNext(Direction direction) {
        // Only a single selected vertex moves the selection; the closest vertex in the given
        // direction replaces it, and nothing changes when there is none.
        if (selectionModel.getCurrentSelection().isSingleVertexSelection()) {
            MTCompleteVertex v = selectionModel.getCurrentSelection().getVertices().iterator().next();

            LayoutHelper layout = new LayoutHelper(model);
            MTCompleteVertex next = layout.getClosestVertex(v, direction);

            if (next != null
            ) {
                selectionModel.clearSelection();
                selectionModel.addToSelection(next);
            }
        }
    }

    /**
     * Resizes the non-frozen selected vertices to their default size in one edit and remembers the
     * sizes for later placements; the model decides whether the selection allows it.
     */
    public void setDefaultSize() {
        if (model.canSetDefaultSize(selectionNonFrozen())) {
            addEdit(model.setDefaultSize(selectionNonFrozen()));
            saveSizeOfSelectedVerticesForPrototypes();
        } else {
            view.showErrorMessage("", "");
        }
    }

    /**
     * Switches from connection placement to placing the given variant; the ghost outline appears
     * under the pointer, or stays hidden until the next mouse move when the pointer is outside the
     * view.
     */
    public void placeSymbol(SymbolVariant prototype) {
        if (edgePrototype != null
        ) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }

        this.vertexPrototype = prototype;
        setSymbolPrototypeInView(view.getViewComponent().getMousePosition());
    }

    /**
     * Starts a one-off connection from the given vertex, as if pressed just beside its centre on
     * the named side, then lets the loose end follow the pointer. The calls after placeRelation()
     * use edgePrototype, which placeRelation() sets only when the model is editable and a router
     * is current. A vertex not in the model is ignored.
     */
    public void placeRelation(MTCompleteVertex vertex, MethodSupport.Direction direction) {

        if (getModel().getVertices().contains(vertex)) {
            placeRelation();
            edgePrototype.setKeepPlacing(false);

            Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());

            // The press point is nudged one pixel from the centre; a centre of (200,150) becomes
            // (200,149) for TOP and (201,150) for LEFT.
            switch (direction) {
                case TOP: {
                    p.y--;
                    break;
                }
                case BOTTOM: {
                    p.y++;
                    break;
                }
                case LEFT: {
                    p.x++;
                    break;
                }
                case RIGHT: {
                    p.x--;
                    break;
                }
            }

            // The nudged point lies on the vertex, so updateEdgePrototype makes the vertex the
            // connection's start.
            updateEdgePrototype(p, false);

            //if the keyboard triggers this, but has no mouse, do nothing to handle it
            p = view.getViewComponent().getMousePosition();
            if (p != null) {
                // Converted to model coordinates before it becomes the loose end.
                p = view.getModelPoint(p);
                edgePrototype.setCurrentPoint(p, null);
                view.repaint();
            }
        }
    }

    /**
     * Starts drawing a connection with the current router and drops any symbol placement; does
     * nothing when the model is not editable or no router is current.
     */
    public void placeRelation() {
        if (!isEditable()
                || currentEdgeRouter == null) {
            return;
        }

        if (vertexPrototype != null) {
            vertexPrototype = null;
            view.setSymbolPrototype(null, null);
        }

        edgePrototype = new DefaultEdgePrototype(model, currentEdgeRouter);
        view.setEdgePrototype(edgePrototype);
    }

    public void reload() {
        model.reload();
    }

    public void addUndoableStateListener(UndoableStateListener l) {
        listeners.add(UndoableStateListener.class, l);
    }

    public void removeUndoableStateListener(UndoableStateListener l) {
        listeners.remove(UndoableStateListener.class, l);
    }

    /**
     * Undo and redo are both refused while the model is not editable, whatever history exists.
     */
    public boolean canUndo() {
        return isEditable() && undoManager.canUndo();
    }

    public void undo() {
        if (canUndo()) {
            undoManager.undo();
            fireUndoableStateChanged();
        }
    }

    public boolean canRedo() {
        return isEditable() && undoManager.canRedo();
    }

    public void redo() {
        if (canRedo()) {
            undoManager.redo();
            fireUndoableStateChanged();
        }
    }

    /**
     * Steps to the next ladder value and does nothing at 1600%; the flag is true for Ctrl-wheel
     * zoom and false for keyboard zoom.
     */
    public void zoomIn(boolean useMousePosition
    ) {
        if (zoomState.hasNext()) {
            int newState = zoomState.next();

            view.setScale(newState, useMousePosition
            );
        }
    }

    /**
     * Steps to the previous ladder value and does nothing at 10% or below.
     */
    public void zoomOut(boolean useMousePosition
    ) {
        if (zoomState.hasPrevious()) {
            int newState = zoomState.previous();

            view.setScale(newState, useMousePosition
            );
        }
    }

    /**
     * Accepts 10..1600 inclusive and syncs the ladder, so a later zoomIn from 80 goes to 90;
     * values outside throw IllegalArgumentException before the view changes.
     */
    public void zoomTo(int zoom, boolean useMousePosition
    ) {
        if (zoom >= 10 && zoom <= 1600) {
            zoomState.moveTo(zoom);

            view.setScale(zoom, useMousePosition
            );
        } else {
            throw new IllegalArgumentException("Cannot zoom to less than 10% or more than 1600%");
        }
    }

    public int getZoom() {
        return view.getScale();
    }

    public void toggleGrid() {
        if (shell.getGrid()
                .isOn()) {
            shell.getGrid()
                    .disable();
        } else {
            shell.getGrid()
                    .enable();
        }
    }

    public void toggleMargin() {
        shell.getMargin()
                .setEnabled(!shell.getMargin()
                        .isEnabled());
    }

    public void toggleDecoratorFilter() {
    }

    public boolean isEditable() {
        return model.getEditState().isEditable();
    }

    /**
     * Toggles freezing on the whole current selection, frozen vertices included: if every selected
     * vertex is frozen they are all unfrozen, otherwise all are frozen. An empty selection counts
     * as all frozen, so the model is asked to unfreeze.
     */
    public void freeze() {
        if (!isEditable()) {
            return;
        }

        Selection selection = selection();
        boolean allFrozen = true;
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isFrozen()) {
                allFrozen = false;
                break;
            }
        }

        boolean newValue = !allFrozen;
        addEdit(model.setFreeze(selection, newValue));
    }

    /**
     * Copies the selection unless an applying rule set refuses; the first refusal shows its
     * message and stops the copy.
     */
    public void copy() {
        if (!canCopy()) {
            return;
        }

        Selection selection = selection();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

        for (ModelingRules rules : model.getModelingRules()) {
            if (rules.applyTo(model.getModelType())) {
                ModelingRules.Result r = rules.acceptMakingCopiesOf(model.getModelData(), vertices, edges);
                if (!r.isOk()) {
                    view.showErrorMessage(langBundle.getString("defaultmodelingcontroller.copy.error.title"), r.getFailMessage());
                    return;
                }
            }
        }

        //Put view vertices in defined layer order - stability in representation
        List<MTCompleteVertex> sortedVertices = new ArrayList<>();
        // Vertices are grouped in the model's layer-type order and keep selection order within a
        // layer; a vertex whose layer type is not among the model's layer types is not included.
        model.getLayerTypes().stream().forEach((t) -> {
            vertices.stream().filter((v) -> (t.equals(v.getLayer().getLayerType()))).forEach((v) -> {
                sortedVertices.add(v);
            });
        });

        clipboardHandler.setClipboardContents(1,
                ClipboardImageFormat.BITMAP,
                sortedVertices, edges);
    }

    /**
     * Lets the user pick the image format, where null means the dialog was dismissed; unlike copy,
     * no modeling rules are consulted and vertices keep selection order.
     */
    public void copySpecial() {
        Selection selection = selection();
        if (selection.isEmpty()) {
            return;
        }

        ClipboardImageFormat result = CopySpecialDialog.showDialog();
        if (result != null) {
            List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());
            List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());

            clipboardHandler.setClipboardContents(1,
                    result, vertices, edges);
        }
    }

    /**
     * Same all-or-nothing toggle as freeze, over non-frozen selected vertices: all are locked
     * unless all already are.
     */
    public void lockProportions() {
        boolean allLocked = true;
        Selection selection = selectionNonFrozen();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isLockedProportions()) {
                allLocked = false;
                break;
            }
        }

        UndoableEdit edit = model.setLockProportions(selection.getVertices(), !allLocked);
        addEdit(edit
        );
    }

    /**
     * All-or-nothing toggle of centred labels over non-frozen selected vertices.
     */
    public void centerAlignLabel() {
        boolean allCenter = true;
        Selection selection = selectionNonFrozen();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isCenterLabel()) {
                allCenter = false;
                break;
            }
        }

        UndoableEdit edit = model.setCenterLabels(selection.getVertices(), !allCenter);
        addEdit(edit
        );

    }

    /**
     * Runs only while the grid is on and the model is editable.
     */
    public void alignToGrid() {
        if (!shell.getGrid()
                .isOn() || !isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();

        UndoableEdit edit = model.setAlignToGrid(selection);
        addEdit(edit
        );
    }

    /**
     * Changes the symbol type of all selected vertices through a popup. Connections into and out
     * of them are gathered first so they can be refreshed after the change. Nothing happens when
     * any selected symbol is revision locked.
     */
    public void switchSymbolType() {
        Set<MTCompleteVertex> changeSet = new HashSet<>(selection().getVertices());
        Collection<MTCompleteEdge> affectedEdges = new HashSet<>();

        changeSet.stream().map((vertex) -> {
            affectedEdges.addAll(vertex.getInEdges());
            return vertex;
        }).forEach((vertex) -> {
            affectedEdges.addAll(vertex.getOutEdges());
        });

        if (!changeSet.isEmpty()) {
            for (MTCompleteVertex v : changeSet) {
                if (v.getSymbol()
                        .isRevisionLocked()) {
                    return; //do nothing
                }
            }

            //find current variants
            Set<SymbolVariant> variants = new HashSet<>();
            changeSet.stream().forEach((vertex) -> {
                variants.add(vertex.getVariant());
            });

            // Confirming or hiding the editor applies the choice; cancelling discards it.
            SymbolVariantEditor editor = new SymbolVariantEditor(view, getModel().getSymbolTypes(), variants, drawableIconFactory) {
                @Override
                protected void onConfirm() {
                    save();
                }

                protected void onCancel() {
                }

                protected void onHide() {
                    save();
                }

                private void save() {
                    SymbolVariant variant = getSelectedVariant();
                    if (variant == null) {
                        return;
                    }

                    // A local check runs on the event thread before the slower change goes to a
                    // background worker; the shell stays busy until done() runs.
                    ModelingRules.Result r = model.isTypeChangeOkLocally(changeSet, variant);
                    if (!r.isOk()) {
                        view.showErrorMessage(DefaultModelingController.langBundle.getString("ValidationException.model.title"), r.getFailMessage());
                    } else {
                        shell.setBusy(true);
                        SwingWorker<ModelingModel.SymbolTypeChangeResult, Void> w = new SwingWorker<ModelingModel.SymbolTypeChangeResult, Void>() {
                            @Override
                            protected ModelingModel.SymbolTypeChangeResult doInBackground() throws Exception {
                                ModelingModel.SymbolTypeChangeResult result = model.setSymbolType(changeSet, variant);
                                // A null result counts as success here, so connections and layers
                                // are refreshed for it too.
                                if (result == null || result.result().isOk()) {
                                    model.refreshEdges(affectedEdges);
                                    model.updateVertexLayer(changeSet, variant.getType());
                                }

                                return result;
                            }

                            @Override
                            protected void done() {
                                try {
                                    shell.setBusy(false);
                                    ModelingModel.SymbolTypeChangeResult result = get();
                                    if (result != null) {
                                        if (!result.result().isOk()) {
                                            // Timeouts get their own message; other failures show
                                            // the model's reason.
                                            if (result.isTimeout()) {
                                                view.showErrorMessage(DefaultModelingController.langBundle.getString("defaultmodelingcontroller.typechange.timeout.title"), DefaultModelingController.langBundle.getString("defaultmodelingcontroller.typechange.timeout.message"));
                                            } else {
                                                view.showErrorMessage(DefaultModelingController.langBundle.getString("defaultmodelingcontroller.typechange.error.title"), result.result().getFailMessage());
                                            }
                                        }
                                    }
                                } catch (InterruptedException | ExecutionException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        };

                        w.execute();
                    }

                }
            };

            // The popup sits on the lead vertex, or on any vertex of the set when there is no
            // lead.
            MTCompleteVertex v = selection().getLeadSelection();
            if(v == null) {
                v = changeSet.iterator().next();
            }
            Point center = new Point((int) v.getBounds().getCenterX(), (int) v.getBounds() .getCenterY());

            view.showPopup(editor, center
            );
        }
    }

    /**
     * All-or-nothing toggle of holder status over the whole selection, frozen vertices included.
     */
    public void holder() {
        boolean allHolder = true;
        Selection selection = selection();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isHolder()) {
                allHolder = false;
                break;
            }
        }

        UndoableEdit edit = model.setHolder(selection.getVertices(), !allHolder);
        addEdit(edit
        );
    }

    /**
     * All-or-nothing toggle of label visibility over the whole selection, frozen vertices
     * included.
     */
    public void showLabels() {
        boolean allShowLabel = true;
        Selection selection = selection();
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isShowLabel()) {
                allShowLabel = false;
                break;
            }
        }

        UndoableEdit edit = model.setShowLabels(selection.getVertices(), !allShowLabel);
        addEdit(edit
        );
    }

    /**
     * Does nothing without a lead; otherwise the model receives all non-frozen selected vertices.
     */
    public void makeOwner() {
        Selection selection = selectionNonFrozen();

        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null) {
            return;
        }

        UndoableEdit edit = model.setSymbolOwner(selection.getVertices());
        addEdit(edit
        );
    }

    /**
     * Copies in layer order like copy, then removes the non-frozen selection as one undo step,
     * clearing the selection before removal. The copy rules are not consulted; canCut relies on
     * the model's removal check instead.
     */
    public void cut() {
        if (!canCut()) {
            return;
        }

        Selection selection = selectionNonFrozen();

        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

        //Put vertices in defined layer order
        List<MTCompleteVertex> sortedVertices = new ArrayList<>();
        model.getLayerTypes().stream().forEach((t) -> {
            vertices.stream().filter((v) -> (t.equals(v.getLayer().getLayerType()))).forEach((v) -> {
                sortedVertices.add(v);
            });
        });

        clipboardHandler.setClipboardContents(2,
                ClipboardImageFormat.BITMAP,
                sortedVertices, edges);

        selectionModel.clearSelection();
        UndoableEdit edit = model.remove(sortedVertices, edges);
        addEdit(edit
        );
    }

    /**
     * The stop vertex is the first selected vertex that differs from the lead, in iteration order;
     * with no such vertex the answer is false, otherwise the model decides whether a pattern
     * exists between the two.
     */
    public boolean canFill() {

        MTCompleteVertex start = selection().getLeadSelection();
        MTCompleteVertex stop = null;
        for (MTCompleteVertex v : selection().getVertices()) {
            if (!v.equals(start)) {
                stop = v;
                break;
            }
        }

        if (stop == null) {
            return false;
        }

        return model.hasPattern(start, stop);
    }

    /**
     * Adds the pattern between the same start and stop vertices canFill uses, with the current
     * router, as one undo step.
     */
    public void fill() {
        MTCompleteVertex start = selection().getLeadSelection();
        MTCompleteVertex stop = null;
        for (MTCompleteVertex v : selection().getVertices()) {
            if (!v.equals(start)) {
                stop = v;
                break;
            }
        }

        if (stop != null) {
            List<UndoableEdit> edits = model.addPattern(start, stop, currentEdgeRouter);
            addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
        }
    }

    public void toggleEdgeLabelRotation() {
        Collection<MTCompleteEdge> edges = selection().getEdges();
        UndoableEdit edit = model.toggleEdgeLabelRotation(edges);
        addEdit(edit
        );
    }

    /**
     * Shared by mouse drags and the auto-scroll timer, with a view-component point. By operator
     * precedence the test reads (no move and no resize) or valid routers: rectangle drags always
     * proceed, while a move or resize whose selection touches a connection without a valid router
     * is cancelled.
     */
    private void dragged(Point viewPoint
    ) {
        if (!moveStarted && !resizeStarted || selectionHasValidRouters()) {
            Point modelPoint = view.getModelPoint(viewPoint);
            if (useSelectionRectangle
            ) {
                // The rectangle is normalised from the press and current points, so dragging up or
                // left works: press (200,150) and current (120,190) give x 120, y 150, width 80,
                // height 40.
                int x1 = mousePressedAt.x;
                int y1 = mousePressedAt.y;
                int x2 = modelPoint.x;
                int y2 = modelPoint.y;

                int x = Math.min(x1, x2);
                int y = Math.min(y1, y2);
                int width = Math.abs(x1 - x2);
                int height = Math.abs(y1 - y2);

                selectionModel.setSelectionRect(new Rectangle(x, y, width, height));
            } else if (moveStarted) { 
                // model.move receives the total offset since the press, not the step since the
                // previous drag event.
                Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
                model.move(offset);
            } else if (resizeStarted
            ) {
                Point offset = new Point(modelPoint.x - mousePressedAt.x, modelPoint.y - mousePressedAt.y);
                // Resize offsets the model rejects are skipped, leaving the last accepted size in
                // place.
                if (model.canResize(selection(), resizeDirection, offset)) {
                    model.resize(offset);
                }
            }

            Point dir = new Point(0, 0);

            Rectangle viewRect = view.getCurrentViewRect();
            
            // Within 75 pixels of a border of the current view rectangle, on either side of it,
            // the drag scrolls 10 units that way; left and top win over right and bottom. With a
            // view 800 wide starting at 0, x = 760 scrolls right and x = 900 does not.
            if (Math.abs(viewPoint.x - viewRect.x) < 75) {
                dir.x = -10;
            } else if (Math.abs(viewPoint.x - (viewRect.x + viewRect.width)) < 75) {
                dir.x = 10;
            }

            if (Math.abs(viewPoint.y - viewRect.y) < 75) {
                dir.y = -10;
            } else if (Math.abs(viewPoint.y - (viewRect.y + viewRect.height)) < 75) {
                dir.y = 10;
            }

            boolean overEdge = Math.abs(dir.x) > 0 || Math.abs(dir.y) > 0;
            
            if (overEdge) {
                mouseMoveDirection = dir;

                // The timer is created once per drag; later drags only update mouseMoveDirection,
                // which every tick reads.
                if (mouseMoveTimer == null) {
                    mouseMoveTimer = new Timer(25, (ActionEvent ae) -> {
                        if (Math.abs(mouseMoveDirection.x) > 0) {
                            view.scrollView(true, mouseMoveDirection.x);
                        }

                        if (Math.abs(mouseMoveDirection.y) > 0) {
                            view.scrollView(false, mouseMoveDirection.y);
                        }

                        // Each tick replays the drag at the pointer's current position, so moves
                        // and rectangles keep following while the view scrolls under a still
                        // pointer; positions with x or y at or below 0 are skipped.
                        getScreenMousePosition().ifPresent((p) -> {
                            SwingUtilities.convertPointFromScreen(p, view.getViewComponent());

                            if(p.getX() > 0 && p.getY() > 0) {
                                dragged(p);
                            }
                        });
                    });
                    mouseMoveTimer.start();
                }
            }

            if (mouseMoveTimer != null && !overEdge) {
                mouseMoveTimer.stop();
                mouseMoveTimer = null;
            }
        } else {
            // With invalid routers a started move or resize is cancelled in the model and its flag
            // cleared.
            if (moveStarted) {
                moveStarted = false;
                model.cancelMove();
            }

            if (resizeStarted) {
                resizeStarted = false;
                model.cancelResize();
            }
        }
    }

    /**
     * Total offset of the current keyboard move since startMove; reset when the debounce timer
     * finishes the move.
     */
    private final Point keyMoveOffset = new Point(0, 0);

    /**
     * Moves the non-frozen selection with arrow keys, batching repeated presses into one move.
     * With a single connection whose segment is selected, an arrow along that segment's axis
     * selects a neighbouring segment instead of moving.
     */
    private void moveSelectionWithKey(Point movement, KeyEvent evt) {
        if (!isEditable() || !selectionHasValidRouters()) {
            return;
        }

        Selection current = selectionNonFrozen();

        if (selectionNonFrozen().isSingleEdgeSelection()) {
            Collection<MTCompleteEdge> edges = current.getEdges();
            Point[] edgeSegment = current.getEdgeSegment();
            if (edgeSegment != null && edgeSegment.length == 2) {
                // A segment counts as vertical only when x is equal and y differs; everything
                // else, including a zero-length segment, counts as horizontal.
                boolean verticalSegment = edgeSegment[0].x == edgeSegment[1].x && edgeSegment[0].y != edgeSegment[1].y;
                boolean horizontalSegment = !verticalSegment;
                boolean forward = true;

                MTCompleteEdge e = edges.iterator().next();

                DefaultSelection sel = (DefaultSelection) selectionNonFrozen();

                List<Point> controlPoints = e.getPath().getControlPoints();
                int size = controlPoints.size();
                for (int i = 0; i < size - 1; i++) {
                    Point p1 = controlPoints.get(i);
                    Point p2 = controlPoints.get(i + 1);

                    if (edgeSegment[0].equals(p1) && edgeSegment[1].equals(p2)
                            || edgeSegment[1].equals(p1) && edgeSegment[0].equals(p2)) {
                        // forward is true when the path runs upward along a vertical segment, or
                        // rightward or not at all along a horizontal one, so Up and Right select
                        // the segment lying that way along the path.
                        if (verticalSegment) {
                            forward = p1.y > p2.y;
                        } else {
                            forward = p1.x <= p2.x;
                        }
                    }

                }

                KeyStroke ks = KeyStroke.getKeyStrokeForEvent(evt);
                KeyboardShortcut sc = KeyboardShortcut.getShortcut(ks);

                switch (sc) {
                    case MOVE_UP:
                    case MOVE_UP_SMALL: {
                        if (verticalSegment) {
                            tabEdges(forward, false);
                            return;
                        }
                        break;
                    }
                    case MOVE_DOWN:
                    case MOVE_DOWN_SMALL: {
                        if (verticalSegment) {
                            tabEdges(!forward, false);
                            return;
                        }
                        break;
                    }
                    case MOVE_LEFT:
                    case MOVE_LEFT_SMALL: {
                        if (horizontalSegment) {
                            tabEdges(!forward, false);
                            return;
                        }
                        break;
                    }
                    case MOVE_RIGHT:
                    case MOVE_RIGHT_SMALL: {
                        if (horizontalSegment) {
                            tabEdges(forward, false);
                            return;
                        }
                        break;
                    }
                }
            }

        }

        // The first press of a burst starts the move; later presses within the timer window add to
        // it.
        if (keyMoveTimer == null) {
            model.startMove(current, !isShiftDown(evt));
        }

        //accumulate the total offset since the move started
        keyMoveOffset.x += movement.x;
        keyMoveOffset.y += movement.y;

        // Example: three Right presses of 10 pass offsets 10, 20 and 30.
        model.move(keyMoveOffset);

        // After the move, the midpoint of the selection's leading side is checked; when it has
        // left the visible area, the view scrolls by the same distance converted to view units.
        Rectangle selectionBounds = selectionModel.getSelectionBounds();
        Point check = null;
        boolean horizontal = false;

        if (movement.x < 0) {
            check = new Point(selectionBounds.x, selectionBounds.y + selectionBounds.height / 2);
            horizontal = true;
        } else if (movement.x > 0) {
            check = new Point(selectionBounds.x + selectionBounds.width, selectionBounds.y + selectionBounds.height / 2);
            horizontal = true;
        } else if (movement.y < 0) {
            check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y);
        } else if (movement.y > 0) {
            check = new Point(selectionBounds.x + selectionBounds.width / 2, selectionBounds.y + selectionBounds.height);
        }

        if (check != null) {
            check = view.getViewPoint(check);
            if (!view.getCurrentViewRect().contains(check)) {
                int units = view.getViewUnits(horizontal ? movement.x : movement.y);
                view.scrollView(horizontal, units);
            }
        }

        // Each key press restarts the 500 ms timer; when it finally fires the move is finished as
        // one undo step and the offset reset.
        if (keyMoveTimer != null && keyMoveTimer.isRunning()) {
            keyMoveTimer.restart();
        } else {
            keyMoveTimer = new Timer(500, (ActionEvent evt1) -> {
                UndoableEdit edit = model.finishMove();
                if (edit != null) {
                    addEdit(edit);
                }

                keyMoveOffset.y = 0;
                keyMoveOffset.x = 0;

                keyMoveTimer.stop();
                keyMoveTimer = null;
            });

            keyMoveTimer.start();
        }
    }

    //Real-time checks - availability of actions

    public boolean canCopy() {
        // True for any non-empty selection, frozen vertices included.
        Selection selection = selection();
        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

        return !edges.isEmpty() || !vertices.isEmpty();
    }

    /**
     * Needs an editable model, a non-empty non-frozen selection and the model's approval.
     */
    public boolean canRemove() {
        if (!isEditable()) {
            return false;
        }

        Selection selection = selectionNonFrozen();

        return !selection.isEmpty() && model.canRemove(selection.getVertices(), selection.getEdges()).isOk();
    }

    /**
     * Unlike canRemove, a selection of connections alone can't be cut; at least one non-frozen
     * vertex is required.
     */
    public boolean canCut() {
        if (!isEditable()) {
            return false;
        }

        Selection selection = selectionNonFrozen();

        List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
        List<MTCompleteVertex> vertices = new ArrayList<MTCompleteVertex>(selection.getVertices());

        return model.canRemove(vertices, edges).isOk() && !vertices.isEmpty();
    }

    public boolean canPaste() {
        return isEditable() && clipboardHandler.canPaste();
    }

    public void paste() {
        paste(false);
    }

    public void pasteAsCopy() {
        paste(true);
    }

    /**
     * Collects the selected connections plus every connection into or out of a selected vertex,
     * frozen ones included; the set merges duplicates before the model adjusts them in one edit.
     * The simple-spacing shortcut passes true.
     */
    public void adjustEdges(boolean tryAvoid
    ) {
        if (!isEditable()) {
            return;
        }

        Set<MTCompleteEdge> edges = new HashSet<MTCompleteEdge>();
        edges.addAll(selection().getEdges());
        selection().getVertices().stream().map((vertex) -> {
            edges.addAll(vertex.getOutEdges());
            return vertex;
        }).forEach((vertex) -> {
            edges.addAll(vertex.getInEdges());
        });

        UndoableEdit edit = model.adjustEdges(edges, tryAvoid);
        addEdit(edit);
    }

    /**
     * Moves a segment selection along a single selected connection, locating the current segment
     * by its first point; forward selects the segment after it and backward the one before,
     * wrapping at either end only when circle is true. Example with points A, B, C, D: forward
     * from (B,C) gives (C,D), then (A,B) with wrapping; backward from (A,B) wraps to (C,D).
     */
    public void tabEdges(boolean forward, boolean circle) {
        if (!isEditable()) {
            return;
        }
        Collection<MTCompleteEdge> edges = selection().getEdges();
        if (selectionNonFrozen().isSingleEdgeSelection()
                && edges.size() == 1) {
            MTCompleteEdge e = edges.iterator().next();

            DefaultSelection sel = (DefaultSelection) selectionNonFrozen();

            Point[] edgeSegment = sel.getEdgeSegment();
            if (edgeSegment != null
                    && edgeSegment.length == 2) {
                List<Point> controlPoints = e.getPath().getControlPoints();
                int size = controlPoints.size();

                // If that point occurs more than once in the path, its first occurrence is used.
                for (int i = 0; i < size; i++) {
                    Point p = controlPoints.get(i);
                    if (edgeSegment[0].equals(p)) {
                        Point[] seg = new Point[2];
                        if (forward) {
                            if (i + 2 < size) {
                                seg[0] = controlPoints.get(i + 1);
                                seg[1] = controlPoints.get(i + 2);
                            } else {
                                if (!circle) {
                                    return;
                                }
                                seg[0] = controlPoints.get(0);
                                seg[1] = controlPoints.get(1);
                            }
                        } else if (i - 1 > -1) {
                            seg[0] = controlPoints.get(i - 1);
                            seg[1] = controlPoints.get(i);
                        } else {
                            if (!circle) {
                                return;
                            }
                            seg[0] = controlPoints.get(size - 2);
                            seg[1] = controlPoints.get(size - 1);
                        }
                        selectionModel.setSegmentSelection(e, seg);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets the image on the non-frozen selected vertices; with a non-null URL the model's default
     * size is also applied where allowed and remembered, and both edits form one undo step. A null
     * URL goes to the model without the resize.
     */
    private void setImage(URL imageURL) {
        Selection selection = selectionNonFrozen();
        UndoableEdit setImageEdit = model.setImage(selection.getVertices(), imageURL);

        UndoableEdit setDefaultSizeEdit = null;
        if (imageURL != null && model .canSetDefaultSize(selection)) {
            setDefaultSizeEdit = model.setDefaultSize(selection);
            saveSizeOfSelectedVerticesForPrototypes();
        }

        if (setDefaultSizeEdit != null) {
            addAsCompoundNow(setImageEdit, setDefaultSizeEdit);
        } else {
            addEdit(setImageEdit);
        }
    }

    /**
     * A lead vertex must be selected, since the chooser is placed at its centre. Only confirming
     * applies the choice, and an empty choice passes null to setImage.
     */
    public void showImageEditor() {
        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        Point center = new Point((int) lead .getBounds().getCenterX(), (int) lead .getBounds().getCenterY());

        UIImageChooser chooser = new UIImageChooser(ExtensionFramework.getStore().getCurrentRepository(), lead.getImageURL(),
                new UIImageChooser.ImageTag[]{UIImageChooser.ImageTag.SYMBOLS, UIImageChooser.ImageTag.STANDARD_SYMBOLS, UIImageChooser.ImageTag.CLASSIC_SYMBOLS}) {
            @Override
            protected void onConfirm() {
                DefaultModelingController.this.setImage(getImageURL().orElse(null));
            }

            protected void onCancel() {
            }

            protected void onHide() {
            }
        };

        view.showPopup(chooser, center
        );
    }

    /**
     * Creates a new model of the given type as a breakdown of the lead vertex or, without a lead,
     * of the first selected connection. Under a demo license at its model limit nothing happens
     * after the message.
     */
    public void createBreakdown(ModelType type
    ) {
        if (isModelRestriction()) {
            return;
        }

        Selection selection = selectionNonFrozen();

        MTCompleteVertex v = null;
        MTCompleteEdge e = null;

        if (selection.getLeadSelection() != null) {
            v = selection.getLeadSelection();
        } else if (selection.getEdges().isEmpty()) {
            return;
        } else {
            e = selection.getEdges().iterator().next();
        }

        final MTCompleteVertex vertex = v;
        final MTCompleteEdge edge = e;

        this.shell.setBusy(true);

        // Creation runs off the event thread; done() opens the new model, offers a prefix popup
        // when the vertex's symbol has a prefix and the new model has none, and always refreshes
        // the view and clears the busy state.
        SwingWorker w = new SwingWorker<MTModelHeader, Void>() {
            @Override
            protected MTModelHeader doInBackground() throws Exception {
                final MTModelHeader newModel;

                if (vertex != null) {
                    newModel = breakdowns.createBreakdown(type, vertex
                    );
                } else {
                    newModel = breakdowns.createBreakdown(type, edge
                    );
                }

                return newModel;
            }

            @Override
            protected void done() {
                try {
                    MTModelHeader newModel = get();
                    shell.open(newModel);

                    if (vertex != null && vertex.getSymbol() .getPrefix() != null && newModel.getPrefix() == null) {
                        PrefixPopup idPopup = new PrefixPopup(shell.getShellFrame(), newModel, vertex.getSymbol() .getPrefix());
                        Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
                        view.showPopup(idPopup, p);
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName() ) .log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    // A failure in the background work is rethrown on the event thread after the
                    // finally block has refreshed the view.
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        };

        w.execute();
    }

    /**
     * Links an existing model as breakdown of the lead's symbol or of the first selected
     * connection; unlike the other overload it has no demo-license check.
     */
    public void createBreakdown(MTModelHeader model
    ) {
        Selection selection = selectionNonFrozen();

        MTCompleteSymbol s = null;
        MTEdgeHeader e = null;

        if (selection.getLeadSelection() != null) {
            s = selection.getLeadSelection() .getSymbol();
        } else if (selection.getEdges().isEmpty()) {
            return;
        } else {
            e = selection.getEdges().iterator().next();
        }

        final MTCompleteSymbol symbol = s;
        final MTEdgeHeader edge = e;

        this.shell.setBusy(true);

        SwingWorker w = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                if (symbol != null) {
                    breakdowns.createBreakdown(model, symbol
                    );
                } else {
                    breakdowns.createBreakdown(model, edge
                    );
                }

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DefaultModelingController.class.getName() ) .log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException("Failing to create breakdown", ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        };

        w.execute();
    }

    /**
     * Unlinks in the background; any failure, interruption included, is rethrown on the event
     * thread after the view is refreshed and busy state cleared.
     */
    public void removeBreakdown(MTCompleteSymbol symbol, MTModelHeader model
    ) {
        this.shell.setBusy(true);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, symbol
                );

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    /**
     * Same as the symbol overload, for a connection.
     */
    public void removeBreakdown(MTCompleteEdge edge, MTModelHeader model
    ) {
        this.shell.setBusy(true);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                breakdowns.removeBreakdown(model, edge
                );

                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    view.refresh();
                    shell.setBusy(false);
                }
            }
        }.execute();
    }

    /**
     * Opens the property editor for the lead's symbol, or for the model when there is no lead;
     * nothing opens when the current user may not read it.
     */
    public void properties() {
        MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            MTCompleteSymbol symbol = lead.getSymbol();

            if (!symbol.canUserRead(currentUser)) {
                return;
            }

            shell.edit(symbol, 0, 0, "");
        } else {
            if (!model.getModelData().canUserRead(currentUser)) {
                return;
            }

            shell.edit(model.getModelData(), 0, 0, "");
        }
    }

    /**
     * Needs an editable model, valid routers and at least two non-frozen selected vertices.
     */
    public void showAlignEditor(boolean atMousePosition
    ) {
        if (isEditable() && selectionHasValidRouters()) {
            final Selection selection = selectionNonFrozen();

            if (selection.getVertices().size() < 2) {
                return;
            }

            AlignEditor editor = new AlignEditor(this, selection
            ) {
                @Override
                protected void onConfirm() {
                    save();
                }

                protected void onCancel() {
                }

                protected void onHide() {
                    save();
                }

                // Applies only the alignments the model accepts, then copies the chosen lead
                // properties to the selection. All edits form one undo step except the
                // isAlignBorder edit, which addEdit records as its own step before the compound.
                private void save() {
                    List<UndoableEdit> edits = new ArrayList<>();

                    getAlignTypes().stream().filter((type) -> (model.canAlignVertices(selection, type))).forEach((type) -> {
                        edits.add(model.alignVertices(selection
                        , type));
                    });

                    MTCompleteVertex lead = selection.getLeadSelection();

                    if (isAlignLabelFont() && lead != null) {
                        edits.add(model.setVertexLabelColor(selection.getVertices(), lead
                                .getLabelColor()));
                        edits.add(model.setVertexLabelFont(selection.getVertices(), lead
                                .getLabelFont()));
                    }

                    if (isAlignLabelBounds() && lead != null) {
                        edits.add(model.setLabelBounds(selection.getVertices(), lead));
                    }

                    if (isAlignAppearance() && lead != null) {
                        edits.add(model.setColorTransformer(selection.getVertices(), lead
                                .getColorTransformer()));

                        edits.add(model.setVertexBorder(selection.getVertices(), lead
                                .getBorderStroke(), lead.getBorderColor()));
                    }

                    if (isAlignBorder() && lead != null) {
                        addEdit(model.setVertexBorder(selection.getVertices(), lead
                                .getBorderStroke(), lead.getBorderColor()));
                    }

                    if (!edits.isEmpty()) {
                        addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                    }
                }
            };

            Point p = null;
            // Without a mouse position, or when not requested, the popup sits at the lead's
            // centre.
            if (atMousePosition) {
                p = view.getViewComponent().getMousePosition();
            }

            if (p == null) {
                MTCompleteVertex lead = selection().getLeadSelection();
                p = new Point((int) lead.getBounds().getCenterX(), (int) lead.getBounds() .getCenterY());
            }

            view.showPopup(editor, p
            );
        }
    }

    /**
     * These wrappers each apply one alignment type to the non-frozen selection through align.
     */
    public void horizontal() {
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL);
    }

    public void vertical() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL);
    }

    public void leftEdge() {
        align(ModelingModel.AlignType.ALIGN_LEFT_EDGE);
    }

    public void rightEdge() {
        align(ModelingModel.AlignType.ALIGN_RIGHT_EDGE);
    }

    public void topEdge() {
        align(ModelingModel.AlignType.ALIGN_TOP);
    }

    public void bottomEdge() {
        align(ModelingModel.AlignType.ALIGN_BOTTOM);
    }

    public void verticalHorizontal() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_HORIZONTAL);
    }

    public void size() {
        align(ModelingModel.AlignType.ALIGN_SIZE);
    }

    public void height() {
        align(ModelingModel.AlignType.ALIGN_HEIGHT);
    }

    public void width() {
        align(ModelingModel.AlignType.ALIGN_WIDTH);
    }

    public void verticalSpacing() {
        align(ModelingModel.AlignType.ALIGN_VERTICAL_SPACING);
    }

    public void horizontalSpacing() {
        align(ModelingModel.AlignType.ALIGN_HORIZONTAL_SPACING
        );
    }

    /**
     * Copies the lead's label colour and font to every non-frozen selected vertex as one undo
     * step.
     */
    public void labelFontColor() {
        if (!isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();

        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null) {
            return;
        }

        Color c = lead.getLabelColor();
        Font f = lead.getLabelFont();

        UndoableEdit colorEdit = model.setVertexLabelColor(selection.getVertices(), c);
        UndoableEdit fontEdit = model.setVertexLabelFont(selection.getVertices(), f);

        addAsCompoundNow(colorEdit, fontEdit);
    }

    /**
     * Copies the lead's label bounds; a null lead is passed to the model as it is.
     */
    public void labelBounds() {
        if (!isEditable()) {
            return;
        }

        Selection selection = selectionNonFrozen();
        MTCompleteVertex lead = selection.getLeadSelection();

        UndoableEdit edit = model.setLabelBounds(selection.getVertices(), lead);
        addEdit(edit
        );
    }

    /**
     * Opens the appearance dialog for the lead and reads its result once setVisible(true) returns.
     * The colour transformer goes to every selected vertex, frozen ones included, while the border
     * goes only to the lead; both form one undo step.
     */
    public void editVertexAppearance() {
        MTCompleteVertex v = selection().getLeadSelection();
        if (v != null) {
            VertexAppearanceEditor editor = new VertexAppearanceEditor(null, true, v, model .getDefaultSize(v.getVariant()));
            editor.setLocationRelativeTo(null);
            editor.setVisible(true);

            if (editor.getResult() == VertexAppearanceEditor.OK_OPTION) {
                MTColorTransformer transf = editor.getTransformer();
                UndoableEdit edit = model.setColorTransformer(selection().getVertices(), transf);
                UndoableEdit edit2 = model.setVertexBorder(Arrays.asList(v), editor.getBorderStroke(), editor.getBorderColor());

                addAsCompoundNow(edit, edit2);
            }
        }
    }

    /**
     * Edits only the first selected connection in the selection's iteration order.
     */
    public void editEdgeAppearance() {
        if (!selection().getEdges().isEmpty()) {
            MTCompleteEdge e = selection().getEdges().iterator().next();

            EdgeAppearanceEditor editor = new EdgeAppearanceEditor(null, true, e);
            editor.setLocationRelativeTo(null);
            editor.setVisible(true);

            if (editor.getResult() == EdgeAppearanceEditor.OK_OPTION) {
                addEdit(model.setEdgeStroke(Arrays.asList(e), editor.getStroke(), editor.getStrokeColor()));
            }
        }
    }

    /**
     * Copies the lead's colour transformer and border to the non-frozen selection as one undo
     * step.
     */
    public void copyAppearanceSettings() {
        if (!isEditable()) {
            return;
        }

        MTCompleteVertex lead = selectionNonFrozen().getLeadSelection();
        if (lead != null) {
            Collection<MTCompleteVertex> vertices = selectionNonFrozen()
                    .getVertices();
            UndoableEdit edit = model.setColorTransformer(vertices, lead
                    .getColorTransformer());
            UndoableEdit edit2 = model.setVertexBorder(vertices, lead.getBorderStroke(), lead.getBorderColor());

            addAsCompoundNow(edit, edit2);
        }
    }

    public void clearSelectedEdge() {
        if (!isEditable()) {
            return;
        }

        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges()
                    .iterator()
                    .next();
            UndoableEdit edit = model.clearControlPoints(edge);
            addEdit(edit
            );
        }
    }

    public void setEdgeRouterOnSelectedEdge(EdgeRouter router
    ) {
        if (!isEditable()) {
            return;
        }

        if (selection().isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection().getEdges()
                    .iterator()
                    .next();
            UndoableEdit edit = model.setEdgeRouter(edge, router
            );
            addEdit(edit
            );
        }
    }

    /**
     * Inserts a control point at p into the selected segment of a single selected connection, then
     * clears the selection.
     */
    public void newControlPoint(Point p
    ) {
        if (!isEditable()) {
            return;
        }

        if (selection().isSingleEdgeSelection() && selection().isEdgeSegmentSelection()) {
            MTCompleteEdge edge = selection().getEdges().iterator().next();
            Point[] segment = selection().getEdgeSegment();

            if (segment != null) {
                UndoableEdit edit = model.addControlPoint(edge, segment, p);
                addEdit(edit);
                selectionModel.clearSelection();
            }
        }
    }

    /**
     * Opens the label editor for a single selected connection or vertex, at the label's centre
     * when no location is given; multi-item selections are ignored.
     */
    public void editLabel(Point location
    ) {
        if (!isEditable()) {
            return;
        }

        Selection selection = selectionModel.getCurrentSelection();
        if (selection.isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection.getEdges().iterator().next();

            if (location == null) {
                Rectangle labelBounds = edge.getLabelBounds();
                location = new Point((int) labelBounds.getCenterX(), (int) labelBounds.getCenterY());
            }

            editEdges(Arrays.asList(edge), location, true);
        } else if (selection.isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection.getVertices().iterator().next();
            if (location == null) {
                Rectangle labelBounds = vertex.getLabelBounds();
                location = new Point((int) labelBounds.getCenterX(), (int) labelBounds.getCenterY()
                );
            }

            labelEdit(vertex, location);
        }
    }

    /**
     * Removes the non-frozen selection in one edit and then clears the selection.
     */
    public void remove() {
        if (!canRemove()) {
            return;
        }

        Selection selection = selectionNonFrozen();

        UndoableEdit edit = model.remove(selection.getVertices(), selection.getEdges());
        addEdit(edit);

        selectionModel.clearSelection();
    }

    /**
     * These four depth commands act only on the lead vertex of the non-frozen selection.
     */
    public void moveForward() {
        MTCompleteVertex v = selectionNonFrozen().getLeadSelection();
        if (v != null) {
            UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_OUTWARD
            );
            addEdit(edit
            );
        }
    }

    public void moveToFront() {
        MTCompleteVertex v = selectionNonFrozen().getLeadSelection();
        if (v != null) {
            UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.OUTERMOST
            );
            addEdit(edit
            );
        }
    }

    public void moveBackward() {
        MTCompleteVertex v = selectionNonFrozen().getLeadSelection();
        if (v != null) {
            UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.NEXT_INWARD
            );
            addEdit(edit
            );
        }
    }

    public void moveToBack() {
        MTCompleteVertex v = selectionNonFrozen().getLeadSelection();
        if (v != null) {
            UndoableEdit edit = model.moveOnDepth(v, ModelingModel.DepthPosition.INNERMOST
            );
            addEdit(edit
            );
        }
    }

    public void moveToLayer(MTLayerType layerType) {
        Selection selection = selectionNonFrozen();

        UndoableEdit edit = model.moveToLayer(selection.getVertices(), layerType
        );
        addEdit(edit
        );
    }

    public void setEdgeHideArrows(List<MTCompleteEdge> edges, boolean hide) {
        if (!isEditable()) {
            return;
        }

        UndoableEdit edit = model.setHideArrow(edges, hide);
        addEdit(edit
        );
    }

    public void reverseEdgeDirection() {
        if (!isEditable()) {
            return;
        }

        UndoableEdit edit = model.reverseDirection(selectionNonFrozen());
        addEdit(edit
        );
    }

    /**
     * Opens the connection editor, whose save runs on confirm and on hide. A type change applies
     * to all given connections, while title, font and colour changes apply only when exactly one
     * connection is edited.
     */
    public void editEdges(final Collection<MTCompleteEdge> edges,
            Point location, boolean focusTitle
    ) {
        if (isEditable() && selectionHasValidRouters() && !edges.isEmpty()) {
            final EdgeEditor editor = new EdgeEditor(
                    model.getEdgeTypes(),
                    model.getModelingRules(),
                    edges, focusTitle, drawableIconFactory
            ) {
                @Override
                protected void onConfirm() {
                    save();
                }

                protected void onCancel() {
                }

                protected void onHide() {
                    save();
                }

                private void save() {
                    List<UndoableEdit> edits = new ArrayList<>();

                    MTCompleteEdge singleEdge = edges.iterator().next();
                    List<MTCompleteEdge> edgeList = Arrays.asList(singleEdge);

                    EdgeType type = getSelectedType();
                    // With one connection an unchanged type is skipped; with several the chosen
                    // type is always applied.
                    if (type != null
                            && (edges.size() > 1 || type != singleEdge.getType())) {
                        edits.add(model.setEdgeType(edges, type));
                    }

                    if (edges.size() == 1) {
                        String labelText = getLabelText();
                        if (labelText != null) {
                            final boolean emptyTitle = singleEdge.getTitle().isEmpty();
                            final boolean newText = !labelText.equals(singleEdge.getTitle());

                            // A changed title in the default language marks every other language
                            // untranslated and copies the new title to languages whose title was
                            // empty while the old title was empty too. Example: old title empty,
                            // German empty, French "Foo", new "Start": German becomes "Start",
                            // French keeps "Foo", both are marked untranslated. In another
                            // language the connection is marked translated there if it wasn't.
                            if (newText) {
                                edits.add(model.setEdgeTitle(singleEdge, labelText));

                                //Reset translations and set original lang text to all empty langs
                                if (model.getLanguage().isDefaultLanguage()) {
                                    for (MTLanguage language : model.getLanguages()) {
                                        if (!language.equals(model.getLanguage())) {
                                            if (emptyTitle && singleEdge.getTitle(language).isEmpty()) {
                                                edits.add(model.setEdgeTitle(singleEdge, language, labelText));
                                            }

                                            edits.add(model.setEdgesTranslated(edgeList, language, false));
                                        }
                                    }
                                } else if (!singleEdge.isTranslated()) {
                                    edits.add(model.setEdgesTranslated(edgeList, model.getLanguage(), true));
                                }
                            }
                        }

                        if (getSelectedFont() != null) {
                            edits.add(model.setEdgeLabelFont(edges, getSelectedFont()));
                        }

                        if (getSelectedColor() != null) {
                            edits.add(model.setEdgeLabelColor(edges, getSelectedColor()));
                        }
                    }

                    if (!edits.isEmpty()) {
                        addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                        view.repaint();
                    }
                }
            };

            // Placed at the given location, or at the first control point of the first connection.
            view.showPopup(editor, location == null
                    ? edges.iterator() .next().getPath().getFirstControlPoint() : location
            );
        }
    }

    /**
     * Creates a new symbol next to source and connects it once the user names it in a bubble. With
     * the grid on, the bounds' centre is snapped first; the ghost outline shows at those bounds
     * while the bubble is open.
     */
    public void addOutput(final MTCompleteVertex source, Rectangle b, final SymbolVariant variant, final boolean preferLabelOnTop,
            final EdgeType edgeType, final boolean reverseEdge, double fromAngle, double toAngle
    ) {

        if (isSymbolRestriction()) {
            return;
        }

        boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();

        if (Grid.instance().isOn()) {
            b = Grid.instance().lockCenterToGrid(b);
        }
        Rectangle bounds = b;

        view.setSymbolPrototype(variant, bounds);

        new ShowBubbleAndCreateSymbolWorker(getModel().getModelData(), variant, b, checkForDuplicates, view) {
            @Override
            protected void done() {
                try {
                    MTSymbol symbol = get();
                    if (symbol == null) {
                        return;
                    }

                    // The model's add check runs before anything changes; all edits from addOutput
                    // form one undo step, and when the first edit adds a symbol the new vertex
                    // becomes the selection.
                    ModelingRules.Result r = model.canAddSymbol(symbol);
                    if (!r.isOk()) {
                        view.showErrorMessage(langBundle
                                .getString("defaultmodelingcontroller.add.error.title"), r.getFailMessage());
                    } else {
                        UndoableEdit[] edits = model.addOutput(source, symbol, getFont(), getFontColor(), bounds,
                                preferLabelOnTop, currentEdgeRouter, edgeType, reverseEdge, fromAngle, toAngle);

                        addAsCompoundNow(edits);

                        if (edits[0] instanceof AddSymbolEdit) {
                            MTCompleteVertex vertex = ((AddSymbolEdit) edits[0]).getVertex();

                            selectionModel.clearSelection();
                            selectionModel.addToSelection(vertex);
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // Whatever the outcome, the outline is unlocked and hidden.
                    lockPrototypeBounds = false;
                    view.setSymbolPrototype(null, null);
                }
            }

            @Override
            public void cancel() {
                DefaultModelingController.this.cancel();
            }
        }.
                show();
    }
    // </editor-fold>

    public Dimension getSizeForVariant(SymbolVariant variant) {
        // Example: a variant with a default of 120x60 that was resized to 150x80 returns 150x80,
        // but only when its default size is editable.
        Dimension size = model.getDefaultSize(variant);
        if (variant.isDefaultSizeEditable()
                && prototypeSizes.containsKey(variant)) {
            size = prototypeSizes.get(variant);
        }

        return size;
    }

    // <editor-fold defaultstate="collapsed" desc="Protected and private functions">
    void setCurrentEdgeRouter(EdgeRouter router
    ) {
        currentEdgeRouter = router;
    }

    /**
     * Builds the decorators in priority order: the action decorator first, then the quick-draw
     * decorator when RepositoryConfigurationDudemeister enables it, each of the two holding the
     * other. Every decorator gets the icon factory, look-and-feels and rules the model has now,
     * and the list is handed to the view.
     */
    private void createDecorators() {
        final ActionDecorator actionDecorator = new ActionDecorator(this, view);

        if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
            quickDrawDecorator = new QuickDrawDecorator(this, view);
            quickDrawDecorator.setActionDecorator(actionDecorator);
            actionDecorator.setQuickDrawDecorator(quickDrawDecorator);
        }

        decorators.clear();

        decorators.add(actionDecorator);
        if (RepositoryConfigurationDudemeister.instance().isQuickdraw()) {
            decorators.add(quickDrawDecorator);
        }

        decorators.add(new TranslationDecorator(this));
        decorators.add(new BreakdownDecorator(this));
        decorators.add(new InfoDecorator(this));

        decorators.stream().map((decorator) -> {
            decorator.setIconFactory(drawableIconFactory);
            return decorator;
        }).map((decorator) -> {
            decorator.setLookAndFeels(model.getModelingLookAndFeels());
            return decorator;
        }).forEach((decorator) -> {
            decorator.setModelingRules(model.getModelingRules());
        });

        view.setViewDecorators(decorators);
    }

    /**
     * True when a demo license has reached its symbol limit; the message is shown and placement
     * cancelled. With a limit of 50, 50 stored symbols block and 49 do not.
     */
    private boolean isSymbolRestriction() {
        if (activation.isDemoLicense() && repository.findSymbolCount() >= activation.getSymbolLimits()) {
            JOptionPane.showMessageDialog(shell.getShellFrame(), String.format(
                    langBundle.getString("Demo_license_symbol.message"), activation.getSymbolLimits()),
                    langBundle.getString("Demo_license_restriction.title"), JOptionPane.ERROR_MESSAGE
            );

            cancel();

            return true;
        }

        return false;
    }

    /**
     * Same check for models, without cancelling any placement.
     */
    private boolean isModelRestriction() {
        if (activation.isDemoLicense() && repository.findModelCount() >= activation.getModelLimits()) {
            JOptionPane.showMessageDialog(shell.getShellFrame(), String.format(
                    langBundle.getString("Demo_license_model.message"), activation.getModelLimits()),
                    langBundle.getString("Demo_license_restriction.title"), JOptionPane.ERROR_MESSAGE
            );

            return true;
        }

        return false;
    }

    /**
     * Centres the outline on p at the variant's size unless the outline is locked; a null p hides
     * it. Example: size 120x60 at (300,200) gives (240,170,120,60).
     */
    private void setSymbolPrototypeInView(Point p
    ) {
        if (!lockPrototypeBounds && vertexPrototype != null) {
            Dimension size = getSizeForVariant(vertexPrototype);
            vertexPrototypeBounds = p == null ? null : new Rectangle(p.x
                    - size.width / 2, p.y - size.height / 2, size.width, size.height
            );

            view.setSymbolPrototype(vertexPrototype, vertexPrototypeBounds);
        }
    }

    /**
     * Checks and applies on the non-frozen selection; a refusal shows a fixed message.
     */
    private void align(ModelingModel.AlignType type
    ) {
        if (!isEditable()) {
            return;
        }

        if (model.canAlignVertices(selectionNonFrozen(), type
        )) {
            UndoableEdit edit = model.alignVertices(selectionNonFrozen(), type
            );

            addEdit(edit
            );
        } else {
            view.showErrorMessage("Cannot align", "Resize not allowed for all symbols");
        }
    }

    /**
     * Returns the offset that centres the clipboard content's bounding box on the pointer, or on
     * the visible area's centre when the pointer is outside the view. The box spans vertex bounds
     * and connection control points. Connections without control points are removed from the given
     * collection, so the caller's list loses them too.
     */
    private Point getPasteLocation(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        int minX = java.lang.Integer.MAX_VALUE;
        int minY = java.lang.Integer.MAX_VALUE;

        int maxX = 0;
        int maxY = 0;

        for (MTCompleteVertex vertex : vertices) {
            int vx = vertex.getBounds().x;
            int vy = vertex.getBounds().y;
            int vw = vertex.getBounds().width;
            int vh = vertex.getBounds().height;

            if (vx + vw > maxX) {
                maxX = vx + vw;
            }

            if (vx < minX) {
                minX = vx;
            }

            if (vy + vh > maxY) {
                maxY = vy + vh;
            }

            if (vy < minY) {
                minY = vy;
            }
        }

        for (Iterator it = edges.iterator(); it.hasNext();) {
            MTCompleteEdge edge = (MTCompleteEdge) it.next();
            if (!edge.getPath().getControlPoints().isEmpty()) {
                for (Point point : edge.getPath().getControlPoints()) {
                    if (point.x > maxX) {
                        maxX = point.x;
                    }
                    if (point.x < minX) {
                        minX = point.x;
                    }
                    if (point.y > maxY) {
                        maxY = point.y;
                    }
                    if (point.y < minY) {
                        minY = point.y;
                    }
                }
            } else {
                it.remove();
            }
        }

        Point center = new Point((int) view.getVisibleRect().getCenterX(), (int) view.getVisibleRect().getCenterY());

        Point mousePoint = view.getViewComponent().getMousePosition();
        if (mousePoint != null) { //if the keyboard triggers this, but has no mouse, keep center
            center.x = (int) mousePoint.getX();
            center.y = (int) mousePoint.getY();
        }

        center = view.getModelPoint(center);

        // Example: content spanning x 100..300 and y 50..150 with the target at (500,400) gives
        // offsets (300,300), centring the box on the target.
        int offsetX = (center.x - minX) - (maxX - minX) / 2;
        int offsetY = (center.y - minY) - (maxY - minY) / 2;

        // The offset then grows so no vertex lands left of or above 0: a vertex at x 100 with
        // offset -150 would reach -50, so the offset becomes -100.
        minX = 0;
        minY = 0;
        for (MTCompleteVertex v : vertices) {
            minX = Math.min(minX, v.getBounds().x + offsetX);
            minY = Math.min(minY, v.getBounds().y + offsetY);
        }

        if (minX < 0) {
            offsetX += Math.abs(minX);
        }
        if (minY < 0) {
            offsetY += Math.abs(minY);
        }

        // The grid snaps the final offsets.
        offsetX = shell.getGrid()
                .getX(offsetX);
        offsetY = shell.getGrid()
                .getY(offsetY);

        return new Point(offsetX, offsetY);
    }

    /**
     * Plain paste uses the model's copySubmodel and paste-as-copy its UsingSymbols variant; each
     * passes the matching model check first, and a refusal shows its message instead.
     */
    private void paste(boolean asCopy) {
        if (!canPaste()) {
            return;
        }

        Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> p
                = clipboardHandler.getClipboardContents();

        List<MTCompleteVertex> vertices = p.getFirst();
        List<MTCompleteEdge> edges = p.getSecond();

        Point location = getPasteLocation(vertices, edges);

        if (!asCopy) {
            final ModelingRules.Result r = model.canCopySubmodel(vertices, edges, location);
            if (r.isOk()) {
                UndoableEdit edit = model.copySubmodel(vertices, edges, location);
                addEdit(edit);
            } else {
                view.showErrorMessage(langBundle .getString("defaultmodelingcontroller.paste.error.title"), r.getFailMessage());
            }
        } else {
            final ModelingRules.Result r = model.canCopySubmodelUsingSymbol(vertices, edges, location);
            if (r.isOk()) {
                UndoableEdit edit = model.copySubmodelUsingSymbols(vertices, edges, location);
                addEdit(edit);
            } else {
                view.showErrorMessage(langBundle .getString("defaultmodelingcontroller.paste.error.title"), r.getFailMessage());
            }

        }
    }

    private void selectPasted(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges
    ) {
        getSelectionModel().clearSelection();
        getSelectionModel().addToSelection(vertices, edges);
    }

    private Selection selection() {
        return selectionModel.getCurrentSelection();
    }

    /**
     * Built from the selection model's future selection with frozen vertices removed; connections,
     * label and segment state and the lead are kept unchanged, so the lead can still be a frozen
     * vertex.
     */
    private Selection selectionNonFrozen() {
        Selection complete = selectionModel.getFutureSelection();

        List<MTCompleteVertex> vertices = new ArrayList<>();
        complete.getVertices().stream().filter((vertex) -> (!vertex.isFrozen())).forEach((vertex) -> {
            vertices.add(vertex);
        });

        return new DefaultSelection(selectionModel, complete.getModel(),
                complete.isLabelSelection(), complete.getLeadSelection(), vertices, complete.getEdges(),
                complete.getEdgeControlPoint(), complete.getEdgeSegment()
        );
    }

    /**
     * The kind of context menu is chosen from the current selection.
     */
    private void showActions(Point point
    ) {
        Selection selection = selection();
        AbstractContextMenu menu = AbstractContextMenu.create(selection);

        view.showContextActions(menu.getTitle(), menu.createModelingActions(this, point
        ),
                point);
    }

    /**
     * Selects the label only of a non-frozen vertex whose label is visible, replacing the
     * selection.
     */
    private MTCompleteVertex selectVertexLabel(Point p
    ) {
        MTCompleteVertex vertex = model.getVertex(p, true, selection().getVertices());
        if (vertex != null
                && !vertex.isFrozen() && model.isLabelVisible(vertex
                )) {
            selectionModel.clearSelection();

            selectionModel.addToSelection(vertex);
            selectionModel.setLabelSelection(true);

            return vertex;
        }

        return null;
    }

    /**
     * Selects a connection's label only when its router is valid, but returns the hit connection
     * either way, so mousePressed then skips the vertex-label check.
     */
    private MTCompleteEdge selectEdgeLabel(Point p
    ) {
        MTCompleteEdge edge = model.getEdge(p, true, selection().getEdges());
        if (edge != null
                && edge.getPath().hasValidRouter()) {
            selectionModel.clearSelection();

            selectionModel.addToSelection(edge);
            selectionModel.setLabelSelection(true);
        }

        return edge;
    }

    /**
     * Shift with the first button toggles the hit connection. Without Shift, a first-button press
     * selects the pressed segment and any control point within 5 pixels; another button does so
     * only when the connection is not part of a multi-selection, so a right-click there keeps it.
     */
    private MTCompleteEdge selectEdge(Point p, boolean shiftDown,
            boolean firstButton
    ) {
        selectionModel.setLabelSelection(false);

        MTCompleteEdge edge = model.getEdge(p, true, selection().getEdges());

        Selection currentSelection = selectionModel.getCurrentSelection();
        boolean selectSingleEdge = currentSelection.isEmpty() ? true //No selection, always clickthrough
                : (!currentSelection.isMultipleSelection() || !currentSelection.getEdges().contains(edge));

        if (edge
                != null) { //Valid edge for selection - but already selected?
            boolean isPreviouslySelected = selection().getEdges().contains(edge);
            if (shiftDown && firstButton) {
                if (isPreviouslySelected) {
                    selectionModel.removeFromSelection(edge);
                } else {
                    selectionModel.addToSelection(edge);
                }
            } else if (!shiftDown && (firstButton || selectSingleEdge)) {
                //If right-clicking, only change selection if not part of current selection
                Point[] segment = edge.getPath().getSegment(p);

                // When no usable segment is found the details are logged and null returned, so the
                // caller tries a vertex instead.
                if (segment == null || segment.length < 2
                        || segment[0] == null || segment[1] == null) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "segment={0}, point={1}, path={2}, labelBounds={3}", new Object[]{Arrays.toString(segment), p, edge.getPath().getControlPoints(), edge.getLabelBounds()});

                    return null;
                }

                selectionModel.setSegmentSelection(edge, segment);
                edge.getPath().getControlPoints().stream().filter((cp) -> (cp.distance(p) < 5)).forEach((cp) -> {
                    selectionModel.setControlPointSelection(edge, cp
                    );
                });

                selectionModel.addToSelection(edge);
            }
        }

        return edge;
    }

    /**
     * A press on an unselected vertex replaces the selection, or adds to it with Shift; a Shift
     * first-button press on a selected vertex removes it, except on a resize handle.
     */
    private MTCompleteVertex selectVertex(Point p, boolean shiftDown,
            boolean firstButton
    ) {
        selectionModel.setLabelSelection(false);
        MTCompleteVertex vertex = model.getVertex(p, true, selection().getVertices());
        if (vertex != null) {
            boolean selected = selection().getVertices().contains(vertex);
            if (!selected && !shiftDown) {
                selectionModel.clearSelection();
            }

            if (!selected) {
                selectionModel.addToSelection(vertex);
            } else if (selected && firstButton && shiftDown && !isOnVertexResizeHandle(p)) {
                selectionModel.removeFromSelection(vertex);
            }
        }

        return vertex;
    }

    /**
     * Selects only the visible vertices and connections.
     */
    private void selectAll() {
        selectionModel.clearSelection();
        selectionModel.addToSelection(model.getVisibleVertices(), model.getVisibleEdges());
    }

    /**
     * Stores each selected vertex's size under its variant; with several vertices of one variant,
     * the last in iteration order wins.
     */
    private void saveSizeOfSelectedVerticesForPrototypes() {
        selection().getVertices().stream().forEach((vertex) -> {
            prototypeSizes.put(vertex.getVariant(), vertex.getBounds().getSize());
        });
    }

    /**
     * A pressed vertex counts only if it accepts connections. Points are pushed only on such a
     * vertex or once the prototype has a start vertex, so presses on empty canvas before a start
     * do nothing; when the prototype closes, addEdge creates the connection.
     */
    private void updateEdgePrototype(Point p, boolean autoSelect) {
        MTCompleteVertex clickedOnVertex = model.getVertex(p, false, Collections.EMPTY_LIST);
        if (clickedOnVertex != null
                && !model.canPlaceEdge(clickedOnVertex)) {
            clickedOnVertex
                    = null;
        }

        if (clickedOnVertex != null || edgePrototype.getFromVertex() != null
        ) {
            edgePrototype.setCurrentPoint(p, clickedOnVertex);
            edgePrototype.pushCurrentPoint();

            if (edgePrototype.isClosed()
            ) {
                addEdge(edgePrototype, autoSelect);
            }

            view.repaint();
        }
    }

    /**
     * Creates a connection from the prototype's start to each vertex, with the type last chosen
     * for that pair of symbol types as the preferred recommendation, and remembers the type used.
     * Vertices without a recommended type get no connection; the rest form one undo step.
     */
    private void autoAddEdgesFromOneToMany(EdgePrototype prototype, Collection<MTCompleteVertex> toVertices) {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }

        Collection<UndoableEdit> batch = new ArrayList<>();

        final MTCompleteVertex from = prototype.getFromVertex();

        for (MTCompleteVertex to : toVertices) {
            List<Point> points = prototype.getPoints(to);

            final Map.Entry typeEntry = new AbstractMap.SimpleEntry<>(from.getSymbol()
                    .getType(), to.getSymbol()
                    .getType());

            EdgeType type = EdgeEditor.getRecommendedType(model, from, to, previousEdgeTypes.get(typeEntry), drawableIconFactory);

            if (type != null
            ) {
                batch.add(model.createEdge(type, currentEdgeRouter, from, to, points, "",
                        model.getDefaultFont(), model.getDefaultFontColor()));

                previousEdgeTypes.put(typeEntry, type
                );
            }
        }

        if (!batch.isEmpty()) {
            addAsCompoundNow(batch.toArray(new UndoableEdit[0]));
        }
    }

    /**
     * Chains the vertices by distance from origo to each top-left corner, truncated to whole
     * pixels, and connects each to the next. Example: distances 30, 120 and 75 give 30→75 and
     * 75→120. Pairs with a frozen or holder vertex, no recommended type, or an existing connection
     * in that direction are skipped, yet the chain moves on; fewer than two vertices do nothing.
     */
    private void autoAddEdgesInBetween(final Point origo, Collection<MTCompleteVertex> betweenVertices) {
        if (!isEditable() || currentEdgeRouter == null || betweenVertices.size() < 2) {
            return;
        }

        Collection<UndoableEdit> batch = new ArrayList<>();
        List<MTCompleteVertex> sortedByDistanceFromSelection = new ArrayList<>(betweenVertices);
        Collection<MTCompleteEdge> allEdges = model.getModelData().getEdges();

        Collections.sort(sortedByDistanceFromSelection, new Comparator<MTCompleteVertex>() {
            private int distanceFromOrigo(MTCompleteVertex vertex) {
                Rectangle bounds = vertex.getBounds();
                int dx = bounds.x - origo.x;
                int dy = bounds.y - origo.y;

                return (int) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
            }

            @Override
            public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
                int d1 = distanceFromOrigo(o1);
                int d2 = distanceFromOrigo(o2);

                if (d1 > d2) {
                    return 1;
                } else if (d1 == d2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        MTCompleteVertex from, to;
        Iterator<MTCompleteVertex> it = sortedByDistanceFromSelection.iterator();

        from = it.next();
        while (it.hasNext()) {
            to = it.next();

            if (!from.isFrozen() && !to.isFrozen() && !from.isHolder() && !to.isHolder()) {
                EdgeType recommended = EdgeEditor.getRecommendedType(model, from, to, null, drawableIconFactory);

                if (recommended != null) {
                    boolean hasExistingEdge = false;

                    for (MTCompleteEdge edge : allEdges) {
                        if (edge.getFrom().equals(from) && edge.getTo().equals(to)) {
                            hasExistingEdge = true;
                            break;
                        }
                    }

                    if (!hasExistingEdge) {
                        // Control points come from the router's defaults between the two outlines.
                        Shape fromShape = from.getDrawable().getOutline(from.getBounds());
                        Shape toShape = to.getDrawable().getOutline(to.getBounds());

                        List<Point> points = currentEdgeRouter.getDefaultControlPoints(fromShape, toShape);

                        batch.add(model.createEdge(recommended, currentEdgeRouter, from, to, points, "",
                            model.getDefaultFont(), model.getDefaultFontColor()));
                    }
                }
            }

            from = to;
        }

        if (!batch.isEmpty()) {
            addAsCompoundNow(batch.toArray(new UndoableEdit[0]));
        }
    }

    /**
     * Turns a closed prototype into a connection once a type is chosen; fewer than two points do
     * nothing. If no type fits, the prototype is dropped. With auto-select requested, or exactly
     * one recommended type, the editor tries to pick the type itself and the popup opens at the
     * last point only if that fails.
     */
    private void addEdge(final EdgePrototype prototype, boolean autoSelect) {
        if (!isEditable() || currentEdgeRouter == null) {
            return;
        }

        final MTCompleteVertex from = prototype.getFromVertex();
        final MTCompleteVertex to = prototype.getToVertex();
        final java.util.List<java.awt.Point> points = prototype.getPoints();
        final Map.Entry typeEntry = new AbstractMap.SimpleEntry<>(from.getSymbol().getType(),
                to.getSymbol().getType());

        if (points.size() < 2) {
            return;
        }

        final EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(),
                from, to, previousEdgeTypes.get(typeEntry), drawableIconFactory) {
            @Override
            protected void onConfirm() {
                save();
            }

            protected void onCancel() {
                cancelPrototype();
            }

            protected void onHide() {
                save();
            }

            // Saving with no type selected leaves the prototype in place.
            private void save() {
                EdgeType type = getSelectedType();

                if (type != null
                ) {
                    addEdit(model.createEdge(type, currentEdgeRouter, from, to,
                            points, getLabelText(), getSelectedFont(), getSelectedColor()
                    ));

                    previousEdgeTypes.put(typeEntry, type
                    );

                    // A prototype set to keep placing restarts connection placement after the edge
                    // is added.
                    boolean keepPlacing = edgePrototype != null ? edgePrototype.isKeepPlacing() : false;
                    edgePrototype = null;
                    view.setEdgePrototype(null);

                    if(keepPlacing){
                        placeRelation();
                    }
                }
            }

            private void cancelPrototype() { //no edge type selected in dialog, cancel the edge
                edgePrototype = null;
                view.setEdgePrototype(null);
            }
        };

        if (!editor.isEmpty()) {
            autoSelect = autoSelect || editor.getRecommendedTypes().size() == 1;

            if (!autoSelect || !editor.autoSelect()) {
                view.showPopup(editor, points.get(points.size() - 1));
            }
        } else {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }
    }

    /**
     * Creates the symbol at a copy of the ghost outline once the naming bubble finishes. The
     * outline stays locked and the next click is swallowed until done() or cancel(); done() then
     * moves the outline back under the pointer so placement continues.
     */
    private void addSymbol() {
        if (isSymbolRestriction()) {
            return;
        }

        if (vertexPrototypeBounds == null) {
            lockPrototypeBounds = false;
            ignoreClick = false;
            cancel();

            return;
        }

        lockPrototypeBounds = true;
        ignoreClick = true;
        final Rectangle bounds = new Rectangle(vertexPrototypeBounds);
        boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();

        new ShowBubbleAndCreateSymbolWorker(getModel().getModelData(), vertexPrototype, bounds, checkForDuplicates, view) {
            @Override
            protected void done() {
                try {
                    MTSymbol symbol = get();
                    if (symbol == null) {
                        return;
                    }

                    ModelingRules.Result r = model.canAddSymbol(symbol);
                    if (!r.isOk()) {
                        view.showErrorMessage(langBundle
                                .getString("defaultmodelingcontroller.add.error.title"), r.getFailMessage());
                    } else {
                        try {
                            // A rule refusal or a ValidationException shows an error and adds
                            // nothing.
                            addEdit(model.addSymbol(symbol, bounds, getFont(), getFontColor()));
                        } catch (ValidationException ex) {
                            view.showErrorMessage(langBundle.getString("ValidationException.model.title"), langBundle.getString("ValidationException.model.message"));
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    lockPrototypeBounds = false;
                    if (vertexPrototype != null) {
                        setSymbolPrototypeInView(view.getViewComponent().getMousePosition());
                    }
                }
            }

            @Override
            public void cancel() {
                lockPrototypeBounds = false;
                ignoreClick = false;
                DefaultModelingController.this.cancel();
            }
        }.
                show();
    }

    /**
     * Creates the symbols in the background and adds them on the event thread as one undo step.
     * Titles are numbered from 1 and trimmed, so base "Task" gives "Task 1", "Task 2", and an
     * empty base gives "1", "2". The map is a HashMap, so symbols are added in no set order.
     */
    private void addSymbols(final SymbolVariant variant, final String baseTitle, final List<Rectangle> toAdd) {
        shell.setBusy(true);

        SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void> w
                = new SwingWorker<Map<MTCompleteSymbol, Rectangle>, Void>() {
                    @Override
                    protected Map<MTCompleteSymbol, Rectangle> doInBackground() throws Exception {
                        Map<MTCompleteSymbol, Rectangle> symbols = new HashMap<>();

                        int count = 1;
                        for (Rectangle bounds : toAdd) {
                            String title = (baseTitle + " " + count++).trim();

                            symbols.put(model.createSymbol(variant, title), bounds);
                        }

                        return symbols;
                    }

                    @Override
                    protected void done() {
                        try {
                            shell.setBusy(false);
                            UndoableEdit[] batch = new UndoableEdit[get().size()];

                            int i = 0;

                            for (Map.Entry<MTCompleteSymbol, Rectangle> entry : get().entrySet()) {
                                batch[i++] = model.addSymbol(entry.getKey(), entry.getValue(),
                                        model.getDefaultFont(), model.getDefaultFontColor());
                            }

                            addAsCompoundNow(batch);
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                };

        w.execute();
    }

    /**
     * Registers this controller for the view's key, mouse, motion and wheel events and reacts to
     * model events: a newly loaded model clears undo history and selection and rebuilds the
     * toolbar, and type changes rebuild the toolbar.
     */
    private void registerListeners() {
        view.getViewComponent()
                .addKeyListener(this);
        view.getViewComponent()
                .addMouseListener(this);
        view.getViewComponent()
                .addMouseMotionListener(this);
        view.getViewComponent()
                .addMouseWheelListener(this);

        model.addModelingModelListener(new ModelingModelAdapter() {
            @Override
            public void modelLoaded(ModelingModelEvent evt) {
                discardEdits();

                toolBarActions.dispose();
                view.setToolbarActions(toolBarActions.createActions(model.getSymbolTypes(),
                        model.getEdgeTypes(), routers, externalActions));

                selectionModel.clearSelection();
            }

            @Override
            public void symbolTypesChanged(ModelingModelEvent evt) {
                toolBarActions.dispose();
                view.setToolbarActions(toolBarActions.createActions(model.getSymbolTypes(),
                        model.getEdgeTypes(), routers, externalActions));
            }

            @Override
            public void edgeTypesChanged(ModelingModelEvent evt) {
                toolBarActions.dispose();
                view.setToolbarActions(toolBarActions.createActions(model.getSymbolTypes(),
                        model.getEdgeTypes(), routers, externalActions));
            }

            // Added items become the selection; afterwards, deferred with invokeLater until the
            // current event finishes, selected items that are no longer visible are dropped from
            // the selection.
            @Override
            public void modelChanged(ModelingModelEvent evt) {
                if (evt.getID() == ModelingModelEvent.ADDED) {
                    Selection sel = evt.getSelection();

                    selectionModel.clearSelection();
                    selectionModel.addToSelection(sel.getVertices(), sel.getEdges());
                }

                SwingUtilities.invokeLater(() -> {
                    Selection sel = getSelectionModel().getCurrentSelection();
                    sel.getVertices().stream().filter((v) -> (!getModel().getVisibleVertices().contains(v)))
                            .forEach((v) -> getSelectionModel().removeFromSelection(v));
                    sel.getEdges().stream().filter((e) -> (!getModel().getVisibleEdges().contains(e)))
                            .forEach((e) -> getSelectionModel().removeFromSelection(e));
                });
            }
        });

    }

    /**
     * Matches an os.name starting with "mac os x" or "darwin", ignoring case.
     */
    private boolean isMacOS() {
        String os = System.getProperty("os.name");
        return os.toLowerCase().startsWith("mac os x") || os.toLowerCase().startsWith("darwin");
    }

    /**
     * On macOS the meta (Command) key plays Ctrl's role, except with the third button; elsewhere
     * the Control key is used.
     */
    private boolean isCtrlDown(MouseEvent evt
    ) {
        if (isMacOS()) {
            return evt.isMetaDown()
                    && evt.getButton() != MouseEvent.BUTTON3;
        }

        return evt.isControlDown();
    }

    private static boolean isShiftDown(InputEvent evt
    ) {
        return evt.isShiftDown();
    }

    /**
     * Chooses the editor for a vertex label: a revision-locked symbol goes to a new action
     * decorator, a TEXT symbol opens its property editor on the description, and a writable symbol
     * in an editable model gets the rename bubble after becoming the sole selection. Otherwise
     * nothing opens.
     */
    private void labelEdit(MTCompleteVertex vertex, Point editorLocation
    ) {
        if (vertex.getSymbol().isRevisionLocked()) {
            new ActionDecorator(this, view).editLockedSymbol(vertex);
            return;
        }

        MTCompleteSymbol symbol = vertex.getSymbol();

        if (symbol.getTypeID().equals("TEXT")) {
            MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
            if (!symbol.canUserRead(currentUser)) {
                return;
            }

            shell.edit(vertex.getSymbol(), 0, 0, "description");
        } else if (symbol .canUserWrite(ExtensionFramework.getStore().getCurrentUser()) && isEditable()) {
            selectionModel.clearSelection();
            selectionModel.addToSelection(vertex);

            boolean checkForDuplicates = DuplicateWarningDialog.isLookForDuplicates();
            new SymbolBubbleEditorForRename(vertex, checkForDuplicates, view) {
                @Override
                protected void onChange(String text, Font font, Color fontColor) {
                    List<MTCompleteVertex> vertices = Arrays.asList(vertex);
                    List<UndoableEdit> edits = new ArrayList<>();

                    final boolean emptyTitle = vertex.getSymbol().getRawTitle().isEmpty();
                    final boolean newText = !text.equals(vertex.getSymbol().getRawTitle());

                    // Same translation rules as connection titles in editEdges; title, font and
                    // colour edits form one undo step.
                    if (newText) {
                        edits.add(model.setVertexTitle(vertex, text));

                        if (model.getLanguage().isDefaultLanguage()) {
                            for (MTLanguage language : model.getLanguages()) {
                                if (!language.equals(model.getLanguage())) {
                                    if (emptyTitle && vertex.getSymbol().getRawTitle(language).isEmpty()) {
                                        edits.add(model.setVertexTitle(vertex, language, text));
                                    }

                                    edits.add(model.setVerticesTranslated(vertices, language, false));
                                }
                            }
                        } else if (!vertex.getSymbol().isTranslated()) {
                            edits.add(model.setVerticesTranslated(vertices, model
                                    .getLanguage(), true));
                        }
                    }

                    if (font != null) {
                        edits.add(model.setVertexLabelFont(vertices, font
                        ));
                    }

                    if (fontColor != null) {
                        edits.add(model.setVertexLabelColor(vertices, fontColor));
                    }

                    if (!edits.isEmpty()) {
                        addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                    }
                }

                @Override
                protected void onReplace(long replaceWithId, Font font, Color fontColor) {
                    // Replacing loads the chosen symbol in the background; the model's add check
                    // runs first, then the replacement plus font and colour edits form one undo
                    // step, and busy state is cleared on every path.
                    shell.setBusy(true);

                    new SwingWorker<MTCompleteSymbol, Void>() {
                        @Override
                        protected MTCompleteSymbol doInBackground() throws Exception {
                            return model.loadSymbol(replaceWithId);
                        }

                        @Override
                        protected void done() {
                            try {
                                MTCompleteSymbol symbol = get();
                                if (symbol == null) {
                                    return;
                                }

                                ModelingRules.Result r = model.canAddSymbol(symbol);
                                if (!r.isOk()) {
                                    shell.setBusy(false);
                                    view.showErrorMessage(SymbolBubbleEditorForRename.langBundle
                                            .getString("defaultmodelingcontroller.add.error.title"), r.getFailMessage());
                                } else {
                                    List<MTCompleteVertex> vertices = Arrays
                                            .asList(vertex);

                                    List<UndoableEdit> edits = new ArrayList<>();
                                    edits.add(model
                                            .replaceSymbol(vertex, symbol));

                                    if (font != null) {
                                        edits.add(model.setVertexLabelFont(vertices, font));
                                    }

                                    if (fontColor != null) {
                                        edits.add(model.setVertexLabelColor(vertices, fontColor));
                                    }

                                    addAsCompoundNow(edits.toArray(new UndoableEdit[0]));
                                }
                            } catch (InterruptedException | ExecutionException ex) {
                                throw new RuntimeException(ex);
                            } finally {
                                shell.setBusy(false);
                            }
                        }
                    }.execute();
                }

                @Override
                protected void onCancel() {
                }
            }.
                    showPopup();
        }
    }

    /**
     * Empty when the pointer location can't be read; callers fall back to (0,0) or skip the step.
     */
    private Optional<Point> getScreenMousePosition() {
        PointerInfo info = MouseInfo.getPointerInfo();

        if (info == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(info.getLocation());
    }

    /**
     * Every recorded edit passes here, so undo-state listeners are told after each one.
     */
    private void addEdit(UndoableEdit edit
    ) {
        undoManager.addEdit(edit
        );
        fireUndoableStateChanged();
    }

    /**
     * Used on dispose and when a model loads.
     */
    private void discardEdits() {
        undoManager.discardAllEdits();
        fireUndoableStateChanged();
    }

    private void fireUndoableStateChanged() {
        for (UndoableStateListener l : listeners.getListeners(UndoableStateListener.class
        )) {
            l.undoableStateChanged();
        }
    }
    /**
     * Looks up breakdown models of the single selected vertex or connection in the background,
     * leaving out the open model; for a connection the popup anchors at the midpoint of its first
     * two control points.
     */
    private void followBreakdown() {
        Selection selection = selectionModel.getCurrentSelection();

        if (selection.isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection.getVertices().iterator().next();
            Point location = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds() .getCenterY());

            new BreakdownWorker(() -> {
                return vertex.getSymbol().findBreakdownHeaders().stream() .filter((m) -> (!m.equals(getModel().getModelData())))
                        .collect(Collectors.toList());
            }, view.getViewComponent(), location).execute();
        } else if (selection.isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection.getEdges().iterator().next();
            Point p1 = edge.getPath().getControlPoints().get(0);
            Point p2 = edge.getPath().getControlPoints().get(1);
            Point location = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

            new BreakdownWorker(() -> {
                return edge.findBreakdownHeaders().stream().filter((m) -> (!m.equals(getModel().getModelData())))
                        .collect(Collectors.toList());
            }, view.getViewComponent(), location).execute();
        }
    }

    /**
     * With vertices selected their symbol type is changed; with only connections the connection
     * editor opens for all of them.
     */
    private void switchType() {
        if (!isEditable()) {
            return;
        }

        if (selection().getVertices().isEmpty()) {
            if (!selection().getEdges().isEmpty()) {
                editEdges(selection().getEdges(), null, false);
            }
        } else {
            switchSymbolType();
        }
    }

    /**
     * True when every selected connection and every connection into or out of a selected vertex
     * has a valid router; an empty selection passes.
     */
    private boolean selectionHasValidRouters() {
        Set<MTCompleteEdge> affectedEdges = new HashSet<>();
        selection().getVertices().stream().map((v) -> {
            affectedEdges.addAll(v.getOutEdges());
            return v;
        }).forEach((v) -> {
            affectedEdges.addAll(v.getInEdges());
        });

        affectedEdges.addAll(selection().getEdges());

        return !affectedEdges.stream().anyMatch((edge) -> (!edge.getPath().hasValidRouter()));
    }

    /**
     * Ends any symbol or connection placement; cancelPrototype keeps the matching release from
     * opening the context menu.
     */
    private void cancel() {
        cancelPrototype = true;
        vertexPrototype = null;
        edgePrototype = null;
        
        view.setSymbolPrototype(null, null);
        view.setEdgePrototype(null);
    }

    // </editor-fold>

    private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
        /**
         * Supplies the breakdown headers; called once from doInBackground, off the event thread.
         */
        private final Supplier<List<MTModelHeader>> supplier;
        private final Component invoker;
        private final Point location;

        public BreakdownWorker(Supplier<List<MTModelHeader>> supplier, Component invoker, Point location) {
            this.supplier = supplier;
            this.invoker = invoker;
            this.location = location;
        }

        @Override
        protected List<MTModelHeader> doInBackground() throws Exception {
            return supplier.get();
        }

        /**
         * One model opens directly, several open a chooser popup at location, none does nothing;
         * failures, IllegalStateException included, go to ExceptionHandler.
         */
        @Override
        protected void done() {
            try {
                List<MTModelHeader> models = get();
                if (models.size() == 1) {
                    shell.open(models.get(0));
                } else if (!models.isEmpty()) {
                    BreakdownsPopup popup = new BreakdownsPopup(shell, models);
                    view.showPopup(popup, location);
                }
            } catch (InterruptedException | ExecutionException | IllegalStateException ex) {
                ExceptionHandler.show(ex);
            }
        }
    }

}
