/*
 * Wraps one complete model from the store and backs a modeling editor with it. Hit tests for
 * points and rectangles run over the vertices and edges on visible layers, and every proposed
 * change is checked against the edit state and the applicable modeling rules. Changes are carried
 * out by edit objects, which are saved before the listeners hear of them. Settings pushed in from
 * the shell recompute the accepted symbol and edge types. A store listener reloads the model, or
 * reports its removal, on the event thread. Moves and resizes are stateful: a start call makes the
 * pending edit, steps update it, and finish or cancel clears it; releaseLock, reload and dispose
 * drop any pending one.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.CopySubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.CreateEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.PropertyEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RefreshEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RemoveEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ResizeEdit;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/**
 * The modeling model over a complete model from the store: answers what lies where, checks
 * changes against the modeling rules and makes each change as an undoable edit, telling its
 * listeners what changed.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {

    /** The largest width and height a model can have, in model units. */
    private static final Dimension MAXIMUM_MODEL_SIZE = new Dimension(20000, 20000);

    /** How far from an edge's path a point still hits the edge, in model units. */
    private static final int EDGE_HIT_DISTANCE = 4;

    /** The grid of a move that ignores the grid. */
    private static final Grid NO_GRID = new Grid(Grid.DEFAULT_SIZE, false);

    /**
     * The single passing result that every check returns when nothing objects; it carries no
     * message, so callers go by isOk and not by the message.
     */
    private static final ModelingRules.Result OK = new ModelingRules.Result(true, null);

    /**
     * Fetched once, when the model is made. Every failure message built by fail, and every
     * ValidationException raised here, is read from this bundle, independent of the MTLanguage
     * field that titles are shown in.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Replaced on reload, so no caller should keep its own reference across a reload; the store
     * listener compares each incoming event against this object's UUID.
     */
    private MTCompleteModel modelData;
    private MTLanguage language;
    /**
     * A copy of the given collection, so later changes to the caller's collection only take effect
     * through setModelExtensions.
     */
    private Collection<ModelExtension> extensions;
    /**
     * Holds every rules object, including those for other model types; applicableRules filters
     * them by the model type on each check.
     */
    private List<ModelingRules> modelingRules = new ArrayList<>();
    private List<ModelingLookAndFeel> lookAndFeels = new ArrayList<>();
    private List<ModelListener> modelListeners = new ArrayList<>();
    private List<DrawableFactory> drawableFactories = new ArrayList<>();
    private List<SymbolType> symbolTypes = new ArrayList<>();
    private List<EdgeType> edgeTypes = new ArrayList<>();
    /**
     * The layer types in display order: rebuilt from the model's layers by initLayerTypes, grown
     * by addLayerType and moveToLayer, and re-sorted by setLayerZOrder.
     */
    private final List<MTLayerType> layerTypes = new ArrayList<>();
    /**
     * Null until setVisibleLayerTypes is first called, which means every layer type is visible.
     * Once set, initLayerTypes and removeLayerType prune it and addLayerType adds new types to it.
     */
    private Set<MTLayerType> visibleLayerTypes;
    /**
     * Handed to every edit this class creates; it is null until setDefaultErrorHandler is called.
     */
    private MTRemoteChangeHandler defaultErrorHandler;
    /**
     * The move under way between startMove and finishMove or cancelMove; while it is null, move
     * throws ValidationException.
     */
    private MoveEdit moveEdit;
    /**
     * The resize under way between startResize and finishResize or cancelResize; while it is set,
     * canResize asks it instead of building a trial edit.
     */
    private ResizeEdit resizeEdit;
    /**
     * Set by releaseLock and never cleared in this class. While it is true, getEditState reports
     * the model as not editable and getLockState reports RELEASED, whatever the stored edit state
     * says.
     */
    private boolean released;

    /**
     * Closes the editor, through the page, when the model is removed from the repository, tells
     * the page that its title may have changed when the model was stored, taking the reviewer it
     * was stored with (Tools > Workflow stores a copy of its own), and reloads the model when its
     * revision was locked, created or changed (reverted to an earlier one's content, or opened for
     * change).
     */
    private final MTModelStoreListener removalListener = new MTModelStoreAdapter() {
        @Override
        public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
            // The store reports on every model, so each handler first compares the event's model
            // with this one by UUID.
            if (modelData.getUUID().equals(model.getUUID())) {
                // The reviewer is copied at once on the store's calling thread, while the
                // listeners hear of the title change later, on the event thread.
                modelData.setReviewer(model.getReviewer());
                SwingUtilities.invokeLater(() -> fireModelChanged(ModelingModelEvent.TITLE_CHANGED, null, false));
            }
        }

        @Override
        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
            // The reload is queued rather than run at once, so that it happens on the event thread
            // after the store has finished notifying all its listeners.
            if (modelData.getUUID().equals(model.getUUID())) {
                SwingUtilities.invokeLater(DefaultModelingModel.this::reload);
            }
        }

        @Override
        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
            // A locked revision is handled exactly like a changed one: the same UUID check, then a
            // queued reload.
            revisionChanged(model, workspace, repo);
        }

        @Override
        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
            // A newly created revision also goes through the changed-revision path.
            revisionChanged(model, workspace, repo);
        }

        @Override
        public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace,
                MTRepository repo) {
            // Later, so that closing the page, which lets go of this listener, runs after the
            // store has told all its listeners.
            if (modelData.getUUID().equals(modelUUID)) {
                SwingUtilities.invokeLater(() -> fireModelChanged(ModelingModelEvent.MODEL_REMOVED, null, false));
            }
        }
    };

    /**
     * @param store the store the model comes from
     * @param modelData the model with its diagram
     * @param extensions the model extensions that define the types
     * @param shell the shell the model is edited in, whose grid and margins the editor shares
     */
    public DefaultModelingModel(MTStore store, MTCompleteModel modelData,
            Collection<ModelExtension> extensions, ShellImpl shell) {
        this.store = store;
        this.modelData = modelData;
        // Copied before updateTypes reads it, so the caller may reuse its collection afterwards.
        this.extensions = new ArrayList<>(extensions);
        // The language is taken from the store once here; after that only languageChanged replaces
        // it.
        this.language = store.getCurrentLanguage();
        // Layer types come first, so they are in place when the first listener asks for them.
        initLayerTypes();
        // Does not fire, since no listener can have been added yet; the type lists are filled
        // before the first query.
        updateTypes(false);
        // The listener is registered only when a model store exists, and dispose makes the same
        // check before removing it.
        if (store.getModelStore() != null) {
            store.getModelStore().addMTModelStoreListener(removalListener);
        }
        // Loaded, as far as the listeners are told, once the page showing the model has opened:
        // what starts listening then (the Layers sidebar) learns the model's layers from it.
        SwingUtilities.invokeLater(this::fireModelLoaded);
    }

    // <editor-fold defaultstate="collapsed" desc="Settings from the shell">
    public void setModelExtensions(Collection<ModelExtension> extensions) {
        this.extensions = new ArrayList<>(extensions);
        // Recomputes the accepted types and fires the symbol or edge type event only for the list
        // that actually changed.
        updateTypes(true);
    }

    public List<ModelingRules> getModelingRules() {
        // Returns the live list rather than a copy; changes made through it are not followed by
        // updateTypes.
        return modelingRules;
    }

    public void setModelingRules(List<ModelingRules> rules) {
        this.modelingRules = new ArrayList<>(rules);
        // The rules decide which symbol and edge types are accepted, so the types are recomputed
        // and listeners are told of any difference.
        updateTypes(true);
    }

    public List<ModelingLookAndFeel> getModelingLookAndFeels() {
        return lookAndFeels;
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // Only stored here; the list reaches the AddSymbolEdits that addSymbol and addOutput
        // create, and no event fires.
        this.lookAndFeels = new ArrayList<>(lafs);
    }

    /**
     * @param listeners the extensions' listeners of models of this model's type
     */
    public void setModelListeners(List<ModelListener> listeners) {
        this.modelListeners = new ArrayList<>(listeners);
    }

    /**
     * @param factories the factories whose drawables the vertices are drawn with; a change
     *        repaints the model
     */
    public void setDrawableFactories(List<DrawableFactory> factories) {
        this.drawableFactories = new ArrayList<>(factories);
        fireModelChanged(ModelingModelEvent.CHANGED, null, false);
    }

    /**
     * @return the grid new and moved symbols snap to
     */
    public Grid getGrid() {
        // Asks Grid.instance() on every call, so this model holds no grid of its own.
        return Grid.instance();
    }

    /**
     * @return the font of the label of a new symbol
     */
    public Font getDefaultFont() {
        Font font = RepositoryConfigurationDudemeister.instance().getDefaultFont();
        // With the international font setting, only the family is replaced by the logical Dialog
        // font; the style and size of the configured default font are kept.
        if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
            font = new Font("Dialog", font.getStyle(), font.getSize());
        }
        return font;
    }

    /**
     * @return the colour of the label of a new symbol
     */
    public Color getDefaultFontColor() {
        return Color.BLACK;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Listeners and events">
    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(ModelingModelListener.class, listener);
    }

    @Override
    public void removeModelingModelListener(ModelingModelListener listener) {
        listeners.remove(ModelingModelListener.class, listener);
    }

    /**
     * @return the listeners in the order they were added: the view and the attribute table, which
     *         the modeling page adds before the controller, hear of a new vertex before the
     *         controller selects it (EventListenerList gives the last added first)
     */
    private List<ModelingModelListener> listenersInOrder() {
        // A new list is built on every call, so a listener may add or remove listeners while an
        // event is being sent, and dispose can remove every listener while walking the list.
        List<ModelingModelListener> result = new ArrayList<>(
                Arrays.asList(listeners.getListeners(ModelingModelListener.class)));
        Collections.reverse(result);
        return result;
    }

    /**
     * Tells the listeners that the model changed.
     *
     * @param id what changed, one of the ids of {@link ModelingModelEvent}
     * @param selection the objects the change concerns, or null
     * @param valueAdjusting true while the user is still changing them
     */
    public void fireModelChanged(int id, Selection selection, boolean valueAdjusting) {
        // Each event carries the current language, so listeners read titles in the language in
        // force when the event fired. The listeners are called on the caller's thread; a caller on
        // a worker thread goes through onEventThread.
        ModelingModelEvent evt = new ModelingModelEvent(this, id, language, selection, valueAdjusting);
        for (ModelingModelListener l : listenersInOrder()) {
            l.modelChanged(evt);
        }
    }

    private void fireModelLoaded() {
        // The loaded, language, symbol type and edge type events all carry the CHANGED id; they
        // differ only in which listener method is called.
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.CHANGED, language,
                null, false);
        for (ModelingModelListener l : listenersInOrder()) {
            l.modelLoaded(evt);
        }
    }

    private void fireLanguageChanged() {
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.CHANGED, language,
                null, false);
        for (ModelingModelListener l : listenersInOrder()) {
            l.languageChanged(evt);
        }
    }

    private void fireSymbolTypesChanged() {
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.CHANGED, language,
                null, false);
        for (ModelingModelListener l : listenersInOrder()) {
            l.symbolTypesChanged(evt);
        }
    }

    private void fireEdgeTypesChanged() {
        ModelingModelEvent evt = new ModelingModelEvent(this, ModelingModelEvent.CHANGED, language,
                null, false);
        for (ModelingModelListener l : listenersInOrder()) {
            l.edgeTypesChanged(evt);
        }
    }

    /**
     * Runs on the event thread: at once when called there, later when called from a worker.
     */
    private void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    private Selection selectionOf(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        // The lead is the first vertex in the collection's iteration order, or null when there are
        // no vertices; for a one-vertex list that vertex is the lead.
        MTCompleteVertex lead = vertices.isEmpty() ? null : vertices.iterator().next();
        return new DefaultSelection(null, modelData, false, lead, vertices, edges, null, null);
    }

    private <E extends ModelingEdit> E perform(E edit, int id, Selection selection) {
        // The edit is saved before the listeners are told, so they see the stored state; the edit
        // is returned with its own type, which callers hand back as an UndoableEdit.
        edit.save();
        fireModelChanged(id, selection, false);
        return edit;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Languages">
    @Override
    public MTLanguage getLanguage() {
        return language;
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        // Asked of the store on every call; nothing is cached here.
        return store.getCurrentLanguages();
    }

    @Override
    public void languageAdded(MTLanguage language) {
        // A change to the set of languages reaches the listeners as a title change; the language
        // this model shows titles in stays the same.
        fireModelChanged(ModelingModelEvent.TITLE_CHANGED, null, false);
    }

    @Override
    public void languageEdited(MTLanguage language) {
        fireModelChanged(ModelingModelEvent.TITLE_CHANGED, null, false);
    }

    @Override
    public void languageRemoved(MTLanguage language) {
        fireModelChanged(ModelingModelEvent.TITLE_CHANGED, null, false);
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // The field is set before firing, because the event is built from it and must carry the
        // new language.
        this.language = newLanguage;
        fireLanguageChanged();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="The model and its types">
    @Override
    public MTRemoteChangeHandler getDefaultErrorHandler() {
        return defaultErrorHandler;
    }

    @Override
    public void setDefaultErrorHandler(MTRemoteChangeHandler defaultErrorHandler) {
        this.defaultErrorHandler = defaultErrorHandler;
    }

    @Override
    public void dispose() {
        // Stops the store notices, removes all model listeners and drops any pending move or
        // resize. Events that were already queued with invokeLater still run, but they reach no
        // listeners. The model data and the type lists are kept.
        if (store.getModelStore() != null) {
            store.getModelStore().removeMTModelStoreListener(removalListener);
        }
        for (ModelingModelListener l : listenersInOrder()) {
            listeners.remove(ModelingModelListener.class, l);
        }
        moveEdit = null;
        resizeEdit = null;
    }

    @Override
    public ModelType getModelType() {
        return modelData.getType();
    }

    @Override
    public MTCompleteModel getModelData() {
        return modelData;
    }

    @Override
    public LockState getLockState() {
        // The checks come in priority order: a released lock beats a revision lock, which beats
        // missing write permission. For example, a model that is revision locked and also lacks
        // write permission reports REVISION_LOCKED.
        if (released) {
            return LockState.RELEASED;
        }
        MTEditState state = modelData.getEditState();
        if (state.isRevisionLocked()) {
            return LockState.REVISION_LOCKED;
        }
        if (!state.hasWritePermission()) {
            return LockState.NO_PERMISSION;
        }
        return LockState.EDITABLE;
    }

    @Override
    public MTEditState getEditState() {
        final MTEditState state = modelData.getEditState();
        // Before a release, the stored state is returned as it is.
        if (!released) {
            return state;
        }
        // After a release, a view over the stored state answers isEditable with false but still
        // passes through the model's own answers on permission and revision lock.
        return new MTEditState() {
            @Override
            public boolean isEditable() {
                return false;
            }

            @Override
            public boolean hasWritePermission() {
                return state.hasWritePermission();
            }

            @Override
            public boolean isRevisionLocked() {
                return state.isRevisionLocked();
            }
        };
    }

    @Override
    public void releaseLock() {
        // Dropping the pending edits makes any later move or resize step throw
        // ValidationException, and makes finishMove and finishResize return null, so nothing half
        // done is saved after the release.
        released = true;
        moveEdit = null;
        resizeEdit = null;
    }

    @Override
    public void reload() {
        // Looks the model up again in the model store by its ID; null means the model no longer
        // exists there.
        MTModel found = store.getModelStore().findModel(modelData.getID());
        if (found == null) {
            // The model is gone from the repository.
            fireModelChanged(ModelingModelEvent.MODEL_REMOVED, null, false);
            return;
        }
        // The loaded model replaces the field. Any pending move or resize held vertices of the old
        // model, so both are dropped. Layer types are rebuilt and types recomputed before
        // modelLoaded fires, so listeners read the new layers.
        modelData = found.load();
        moveEdit = null;
        resizeEdit = null;
        initLayerTypes();
        updateTypes(true);
        fireModelLoaded();
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        // Returns a read-only view of the current list. updateTypes replaces the field instead of
        // changing the list, so a view taken earlier keeps showing the old types.
        return Collections.unmodifiableList(symbolTypes);
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypes);
    }

    @Override
    public Dimension getDefaultSize(SymbolVariant variant) {
        // A new Dimension on every call, so a caller may change it without touching the variant's
        // size.
        return new Dimension(variant.getDefaultSize());
    }

    @Override
    public Dimension getMaximumModelSize() {
        return new Dimension(MAXIMUM_MODEL_SIZE);
    }

    /**
     * Works out the symbol types this model accepts (those of the extensions that the rules for
     * the model type accept, or without such rules those of the extension defining the type) and
     * the edge types recommended between them.
     */
    private void updateTypes(boolean fire) {
        // Symbol types are gathered first, because edge types are only looked up between pairs of
        // accepted symbol types, including a type paired with itself.
        ModelType type = getModelType();
        List<SymbolType> newSymbolTypes = new ArrayList<>();
        for (ModelExtension extension : extensions) {
            for (SymbolType symbolType : extension.getSymbolTypes()) {
                // The contains check keeps the order of the first extension that offers a type and
                // skips the same type offered again by another extension.
                if (!newSymbolTypes.contains(symbolType) && acceptsSymbolType(symbolType)) {
                    newSymbolTypes.add(symbolType);
                }
            }
        }
        List<EdgeType> newEdgeTypes = new ArrayList<>();
        for (ModelExtension extension : extensions) {
            for (SymbolType from : newSymbolTypes) {
                for (SymbolType to : newSymbolTypes) {
                    // Every extension is asked about every ordered pair. With 3 accepted symbol
                    // types and 2 extensions that comes to 9 pairs times 2, or 18 calls.
                    for (EdgeType edgeType : extension.getEdgeRecommendations(from, to)) {
                        // An edge type is kept only if every applicable rule accepts it for this
                        // model type; with no applicable rules, checkRelation passes everything.
                        if (!newEdgeTypes.contains(edgeType) && checkRelation(type, edgeType).isOk()) {
                            newEdgeTypes.add(edgeType);
                        }
                    }
                }
            }
        }
        // The differences are measured against the old lists before the fields are replaced.
        // Events fire only when fire is true, so construction never fires them.
        boolean symbolsChanged = !newSymbolTypes.equals(symbolTypes);
        boolean edgesChanged = !newEdgeTypes.equals(edgeTypes);
        symbolTypes = newSymbolTypes;
        edgeTypes = newEdgeTypes;
        if (fire && symbolsChanged) {
            fireSymbolTypesChanged();
        }
        if (fire && edgesChanged) {
            fireEdgeTypesChanged();
        }
    }

    private List<ModelingRules> applicableRules(ModelType type) {
        // Filtered again on every call, so rules set through setModelingRules apply at the next
        // check with no cache to clear.
        return modelingRules.stream().filter(r -> r.applyTo(type)).collect(Collectors.toList());
    }

    private boolean acceptsSymbolType(SymbolType symbolType) {
        ModelType type = getModelType();
        List<ModelingRules> rules = applicableRules(type);
        // Without applicable rules, a type is accepted only when its defining extension lists this
        // model type among its model types; a type with no defining extension is refused.
        if (rules.isEmpty()) {
            return symbolType.definedBy() != null
                    && symbolType.definedBy().getModelTypes().contains(type);
        }
        // When rules apply, they alone decide; the defining extension is not consulted.
        return checkSymbol(type, symbolType).isOk();
    }

    private ModelingRules.Result checkSymbol(ModelType type, SymbolType symbolType) {
        // Returns the first refusal in rule list order, so its message comes from the earliest
        // rule that objects; with no applicable rules the result is OK.
        for (ModelingRules rules : applicableRules(type)) {
            ModelingRules.Result r = rules.acceptSymbol(type, symbolType);
            if (!r.isOk()) {
                return r;
            }
        }
        return OK;
    }

    private ModelingRules.Result checkRelation(ModelType type, EdgeType edgeType) {
        for (ModelingRules rules : applicableRules(type)) {
            // The same first-refusal scheme as checkSymbol, but each rule is asked through
            // acceptRelation.
            ModelingRules.Result r = rules.acceptRelation(type, edgeType);
            if (!r.isOk()) {
                return r;
            }
        }
        return OK;
    }

    private ModelingRules.Result fail(String key) {
        // The key is looked up in the language bundle; a key missing from it makes getString throw
        // MissingResourceException instead of returning a result.
        return new ModelingRules.Result(false, langBundle.getString(key));
    }

    private ModelingRules.Result checkEditable() {
        // Goes through getEditState, so after releaseLock this check fails too.
        return getEditState().isEditable() ? OK : fail("DefaultModelingModel.notEditable");
    }

    private static ModelingRules.Result firstFailure(ModelingRules.Result... results) {
        for (ModelingRules.Result r : results) {
            if (!r.isOk()) {
                return r;
            }
        }
        return OK;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Layers">
    private void initLayerTypes() {
        // Layer types are taken in the order the model lists its layers; layers without a type are
        // skipped, and two layers of the same type add it only once.
        layerTypes.clear();
        for (MTCompleteLayer layer : modelData.getLayers()) {
            if (layer.getLayerType() != null && !layerTypes.contains(layer.getLayerType())) {
                layerTypes.add(layer.getLayerType());
            }
        }
        // After a reload, an explicit visible set is pruned to the types still present; a null set
        // stays null, which means all types are visible.
        if (visibleLayerTypes != null) {
            visibleLayerTypes.retainAll(layerTypes);
        }
    }

    @Override
    public List<MTLayerType> getLayerTypes() {
        // A copy, so a caller cannot reorder or change the model's layer types through it.
        return new ArrayList<>(layerTypes);
    }

    @Override
    public Collection<MTLayerType> getVisibleLayerTypes() {
        if (visibleLayerTypes == null) {
            return getLayerTypes();
        }
        // The result follows the order of layerTypes, not the order the visible set was given in:
        // with layerTypes [A, B, C] and visible {C, A}, it returns [A, C].
        return layerTypes.stream().filter(visibleLayerTypes::contains).collect(Collectors.toList());
    }

    @Override
    public void setVisibleLayerTypes(Collection<MTLayerType> types) {
        // Copied into a new set, so later changes to the caller's collection do not affect
        // visibility. Types that are not in layerTypes may be kept in the set, but
        // getVisibleLayerTypes filters them out.
        visibleLayerTypes = new LinkedHashSet<>(types);
        fireModelChanged(ModelingModelEvent.LAYER_VISIBILITY_CHANGED, null, false);
    }

    @Override
    public Collection<MTCompleteLayer> getVisibleLayers() {
        Collection<MTLayerType> visible = getVisibleLayerTypes();
        // Layers without a type are always returned, since they cannot be hidden by type.
        return modelData.getLayers().stream()
                .filter(l -> l.getLayerType() == null || visible.contains(l.getLayerType()))
                .collect(Collectors.toList());
    }

    @Override
    public void setLayerTypeOpacity(MTLayerType layerType, float opacity) {
        for (MTCompleteLayer layer : modelData.getLayers()) {
            // Every layer whose type equals the given one takes the opacity. Because equals is
            // called on the given type, a layer with no type never matches.
            if (layerType.equals(layer.getLayerType())) {
                layer.setOpacity(opacity);
            }
        }
        fireModelChanged(ModelingModelEvent.LAYER_ORDER_CHANGED, null, false);
    }

    @Override
    public void setLayerZOrder(List<MTLayerType> types, List<Integer> zOrder) {
        Map<MTLayerType, Integer> order = new LinkedHashMap<>();
        // The two lists are paired by index and the loop stops at the shorter one, so extra types
        // or numbers are ignored. Each type's new z order is saved at once, before the list is
        // sorted.
        for (int i = 0; i < types.size() && i < zOrder.size(); i++) {
            types.get(i).setZOrder(zOrder.get(i));
            types.get(i).save();
            order.put(types.get(i), zOrder.get(i));
        }
        // Types not given get Integer.MAX_VALUE and sort after all given ones, keeping their
        // relative order because the sort is stable. For example, [A, B] with zOrder [5, 1] and an
        // unlisted C give [B, A, C].
        layerTypes.sort(Comparator.comparing(t -> order.getOrDefault(t, Integer.MAX_VALUE)));
        fireModelChanged(ModelingModelEvent.LAYER_ORDER_CHANGED, null, false);
    }

    @Override
    public void addLayerType(MTLayerType layerType) {
        // A type that is already present is ignored and no event fires. When there is an explicit
        // visible set, the new type joins it, so a newly added layer type is shown.
        if (!layerTypes.contains(layerType)) {
            layerTypes.add(layerType);
            if (visibleLayerTypes != null) {
                visibleLayerTypes.add(layerType);
            }
            fireModelChanged(ModelingModelEvent.LAYER_TYPE_ADDED, null, false);
        }
    }

    @Override
    public void removeLayerType(MTLayerType layerType) {
        // Fires only when the type was present; removing an unknown type does nothing.
        if (layerTypes.remove(layerType)) {
            if (visibleLayerTypes != null) {
                visibleLayerTypes.remove(layerType);
            }
            fireModelChanged(ModelingModelEvent.LAYER_TYPE_REMOVED, null, false);
        }
    }

    private boolean isVisible(MTCompleteVertex vertex) {
        MTCompleteLayer layer = vertex.getLayer();
        // A vertex with no layer, or whose layer has no type, is always visible.
        // getVisibleLayerTypes builds a new list on each call, so every visibility test costs a
        // pass over the layer types.
        return layer == null || layer.getLayerType() == null
                || getVisibleLayerTypes().contains(layer.getLayerType());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="What lies where">
    @Override
    public Collection<MTCompleteVertex> getVertices() {
        // The model's own collection, not filtered by layer.
        return modelData.getVertices();
    }

    @Override
    public Collection<MTCompleteVertex> getVisibleVertices() {
        return modelData.getVertices().stream().filter(this::isVisible).collect(Collectors.toList());
    }

    @Override
    public Collection<MTCompleteEdge> getVisibleEdges() {
        // An edge shows only if its own flag is set and both of its end vertices are visible, so
        // hiding the layer of either end hides the edge.
        return modelData.getEdges().stream()
                .filter(e -> e.isVisible() && isVisible(e.getFrom()) && isVisible(e.getTo()))
                .collect(Collectors.toList());
    }

    /**
     * The visible vertices, the one drawn on top first.
     */
    private List<MTCompleteVertex> verticesTopFirst() {
        List<MTCompleteVertex> result = new ArrayList<>(getVisibleVertices());
        // Highest z order first, so the first hit in a walk is the vertex drawn on top; ties keep
        // the model's order because the sort is stable.
        result.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder).reversed());
        return result;
    }

    /**
     * @param preferred the vertices to prefer, as the controller passes the selected ones: the
     *        topmost of them under the point is found before any other vertex there, so that a
     *        press on a selected vertex lying under another keeps acting on the selected one. A
     *        preferred vertex is hit anywhere in its bounds, where its resize handles are drawn,
     *        also outside the outline of a round or slanted symbol.
     * @return the vertex under the point, or null
     */
    @Override
    public MTCompleteVertex getVertex(Point containedPoint, boolean includeFrozen,
            Collection<? extends MTVertexHeader> preferred) {
        // The walk goes from the top down. A preferred vertex under the point is returned at once,
        // even when a non-preferred one above it was already found, which is only remembered. With
        // A on top of a selected B, both under the point, B is returned; with nothing preferred, A
        // is.
        MTCompleteVertex found = null;
        for (MTCompleteVertex vertex : verticesTopFirst()) {
            if (!includeFrozen && vertex.isFrozen()) {
                continue;
            }
            // A visible label counts as part of its vertex, so a press on a label lying outside
            // the symbol still finds the vertex.
            boolean onLabel = isLabelVisible(vertex) && vertex.getLabelBounds().contains(containedPoint);
            if (preferred.contains(vertex)) {
                if (onLabel || vertex.getBounds().contains(containedPoint)) {
                    return vertex;
                }
            } else if (found == null && (onLabel || outline(vertex).contains(containedPoint))) {
                found = vertex;
            }
        }
        return found;
    }

    @Override
    public Collection<MTCompleteVertex> getVertices(Rectangle intersectsRectangle,
            boolean includeFrozen) {
        // Unlike getVertex, the whole bounds are tested instead of the outline, and labels are
        // ignored.
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteVertex vertex : getVisibleVertices()) {
            if (!includeFrozen && vertex.isFrozen()) {
                continue;
            }
            // A holder must lie wholly inside, or a rectangle drawn within a swimlane would take
            // the swimlane along.
            boolean hit = vertex.isHolder() ? intersectsRectangle.contains(vertex.getBounds())
                    : intersectsRectangle.intersects(vertex.getBounds());
            if (hit) {
                result.add(vertex);
            }
        }
        return result;
    }

    /**
     * @param preferred the edges to prefer, as the controller passes the selected ones: one of
     *        them under the point is found before any other edge there
     * @return the edge under the point, by its titled label or its path, or null
     */
    @Override
    public MTCompleteEdge getEdge(Point containedPoint, boolean includeFrozen,
            Collection<? extends MTEdgeHeader> preferred) {
        // Edges are walked in the model's order, not by depth, so among several non-preferred
        // edges under the point the first in the model wins.
        MTCompleteEdge found = null;
        for (MTCompleteEdge edge : getVisibleEdges()) {
            if (!includeFrozen && isFrozen(edge)) {
                continue;
            }
            Rectangle label = edge.getLabelBounds();
            String title = edge.getTitle(language);
            // The label counts only when the edge has a non-empty title in the current language,
            // so the label box of an untitled edge catches no presses.
            if ((label != null && title != null && !title.isEmpty() && label.contains(containedPoint))
                    || pathShape(edge).contains(containedPoint)) {
                if (preferred.contains(edge)) {
                    return edge;
                }
                if (found == null) {
                    found = edge;
                }
            }
        }
        return found;
    }

    @Override
    public Collection<MTCompleteEdge> getEdges(Rectangle intersectsRectangle, boolean includeFrozen) {
        List<MTCompleteEdge> result = new ArrayList<>();
        for (MTCompleteEdge edge : getVisibleEdges()) {
            if (!includeFrozen && isFrozen(edge)) {
                continue;
            }
            // Tested against the widened path, so an edge passing within EDGE_HIT_DISTANCE outside
            // the rectangle is taken in as well.
            if (pathShape(edge).intersects(intersectsRectangle)) {
                result.add(edge);
            }
        }
        return result;
    }

    private boolean isFrozen(MTCompleteEdge edge) {
        // An edge counts as frozen only when both its ends are frozen; with just one frozen end it
        // can still be hit and selected.
        return edge.getFrom().isFrozen() && edge.getTo().isFrozen();
    }

    private Shape outline(MTCompleteVertex vertex) {
        // A vertex without a drawable uses its plain bounds as its outline.
        if (vertex.getDrawable() == null) {
            return vertex.getBounds();
        }
        return vertex.getDrawable().getOutline(vertex.getBounds());
    }

    /**
     * @return the area around the path of an edge that a point hits it in
     */
    private Shape pathShape(MTCompleteEdge edge) {
        // Built fresh on every hit test from the control points in order; a path with no points
        // gives an empty shape that nothing hits.
        Path2D.Double path = new Path2D.Double();
        List<Point> points = edge.getPath().getControlPoints();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        // The stroke is twice the hit distance wide because it spreads half its width to each
        // side: with EDGE_HIT_DISTANCE 4, a stroke of 8 reaches 4 units either way from the line.
        return new BasicStroke(2 * EDGE_HIT_DISTANCE).createStrokedShape(path);
    }

    @Override
    public boolean isLabelVisible(MTCompleteVertex vertex) {
        Rectangle label = vertex.getLabelBounds();
        // A centred label sits inside the symbol and does not count as a separate label here, so
        // hit tests rely on the symbol for it; a hidden, missing or empty label box is not visible
        // either.
        return vertex.isShowLabel() && !vertex.isCenterLabel() && label != null && !label.isEmpty();
    }

    @Override
    public boolean isLabelHideable(MTCompleteVertex vertex) {
        return !vertex.isCenterLabel();
    }

    @Override
    public boolean isResizable(MTCompleteVertex vertex) {
        // Frozen vertices, and every vertex of a model that is not editable, refuse resizing;
        // after releaseLock nothing is resizable.
        return !vertex.isFrozen() && getEditState().isEditable();
    }

    @Override
    public boolean canPlaceEdge(MTCompleteVertex vertex) {
        // Holders and vertices on hidden layers never take edge ends. Null is refused, so the
        // result of a hit test can be passed in directly.
        return vertex != null && getEditState().isEditable() && !vertex.isHolder() && isVisible(vertex);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Rule checks">
    @Override
    public ModelingRules.Result canAddSymbol(MTSymbol symbol) {
        ModelingRules.Result r = checkEditable();
        if (!r.isOk()) {
            return r;
        }
        // Without applicable rules, the symbol's type must be among the accepted types worked out
        // by updateTypes. With no rules the following checkSymbol returns OK, so this branch
        // carries the whole check in that case.
        if (applicableRules(getModelType()).isEmpty() && !symbolTypes.contains(symbol.getType())) {
            return fail("DefaultModelingModel.symbolNotAllowed");
        }
        return checkSymbol(getModelType(), symbol.getType());
    }

    @Override
    public ModelingRules.Result canCreateEdge(EdgeType edgeType, MTCompleteVertex source,
            MTCompleteVertex target, List<Point> controlPoints) {
        ModelingRules.Result r = checkEditable();
        if (!r.isOk()) {
            return r;
        }
        // Both ends must belong to this model; a vertex from another model, or one already
        // removed, fails here before any rule is asked.
        if (source == null || target == null || !modelData.getVertices().contains(source)
                || !modelData.getVertices().contains(target)) {
            return fail("DefaultModelingModel.edgeEndsMissing");
        }
        if (!canPlaceEdge(source) || !canPlaceEdge(target)) {
            return fail("DefaultModelingModel.edgeNotAllowed");
        }
        r = checkRelation(getModelType(), edgeType);
        if (!r.isOk()) {
            return r;
        }
        // Where the method forces its recommendations, only a recommended type may join the two.
        SymbolType from = source.getType();
        SymbolType to = target.getType();
        // Every extension is asked, and a single extension that forces its recommendations without
        // listing this type is enough to refuse.
        for (ModelExtension extension : extensions) {
            if (extension.isEdgeRecommendationsForced(from, to)
                    && !extension.getEdgeRecommendations(from, to).contains(edgeType)) {
                return fail("DefaultModelingModel.edgeNotAllowed");
            }
        }
        return OK;
    }

    @Override
    public boolean canAlignVertices(Selection selected, AlignType aligment) {
        if (!getEditState().isEditable() || selected.getLeadSelection() == null) {
            return false;
        }
        // Frozen vertices do not move, so only the others are counted. Spacing needs three so
        // there is a middle vertex to place; the other alignments need two. A selection of three
        // with one frozen can be aligned but not spaced.
        long movable = selected.getVertices().stream().filter(v -> !v.isFrozen()).count();
        if (aligment == AlignType.ALIGN_HORIZONTAL_SPACING
                || aligment == AlignType.ALIGN_VERTICAL_SPACING) {
            return movable >= 3;
        }
        return movable >= 2;
    }

    @Override
    public ModelingRules.Result canCopySubmodel(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        ModelingRules.Result r = checkEditable();
        if (!r.isOk()) {
            return r;
        }
        // canAddSymbol repeats the editable check for every vertex, and the first refusing vertex
        // decides the result.
        for (MTCompleteVertex vertex : vertices) {
            r = canAddSymbol(vertex.getSymbol());
            if (!r.isOk()) {
                return r;
            }
            Rectangle b = vertex.getBounds();
            // The location is added to each vertex's bounds as an offset, and the result must lie
            // wholly between 0 and the maximum model size. A vertex at x 19950 and 100 wide,
            // copied with location (0, 0), ends at 20050 and fails.
            if (b.x + location.x < 0 || b.y + location.y < 0
                    || b.x + location.x + b.width > MAXIMUM_MODEL_SIZE.width
                    || b.y + location.y + b.height > MAXIMUM_MODEL_SIZE.height) {
                return fail("DefaultModelingModel.outsideModel");
            }
        }
        for (MTCompleteEdge edge : edges) {
            // Edges are checked by type against the rules only; their ends are not checked the way
            // canCreateEdge checks them.
            r = checkRelation(getModelType(), edge.getType());
            if (!r.isOk()) {
                return r;
            }
        }
        return OK;
    }

    @Override
    public ModelingRules.Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) {
        // Copying with symbols is held to exactly the same rules as a plain copy.
        return canCopySubmodel(vertices, edges, location);
    }

    @Override
    public boolean canSetDefaultSize(Selection selection) {
        if (!getEditState().isEditable()) {
            return false;
        }
        for (MTCompleteVertex vertex : selection.getVertices()) {
            // Returns true as soon as one unfrozen vertex differs from its variant's default size;
            // an empty selection, or one where every vertex is frozen or already at default size,
            // gives false.
            if (!vertex.isFrozen() && !vertex.getBounds().getSize().equals(getDefaultSize(vertex.getVariant()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ModelingRules.Result canRemove(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        ModelingRules.Result r = checkEditable();
        if (!r.isOk()) {
            return r;
        }
        // Every given vertex and edge must still be in the model, so a single edge already gone
        // makes the whole removal fail.
        if (!modelData.getVertices().containsAll(vertices) || !modelData.getEdges().containsAll(edges)) {
            return fail("DefaultModelingModel.notInModel");
        }
        // Only vertices are checked for being frozen; a given edge between frozen vertices does
        // not block the removal on that account.
        for (MTCompleteVertex vertex : vertices) {
            if (vertex.isFrozen()) {
                return fail("DefaultModelingModel.frozen");
            }
        }
        return OK;
    }

    @Override
    public boolean canResize(Selection selection, Direction direction, Point to) {
        if (resizeEdit != null) {
            // During a resize, the pending edit answers, with the proportional and centre settings
            // it was started with.
            return resizeEdit.isValid(to);
        }
        // Otherwise a trial edit, neither proportional nor from the centre, is built only to test
        // the point and is never saved.
        return getEditState().isEditable()
                && new ResizeEdit(this, selection, direction, false, false, defaultErrorHandler).isValid(to);
    }

    @Override
    public ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices,
            SymbolVariant newType) {
        ModelingRules.Result r = checkEditable();
        if (!r.isOk()) {
            return r;
        }
        // This checks this model only; setSymbolType then checks the other models the symbols take
        // part in. A single revision-locked symbol blocks the change for the whole set.
        for (MTCompleteVertex vertex : vertices) {
            if (vertex.getSymbol().isRevisionLocked()) {
                return fail("DefaultModelingModel.revisionLocked");
            }
        }
        if (applicableRules(getModelType()).isEmpty() && !symbolTypes.contains(newType.getType())) {
            return fail("DefaultModelingModel.symbolNotAllowed");
        }
        return checkSymbol(getModelType(), newType.getType());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Moving and resizing">
    @Override
    public void startMove(Selection selection, boolean obeyGrid) {
        // Replaces any pending move. NO_GRID lets the vertices follow the pointer freely instead
        // of snapping.
        moveEdit = new MoveEdit(this, selection, obeyGrid ? getGrid() : NO_GRID, true,
                defaultErrorHandler);
    }

    @Override
    public void move(Point offset) throws ValidationException {
        if (moveEdit == null) {
            throw new ValidationException(langBundle.getString("DefaultModelingModel.noMove"));
        }
        // Every step fires with valueAdjusting true, so listeners know the drag is still going on;
        // the closing event comes from finishMove or cancelMove with false.
        moveEdit.move(offset);
        fireModelChanged(ModelingModelEvent.MOVED, moveEdit.getSelection(), true);
    }

    @Override
    public UndoableEdit finishMove() {
        MoveEdit edit = moveEdit;
        // The field is cleared before the edit is saved, so no later move step can reach this
        // edit, even if saving throws. Without a pending move it returns null and nothing fires.
        moveEdit = null;
        if (edit == null) {
            return null;
        }
        return perform(edit, ModelingModelEvent.MOVED, edit.getSelection());
    }

    @Override
    public void cancelMove() {
        if (moveEdit != null) {
            // Puts the vertices back to their old values and fires with valueAdjusting false, so
            // views show them back in place; nothing is saved and no edit is returned.
            moveEdit.resetOldValues();
            Selection selection = moveEdit.getSelection();
            moveEdit = null;
            fireModelChanged(ModelingModelEvent.MOVED, selection, false);
        }
    }

    @Override
    public void startResize(Selection selection, Direction direction, boolean proportional,
            boolean fromCenter) {
        // Replaces any pending resize; the proportional and centre settings are fixed for the
        // whole gesture.
        resizeEdit = new ResizeEdit(this, selection, direction, proportional, fromCenter,
                defaultErrorHandler);
    }

    @Override
    public void resize(Point offset) throws ValidationException {
        if (resizeEdit == null) {
            throw new ValidationException(langBundle.getString("DefaultModelingModel.noResize"));
        }
        resizeEdit.resize(offset);
        // A resize step fires the MOVED id, the same as a move; there is no separate resize event.
        fireModelChanged(ModelingModelEvent.MOVED, resizeEdit.getSelection(), true);
    }

    @Override
    public UndoableEdit finishResize() {
        ResizeEdit edit = resizeEdit;
        // Cleared before saving for the same reason as in finishMove; with no pending resize it
        // returns null.
        resizeEdit = null;
        if (edit == null) {
            return null;
        }
        return perform(edit, ModelingModelEvent.MOVED, edit.getSelection());
    }

    @Override
    public void cancelResize() {
        if (resizeEdit != null) {
            // Restores the old bounds and fires once, with valueAdjusting false; nothing is saved.
            resizeEdit.resetOldValues();
            Selection selection = resizeEdit.getSelection();
            resizeEdit = null;
            fireModelChanged(ModelingModelEvent.MOVED, selection, false);
        }
    }

    @Override
    public UndoableEdit setAlignToGrid(Selection selection)
            throws IllegalArgumentException, NullPointerException {
        // A one-off move edit on the shared grid, never stored as the pending move, snaps the
        // selection to the grid and is saved at once.
        MoveEdit edit = new MoveEdit(this, selection, getGrid(), false, defaultErrorHandler);
        edit.alignToGrid();
        return perform(edit, ModelingModelEvent.MOVED, selection);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Adding and removing">
    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant symbolVariant, String title)
            throws MTRemoteChangeException {
        // A fresh random UUID names the new symbol, and its title is set only in the current
        // language before the first save; an MTRemoteChangeException from creating or saving
        // passes to the caller.
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(symbolVariant,
                UUID.randomUUID().toString());
        symbol.setTitle(language, title);
        symbol.save();
        return symbol;
    }

    @Override
    public MTCompleteSymbol loadSymbol(long symbolId) {
        MTSymbol symbol = store.getSymbolStore().findSymbol(symbolId);
        // Returns null when no symbol has that ID, instead of throwing.
        return symbol == null ? null : symbol.load();
    }

    @Override
    public UndoableEdit addSymbol(MTSymbol symbol, Rectangle location, Font titleFont,
            Color titleColor) throws ValidationException {
        ModelingRules.Result r = canAddSymbol(symbol);
        // A refused symbol throws a ValidationException carrying the rules' result before anything
        // is created.
        if (!r.isOk()) {
            throw new ValidationException(r);
        }
        AddSymbolEdit edit = new AddSymbolEdit(this, symbol, location, titleFont, titleColor,
                lookAndFeels, defaultErrorHandler);
        // Saved directly rather than through perform, so that the event can name the vertex the
        // edit made, which becomes the selection's lead.
        edit.save();
        fireModelChanged(ModelingModelEvent.ADDED,
                selectionOf(Collections.singletonList(edit.getVertex()), Collections.emptyList()), false);
        return edit;
    }

    @Override
    public UndoableEdit[] addOutput(MTCompleteVertex sourceVertex, MTSymbol symbol, Font labelFont,
            Color labelColor, Rectangle outputBounds, boolean directionLeftToRight,
            EdgeRouter edgeRouter, EdgeType edgeType, boolean hideArrow, double sourceX,
            double sourceY) {
        AddSymbolEdit add = new AddSymbolEdit(this, symbol, outputBounds, labelFont, labelColor,
                lookAndFeels, defaultErrorHandler);
        add.save();
        MTCompleteVertex output = add.getVertex();
        List<UndoableEdit> edits = new ArrayList<>();
        edits.add(add);
        // Without a router or an edge type, or when the rules refuse the edge, only the symbol
        // edit is returned; the array holds one or two edits, the symbol's first.
        if (edgeRouter != null && edgeType != null
                && canCreateEdge(edgeType, sourceVertex, output, null).isOk()) {
            // The edge leaves the source where the quick draw arrow was, and enters the output on
            // the side facing the source.
            Point start = new Point((int) sourceX, (int) sourceY);
            Rectangle b = output.getBounds();
            // With output bounds (200, 100, 80, 40), the end is (200, 120) when laid out left to
            // right, and (240, 100) otherwise.
            Point end = directionLeftToRight
                    ? new Point(b.x, (int) b.getCenterY())
                    : new Point((int) b.getCenterX(), b.y);
            List<Point> points = new ArrayList<>();
            points.add(start);
            points.add(end);
            CreateEdgeEdit edge = new CreateEdgeEdit(this, edgeType, edgeRouter, sourceVertex, output,
                    points, null, null, null, hideArrow, defaultErrorHandler);
            edge.save();
            edits.add(edge);
        }
        fireModelChanged(ModelingModelEvent.ADDED,
                selectionOf(Collections.singletonList(output), Collections.emptyList()), false);
        return edits.toArray(new UndoableEdit[0]);
    }

    @Override
    public UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter,
            MTCompleteVertex source, MTCompleteVertex target, List<Point> controlPoints,
            String title, Font labelFont, Color labelColor) throws ValidationException {
        // A refused edge throws before any edit is built; the event carries no selection.
        ModelingRules.Result r = canCreateEdge(edgeType, source, target, controlPoints);
        if (!r.isOk()) {
            throw new ValidationException(r);
        }
        CreateEdgeEdit edit = new CreateEdgeEdit(this, edgeType, edgeRouter, source, target,
                controlPoints, title, labelFont, labelColor, false, defaultErrorHandler);
        return perform(edit, ModelingModelEvent.EDGES_CHANGED, null);
    }

    @Override
    public boolean hasPattern(MTCompleteVertex source, MTCompleteVertex target) {
        // True when the source has at least one pattern edge that the target still lacks.
        return !missingPatternEdges(source, target).isEmpty();
    }

    @Override
    public List<UndoableEdit> addPattern(MTCompleteVertex source, MTCompleteVertex target,
            EdgeRouter router) {
        List<UndoableEdit> edits = new ArrayList<>();
        // Without a router nothing is made and an empty list is returned.
        if (router == null) {
            return edits;
        }
        for (Map.Entry<MTCompleteEdge, Boolean> e : missingPatternEdges(source, target).entrySet()) {
            MTCompleteEdge pattern = e.getKey();
            boolean outgoing = e.getValue();
            // An outgoing pattern edge runs from the target to the source's neighbour, and an
            // incoming one from the neighbour to the target. For a source S with edges S to X and
            // Y to S, the target T gets T to X and Y to T.
            MTCompleteVertex from = outgoing ? target : pattern.getFrom();
            MTCompleteVertex to = outgoing ? pattern.getTo() : target;
            // Each copy keeps the pattern edge's type, label font, label colour and arrow setting;
            // an edge the rules refuse is skipped without a message.
            if (canCreateEdge(pattern.getType(), from, to, null).isOk()) {
                CreateEdgeEdit edit = new CreateEdgeEdit(this, pattern.getType(), router, from, to,
                        null, null, pattern.getLabelFont(), pattern.getLabelColor(),
                        pattern.isHideArrows(), defaultErrorHandler);
                edit.save();
                edits.add(edit);
            }
        }
        // The event fires only when at least one edge was added.
        if (!edits.isEmpty()) {
            fireModelChanged(ModelingModelEvent.EDGES_CHANGED, null, false);
        }
        return edits;
    }

    /**
     * The pattern of a source vertex is its edges to and from other vertices; those the target
     * lacks are missing.
     *
     * @return each missing edge of the source, true if it leaves the source
     */
    private Map<MTCompleteEdge, Boolean> missingPatternEdges(MTCompleteVertex source,
            MTCompleteVertex target) {
        // The target's existing links are keyed by neighbour and type, so an edge counts as
        // present only if the target already has one of the same type to the same vertex in the
        // same direction.
        Map<MTCompleteEdge, Boolean> result = new LinkedHashMap<>();
        Set<Map.Entry<MTCompleteVertex, EdgeType>> targetOut = new HashSet<>();
        Set<Map.Entry<MTCompleteVertex, EdgeType>> targetIn = new HashSet<>();
        for (MTCompleteEdge edge : target.getOutEdges()) {
            targetOut.add(new AbstractMap.SimpleEntry<>(edge.getTo(), edge.getType()));
        }
        for (MTCompleteEdge edge : target.getInEdges()) {
            targetIn.add(new AbstractMap.SimpleEntry<>(edge.getFrom(), edge.getType()));
        }
        for (MTCompleteEdge edge : source.getOutEdges()) {
            // Edges touching the target and loops on the source are never part of the pattern; an
            // edge S to T copied as outgoing would otherwise become a loop T to T.
            if (!edge.getTo().equals(target) && !edge.getTo().equals(source)
                    && !targetOut.contains(new AbstractMap.SimpleEntry<>(edge.getTo(), edge.getType()))) {
                result.put(edge, true);
            }
        }
        for (MTCompleteEdge edge : source.getInEdges()) {
            if (!edge.getFrom().equals(target) && !edge.getFrom().equals(source)
                    && !targetIn.contains(new AbstractMap.SimpleEntry<>(edge.getFrom(), edge.getType()))) {
                result.put(edge, false);
            }
        }
        return result;
    }

    @Override
    public UndoableEdit remove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges)
            throws IllegalArgumentException, ValidationException {
        ModelingRules.Result r = canRemove(vertices, edges);
        if (!r.isOk()) {
            throw new ValidationException(r);
        }
        // The event names the edges that the edit reports rather than the ones passed in.
        RemoveEdit edit = new RemoveEdit(this, vertices, edges, defaultErrorHandler);
        return perform(edit, ModelingModelEvent.REMOVED, selectionOf(vertices, edit.getEdges()));
    }

    @Override
    public UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) throws ValidationException {
        return copy(vertices, edges, location, false);
    }

    @Override
    public UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point location) throws ValidationException {
        return copy(vertices, edges, location, true);
    }

    private UndoableEdit copy(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Point location, boolean copySymbols) {
        // Both copy entry points share these checks; copySymbols is only passed on to the edit,
        // and the event selects the vertices and edges the edit made.
        ModelingRules.Result r = canCopySubmodel(vertices, edges, location);
        if (!r.isOk()) {
            throw new ValidationException(r);
        }
        CopySubmodelEdit edit = new CopySubmodelEdit(this, store, vertices, edges, location,
                copySymbols, defaultErrorHandler);
        edit.save();
        fireModelChanged(ModelingModelEvent.ADDED, selectionOf(edit.getVertices(), edit.getEdges()),
                false);
        return edit;
    }

    @Override
    public UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol symbol) {
        MTSymbol replacement = symbol;
        // The getter, setter and new value tell the property edit how to read, write and replace
        // the vertex's symbol; every property change in this class is built the same way.
        PropertyEdit<MTCompleteVertex, MTSymbol> edit = new PropertyEdit<>(this, null,
                defaultErrorHandler, Collections.singletonList(vertex), MTCompleteVertex::getSymbol,
                MTCompleteVertex::setSymbol, v -> replacement, ModelingModelEvent.SYMBOLS_REPLACED);
        return perform(edit, ModelingModelEvent.SYMBOLS_REPLACED, null);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Vertex properties">
    /**
     * Changes a property of vertices as one edit, and lays the edges of the vertices on their new
     * outlines when the change moves or reshapes them.
     */
    private <V> UndoableEdit changeVertices(Collection<MTCompleteVertex> vertices,
            Function<MTCompleteVertex, V> getter, BiConsumer<MTCompleteVertex, V> setter,
            Function<MTCompleteVertex, V> newValue, int changeID, boolean refreshEdges) {
        // A null collection throws NullPointerException; an empty one still produces an edit and
        // an event.
        Objects.requireNonNull(vertices);
        // A model that cannot be edited makes this throw IllegalArgumentException with the
        // not-editable message, instead of returning a refusal.
        if (!getEditState().isEditable()) {
            throw new IllegalArgumentException(langBundle.getString("DefaultModelingModel.notEditable"));
        }
        PropertyEdit<MTCompleteVertex, V> edit = new PropertyEdit<>(this, null, defaultErrorHandler,
                vertices, getter, setter, newValue, changeID);
        if (!refreshEdges) {
            return perform(edit, changeID, null);
        }
        // Every edge touching a changed vertex is gathered once, even when it joins two changed
        // vertices.
        Set<MTCompleteEdge> edges = new LinkedHashSet<>();
        for (MTCompleteVertex vertex : vertices) {
            edges.addAll(vertex.getInEdges());
            edges.addAll(vertex.getOutEdges());
        }
        RefreshEdgeEdit refresh = new RefreshEdgeEdit(this, edges, defaultErrorHandler);
        // The vertex change is saved before the edges are refreshed and saved; both then go into
        // one ended CompoundEdit, which is returned as a single undoable step.
        edit.save();
        refresh.refreshEdges();
        refresh.save();
        CompoundEdit compound = new CompoundEdit();
        compound.addEdit(edit);
        compound.addEdit(refresh);
        compound.end();
        // One event for the whole compound change, sent only after both parts are saved.
        fireModelChanged(changeID, null, false);
        return compound;
    }

    private static Rectangle boundsOf(MTCompleteVertex vertex) {
        // A copy of the bounds, so later changes to the vertex's rectangle do not alter the value
        // the edit holds.
        return new Rectangle(vertex.getBounds());
    }

    @Override
    public UndoableEdit setFreeze(Selection selection, boolean freeze)
            throws IllegalArgumentException, NullPointerException {
        // Freezing goes through changeVertices, so it too throws when the model is not editable.
        return changeVertices(selection.getVertices(), MTCompleteVertex::isFrozen,
                MTCompleteVertex::setFrozen, v -> freeze, ModelingModelEvent.CHANGED, false);
    }

    @Override
    public UndoableEdit setDefaultSize(Selection selection) throws ValidationException {
        // Frozen vertices keep their size. The others keep their top-left corner and take their
        // variant's default size, and their edges are laid out again: a 120 by 60 vertex at (10,
        // 20) with a default of 100 by 50 becomes (10, 20, 100, 50).
        List<MTCompleteVertex> vertices = selection.getVertices().stream()
                .filter(v -> !v.isFrozen()).collect(Collectors.toList());
        return changeVertices(vertices, DefaultModelingModel::boundsOf, MTCompleteVertex::setBounds,
                v -> new Rectangle(v.getBounds().getLocation(), getDefaultSize(v.getVariant())),
                ModelingModelEvent.MOVED, true);
    }

    @Override
    public UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean lock)
            throws IllegalArgumentException, NullPointerException {
        // The lock flag and the ratio travel as one value, so undo restores both together. The
        // ratio is width over height from the current bounds, so a 120 by 60 vertex gets 2.0; a
        // zero height gives 1 instead of an infinite ratio.
        return changeVertices(vertices, v -> new AbstractMap.SimpleEntry<>(v.isLockedProportions(), v.getSizeRatio()),
                (v, value) -> {
                    v.setLockedProportions(value.getKey());
                    v.setSizeRatio(value.getValue());
                },
                v -> new AbstractMap.SimpleEntry<>(lock, v.getBounds().height == 0 ? 1f
                        : (float) v.getBounds().width / v.getBounds().height),
                ModelingModelEvent.CHANGED, false);
    }

    @Override
    public UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean center)
            throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::isCenterLabel,
                MTCompleteVertex::setCenterLabel, v -> center, ModelingModelEvent.APPEARANCE_CHANGED,
                false);
    }

    @Override
    public UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean center) {
        return changeVertices(vertices, MTCompleteVertex::isShowLabel, MTCompleteVertex::setShowLabel,
                v -> center, ModelingModelEvent.APPEARANCE_CHANGED, false);
    }

    @Override
    public UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean holder)
            throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::isHolder, MTCompleteVertex::setHolder,
                v -> holder, ModelingModelEvent.CHANGED, false);
    }

    @Override
    public UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL image)
            throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::getImageURL, MTCompleteVertex::setImageURL,
                v -> image, ModelingModelEvent.APPEARANCE_CHANGED, false);
    }

    @Override
    public UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke stroke,
            Color color) throws IllegalArgumentException, NullPointerException {
        // Stroke and colour are one value, so setBorder sets them together and undo restores them
        // as a pair.
        return changeVertices(vertices,
                v -> new AbstractMap.SimpleEntry<>(v.getBorderStroke(), v.getBorderColor()),
                (v, value) -> v.setBorder(value.getKey(), value.getValue()),
                v -> new AbstractMap.SimpleEntry<>(stroke, color),
                ModelingModelEvent.APPEARANCE_CHANGED, false);
    }

    @Override
    public UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices,
            MTColorTransformer transformer) throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::getColorTransformer,
                MTCompleteVertex::setColorTransformer, v -> transformer,
                ModelingModelEvent.APPEARANCE_CHANGED, false);
    }

    @Override
    public UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color color)
            throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::getLabelColor,
                MTCompleteVertex::setLabelColor, v -> color, ModelingModelEvent.APPEARANCE_CHANGED,
                false);
    }

    @Override
    public UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font font)
            throws IllegalArgumentException, NullPointerException {
        return changeVertices(vertices, MTCompleteVertex::getLabelFont,
                MTCompleteVertex::setLabelFont, v -> font, ModelingModelEvent.APPEARANCE_CHANGED,
                false);
    }

    @Override
    public UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices,
            MTCompleteVertex reference) throws IllegalArgumentException, NullPointerException {
        // Each label takes the place relative to its vertex that the reference's label has.
        Rectangle refBounds = reference.getBounds();
        // The reference's bounds and label are read once, before the edit. With the reference at
        // (100, 100) and its label at (90, 160), 80 by 20, a vertex at (300, 50) gets the label
        // (290, 110, 80, 20); the reference itself, if included, keeps its own label.
        Rectangle refLabel = reference.getLabelBounds();
        return changeVertices(vertices, v -> new Rectangle(v.getLabelBounds()),
                MTCompleteVertex::setLabelBounds,
                v -> new Rectangle(v.getBounds().x + refLabel.x - refBounds.x,
                        v.getBounds().y + refLabel.y - refBounds.y, refLabel.width, refLabel.height),
                ModelingModelEvent.MOVED, false);
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title)
            throws IllegalArgumentException, NullPointerException {
        // Uses the language held in the field at the time of the call.
        return setVertexTitle(vertex, language, title);
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title)
            throws IllegalArgumentException, NullPointerException {
        // A null title throws before any edit is made; the title is read and written on the
        // vertex's symbol, in the given language.
        Objects.requireNonNull(title);
        PropertyEdit<MTCompleteSymbol, String> edit = new PropertyEdit<>(this, null,
                defaultErrorHandler, Collections.singletonList(vertex.getSymbol()),
                s -> s.getRawTitle(language), (s, t) -> s.setTitle(language, t), s -> title,
                ModelingModelEvent.TITLE_CHANGED);
        return perform(edit, ModelingModelEvent.TITLE_CHANGED, null);
    }

    @Override
    public UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices,
            MTLanguage language, boolean translated) {
        // Collected into a set, so a symbol shown by several of the vertices is changed only once.
        Set<MTCompleteSymbol> symbols = vertices.stream().map(MTCompleteVertex::getSymbol)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        PropertyEdit<MTCompleteSymbol, Boolean> edit = new PropertyEdit<>(this, null,
                defaultErrorHandler, symbols, s -> s.isTranslated(language),
                (s, t) -> s.setTranslated(language, t), s -> translated,
                ModelingModelEvent.TITLE_CHANGED);
        return perform(edit, ModelingModelEvent.TITLE_CHANGED, null);
    }

    @Override
    public UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType layerType)
            throws NullPointerException {
        Objects.requireNonNull(layerType);
        // The layer type is registered with the model first, so it is in the layer list, and in an
        // explicit visible set, before the vertices move onto it.
        addLayerType(layerType);
        PropertyEdit<MTCompleteVertex, MTLayerType> edit = new PropertyEdit<>(this,
                selectionOf(vertices, Collections.emptyList()), defaultErrorHandler, vertices,
                v -> v.getLayer() == null ? null : v.getLayer().getLayerType(),
                (v, t) -> {
                    if (t != null) {
                        v.setLayer(t);
                    }
                },
                v -> layerType, ModelingModelEvent.MOVED_TO_LAYER);
        UndoableEdit moved = perform(edit, ModelingModelEvent.MOVED_TO_LAYER, edit.getSelection());
        // The new layer may be one that had no symbols in the model yet: the visible layers grow.
        fireModelChanged(ModelingModelEvent.LAYER_VISIBILITY_CHANGED, null, false);
        return moved;
    }

    /**
     * Puts vertices whose layer is not one of this model's layer types on the first of them, after
     * a change of their type.
     *
     * @param vertices the vertices whose type changed
     * @param type their new type
     */
    public void updateVertexLayer(Set<MTCompleteVertex> vertices, SymbolType type) {
        // Only vertices of the given type whose layer is missing, or of a type this model lacks,
        // are moved, onto the first layer type in order. With no layer types nothing moves, but
        // the event still fires. Saves are queued rather than done, and the event goes through
        // onEventThread, so a worker thread may call this.
        List<MTLayerType> types = getLayerTypes();
        if (!types.isEmpty()) {
            for (MTCompleteVertex vertex : vertices) {
                if (type.equals(vertex.getType()) && (vertex.getLayer() == null
                        || !types.contains(vertex.getLayer().getLayerType()))) {
                    vertex.setLayer(types.get(0));
                    vertex.queueSave(defaultErrorHandler);
                }
            }
        }
        Selection selection = selectionOf(new ArrayList<>(vertices), Collections.emptyList());
        onEventThread(() -> fireModelChanged(ModelingModelEvent.MOVED_TO_LAYER, selection, false));
    }

    @Override
    public UndoableEdit setSymbolOwner(Collection<MTCompleteVertex> vertices)
            throws NullPointerException {
        // Makes this model the owner of each distinct symbol; the model data itself is the new
        // owner value.
        Set<MTCompleteSymbol> symbols = vertices.stream().map(MTCompleteVertex::getSymbol)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        PropertyEdit<MTCompleteSymbol, MTModelHeader> edit = new PropertyEdit<>(this, null,
                defaultErrorHandler, symbols, MTCompleteSymbol::getOwnerModel,
                MTCompleteSymbol::setOwnerModel, s -> modelData, ModelingModelEvent.APPEARANCE_CHANGED);
        return perform(edit, ModelingModelEvent.APPEARANCE_CHANGED, null);
    }

    @Override
    public SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices,
            SymbolVariant newType) throws IllegalArgumentException, NullPointerException {
        // Refusals come back as results, not exceptions: a local refusal names no symbol or model,
        // while a refusal by another model names the first symbol and model found.
        ModelingRules.Result local = isTypeChangeOkLocally(vertices, newType);
        if (!local.isOk()) {
            return new TypeChangeResult(local, null, null);
        }
        // The symbol's type changes everywhere it is used, so the other models must accept it.
        for (MTCompleteVertex vertex : vertices) {
            MTCompleteSymbol symbol = vertex.getSymbol();
            for (MTModelHeader model : symbol.findParticipatesInModels()) {
                // This model is skipped by ID, since the local check has already covered it.
                if (model.getID() == modelData.getID()) {
                    continue;
                }
                ModelingRules.Result r = checkSymbol(model.getType(), newType.getType());
                if (!r.isOk()) {
                    return new TypeChangeResult(r, symbol, model);
                }
            }
        }
        // Vertices change only after every symbol has passed in every model, so a refusal leaves
        // all of them as they were. The change is not an undoable edit: saves are queued and the
        // result carries no edit.
        for (MTCompleteVertex vertex : vertices) {
            vertex.setVariant(newType);
            vertex.queueSave(defaultErrorHandler);
        }
        Selection selection = selectionOf(vertices, Collections.emptyList());
        onEventThread(() -> fireModelChanged(ModelingModelEvent.SYMBOL_TYPE_CHANGED, selection, false));
        return new TypeChangeResult(OK, null, null);
    }

    @Override
    public UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition position)
            throws IllegalArgumentException, NullPointerException {
        Objects.requireNonNull(position);
        // Z orders are renumbered 0 to n-1 in depth order, innermost first, and only vertices
        // whose number changes go into the edit.
        List<MTCompleteVertex> order = new ArrayList<>(modelData.getVertices());
        order.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder));
        int index = order.indexOf(vertex);
        if (index < 0) {
            throw new IllegalArgumentException(langBundle.getString("DefaultModelingModel.notInModel"));
        }
        // Positions are worked out after the removal. With [A, B, C, D] and B at 1, NEXT_OUTWARD
        // gives [A, C, B, D] and NEXT_INWARD gives [B, A, C, D]; at either end, min and max keep
        // the vertex where it is.
        order.remove(index);
        switch (position) {
            case NEXT_OUTWARD:
                order.add(Math.min(index + 1, order.size()), vertex);
                break;
            case NEXT_INWARD:
                order.add(Math.max(index - 1, 0), vertex);
                break;
            case OUTERMOST:
                order.add(vertex);
                break;
            case INNERMOST:
            // Any other position is handled as INNERMOST.
            default:
                order.add(0, vertex);
                break;
        }
        Map<MTCompleteVertex, Integer> newOrder = new LinkedHashMap<>();
        for (int i = 0; i < order.size(); i++) {
            newOrder.put(order.get(i), i);
        }
        // If the stored z orders had gaps or ties, renumbering can change vertices other than the
        // moved one, and those changes go into the same edit.
        List<MTCompleteVertex> changed = order.stream()
                .filter(v -> v.getZOrder() != newOrder.get(v)).collect(Collectors.toList());
        return changeVertices(changed, MTCompleteVertex::getZOrder, MTCompleteVertex::setZOrder,
                newOrder::get, ModelingModelEvent.DEPTH_CHANGED, false);
    }

    @Override
    public UndoableEdit alignVertices(Selection selection, AlignType aligment)
            throws IllegalArgumentException, NullPointerException {
        // The lead is taken before frozen vertices are filtered out, so a frozen lead still serves
        // as the reference without moving itself.
        MTCompleteVertex lead = selection.getLeadSelection();
        if (lead == null) {
            throw new IllegalArgumentException(langBundle.getString("DefaultModelingModel.noLead"));
        }
        List<MTCompleteVertex> vertices = selection.getVertices().stream()
                .filter(v -> !v.isFrozen()).collect(Collectors.toList());
        Map<MTCompleteVertex, Rectangle> target = alignedBounds(vertices, lead, aligment);
        // The edges of moved vertices are laid out again within the same compound edit.
        return changeVertices(vertices, DefaultModelingModel::boundsOf, MTCompleteVertex::setBounds,
                target::get, ModelingModelEvent.MOVED, true);
    }

    /**
     * @return the bounds each vertex gets when aligned to the lead vertex
     */
    private Map<MTCompleteVertex, Rectangle> alignedBounds(List<MTCompleteVertex> vertices,
            MTCompleteVertex lead, AlignType aligment) {
        Map<MTCompleteVertex, Rectangle> result = new LinkedHashMap<>();
        Rectangle l = lead.getBounds();
        for (MTCompleteVertex vertex : vertices) {
            // Each vertex gets a fresh copy of its bounds to change; the lead is also in the list,
            // and aligning it to itself leaves it where it is.
            Rectangle b = new Rectangle(vertex.getBounds());
            switch (aligment) {
                case ALIGN_LEFT_EDGE:
                    b.x = l.x;
                    break;
                case ALIGN_RIGHT_EDGE:
                    b.x = l.x + l.width - b.width;
                    break;
                case ALIGN_TOP:
                    b.y = l.y;
                    break;
                case ALIGN_BOTTOM:
                    b.y = l.y + l.height - b.height;
                    break;
                case ALIGN_VERTICAL:
                    // The centre is cut to an int: a lead at x 100 and 50 wide has centre 125, so
                    // a vertex 30 wide gets x 110.
                    b.x = (int) l.getCenterX() - b.width / 2;
                    break;
                case ALIGN_HORIZONTAL:
                    b.y = (int) l.getCenterY() - b.height / 2;
                    break;
                case ALIGN_VERTICAL_HORIZONTAL:
                    // Each vertex lines up with the lead on the axis it is nearest to it on.
                    if (Math.abs(b.getCenterX() - l.getCenterX()) <= Math.abs(b.getCenterY() - l.getCenterY())) {
                        b.x = (int) l.getCenterX() - b.width / 2;
                    } else {
                        b.y = (int) l.getCenterY() - b.height / 2;
                    }
                    break;
                case ALIGN_SIZE:
                    b.width = l.width;
                    b.height = l.height;
                    break;
                case ALIGN_WIDTH:
                    b.width = l.width;
                    break;
                case ALIGN_HEIGHT:
                    b.height = l.height;
                    break;
                default:
                    break;
            }
            result.put(vertex, b);
        }
        // For the spacing types the switch has left the bounds untouched, and the spreading is
        // done here on the copies.
        if (aligment == AlignType.ALIGN_HORIZONTAL_SPACING || aligment == AlignType.ALIGN_VERTICAL_SPACING) {
            distribute(result, aligment == AlignType.ALIGN_HORIZONTAL_SPACING);
        }
        return result;
    }

    /**
     * Spreads the vertices between the first and the last of them with equal gaps.
     */
    private static void distribute(Map<MTCompleteVertex, Rectangle> bounds, boolean horizontal) {
        List<Rectangle> sorted = new ArrayList<>(bounds.values());
        // Sorted by left or top edge. The rectangles are the ones held in the map, so changing
        // them in place gives the caller the new positions.
        sorted.sort(Comparator.comparingInt(r -> horizontal ? r.x : r.y));
        if (sorted.size() < 3) {
            return;
        }
        Rectangle first = sorted.get(0);
        Rectangle last = sorted.get(sorted.size() - 1);
        int total = 0;
        for (Rectangle r : sorted) {
            total += horizontal ? r.width : r.height;
        }
        // Horizontally, boxes at x 0, 50 and 200, each 20 wide, give a total of 60, a span of 220
        // and a gap of (220 - 60) / 2 = 80, so they land at 0, 100 and 200. The first and last
        // stay where they are, and a negative gap makes the boxes overlap evenly.
        int span = horizontal ? last.x + last.width - first.x : last.y + last.height - first.y;
        double gap = (double) (span - total) / (sorted.size() - 1);
        double pos = horizontal ? first.x : first.y;
        for (Rectangle r : sorted) {
            if (horizontal) {
                r.x = (int) Math.round(pos);
                pos += r.width + gap;
            } else {
                r.y = (int) Math.round(pos);
                pos += r.height + gap;
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Edge properties">
    private <V> UndoableEdit changeEdges(Collection<MTCompleteEdge> edges,
            Function<MTCompleteEdge, V> getter, BiConsumer<MTCompleteEdge, V> setter,
            Function<MTCompleteEdge, V> newValue, int changeID) {
        // The edge counterpart of changeVertices, without the edge refresh; the same rules on null
        // and on editing apply.
        Objects.requireNonNull(edges);
        if (!getEditState().isEditable()) {
            throw new IllegalArgumentException(langBundle.getString("DefaultModelingModel.notEditable"));
        }
        PropertyEdit<MTCompleteEdge, V> edit = new PropertyEdit<>(this, null, defaultErrorHandler,
                edges, getter, setter, newValue, changeID);
        return perform(edit, changeID, null);
    }

    private static List<Point> pointsOf(MTCompleteEdge edge) {
        // A deep copy, so the value an edit holds does not change when the path's points are later
        // moved in place.
        List<Point> points = new ArrayList<>();
        for (Point p : edge.getPath().getControlPoints()) {
            points.add(new Point(p));
        }
        return points;
    }

    private static void setPoints(MTCompleteEdge edge, List<Point> points) {
        // Hands the path a new list, so the list the edit keeps is never shared with the path.
        edge.getPath().setControlPoints(new ArrayList<>(points));
    }

    @Override
    public UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges, MTLanguage language,
            boolean translated) {
        return changeEdges(edges, e -> e.isTranslated(language), (e, t) -> e.setTranslated(language, t),
                e -> translated, ModelingModelEvent.TITLE_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke stroke, Color color)
            throws IllegalArgumentException, NullPointerException {
        // Stroke and colour travel as one value, so undo restores both.
        return changeEdges(edges, e -> new AbstractMap.SimpleEntry<>(e.getStroke(), e.getStrokeColor()),
                (e, value) -> e.setStroke(value.getKey(), value.getValue()),
                e -> new AbstractMap.SimpleEntry<>(stroke, color), ModelingModelEvent.APPEARANCE_CHANGED);
    }

    @Override
    public UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean proportional)
            throws IllegalArgumentException, NullPointerException {
        if (proportional) {
            // Keeps the route and lays only the ends on the outlines.
            RefreshEdgeEdit edit = new RefreshEdgeEdit(this, edges, defaultErrorHandler);
            edit.refreshEdges();
            return perform(edit, ModelingModelEvent.EDGES_CHANGED, null);
        }
        // Otherwise the router's default route between the two outlines replaces the points; an
        // edge without a router keeps its own points, giving an edit that changes nothing.
        return changeEdges(edges, DefaultModelingModel::pointsOf, DefaultModelingModel::setPoints,
                e -> e.getEdgeRouter() == null ? pointsOf(e)
                        : e.getEdgeRouter().getDefaultControlPoints(outline(e.getFrom()), outline(e.getTo())),
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, Color color)
            throws IllegalArgumentException, NullPointerException {
        return changeEdges(edges, MTCompleteEdge::getLabelColor, MTCompleteEdge::setLabelColor,
                e -> color, ModelingModelEvent.APPEARANCE_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, Font font)
            throws IllegalArgumentException, NullPointerException {
        return changeEdges(edges, MTCompleteEdge::getLabelFont, MTCompleteEdge::setLabelFont,
                e -> font, ModelingModelEvent.APPEARANCE_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, String title)
            throws IllegalArgumentException, NullPointerException {
        return setEdgeTitle(edge, language, title);
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, String title)
            throws IllegalArgumentException, NullPointerException {
        Objects.requireNonNull(title);
        // A null title throws before the edit is built.
        return changeEdges(Collections.singletonList(edge), e -> e.getTitle(language),
                (e, t) -> e.setTitle(language, t), e -> title, ModelingModelEvent.TITLE_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType edgeType) {
        // Every edge must pass as if it were being created anew with its current ends; the first
        // refusal throws, and no edge changes.
        for (MTCompleteEdge edge : edges) {
            ModelingRules.Result r = canCreateEdge(edgeType, edge.getFrom(), edge.getTo(), null);
            if (!r.isOk()) {
                throw new ValidationException(r);
            }
        }
        return changeEdges(edges, MTCompleteEdge::getType, MTCompleteEdge::setType, e -> edgeType,
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit clearControlPoints(MTCompleteEdge edge) {
        // The new value is found by altering the edge's path for a moment and then putting the old
        // points back, so the edge is unchanged until the edit saves. A path [a, b, c, d] keeps
        // only a and d, laid again on the outlines; an empty path passes an empty list to
        // updateEndpoints.
        return changeEdges(Collections.singletonList(edge), DefaultModelingModel::pointsOf,
                DefaultModelingModel::setPoints,
                e -> {
                    // Only the two ends are kept, laid again on the outlines.
                    List<Point> points = pointsOf(e);
                    List<Point> ends = new ArrayList<>();
                    if (!points.isEmpty()) {
                        ends.add(points.get(0));
                        ends.add(points.get(points.size() - 1));
                    }
                    e.getPath().updateEndpoints(ends, outline(e.getFrom()), outline(e.getTo()));
                    List<Point> result = pointsOf(e);
                    setPoints(e, points);
                    return result;
                },
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter) {
        // The router and its default points travel as one value, so undo brings back both the old
        // router and the old route; edgeRouter must not be null, since its default points are
        // asked for.
        return changeEdges(Collections.singletonList(edge),
                e -> new AbstractMap.SimpleEntry<>(e.getEdgeRouter(), pointsOf(e)),
                (e, value) -> {
                    e.setEdgeRouter(value.getKey());
                    setPoints(e, value.getValue());
                },
                e -> new AbstractMap.SimpleEntry<>(edgeRouter,
                        edgeRouter.getDefaultControlPoints(outline(e.getFrom()), outline(e.getTo()))),
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] selectedPoints,
            Point pointLocation) {
        // selectedPoints holds the two ends of the pressed segment. The new point goes before the
        // second end, or else after the first; if neither is found, or the index comes out 0, it
        // goes before the last point, so the first point always stays first. Points [a, b, c] with
        // [b, c] selected give [a, b, p, c].
        return changeEdges(Collections.singletonList(edge), DefaultModelingModel::pointsOf,
                DefaultModelingModel::setPoints,
                e -> {
                    // The new point goes between the two ends of the selected segment.
                    List<Point> points = pointsOf(e);
                    int index = points.indexOf(selectedPoints[1]);
                    if (index < 0) {
                        index = points.indexOf(selectedPoints[0]) + 1;
                    }
                    if (index <= 0) {
                        index = Math.max(points.size() - 1, 0);
                    }
                    points.add(index, new Point(pointLocation));
                    return points;
                },
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean hideArrow)
            throws IllegalArgumentException, NullPointerException {
        return changeEdges(edges, MTCompleteEdge::isHideArrows, MTCompleteEdge::setHideArrows,
                e -> hideArrow, ModelingModelEvent.APPEARANCE_CHANGED);
    }

    /**
     * Turns the labels of edges between lying along their line and lying level.
     *
     * @param edges the edges whose labels turn
     * @return the edit
     */
    public UndoableEdit toggleEdgeLabelRotation(Collection<MTCompleteEdge> edges) {
        // Each edge flips on its own, so in a mixed selection the labels along their lines turn
        // level and the level ones turn along their lines.
        return changeEdges(edges, MTCompleteEdge::isLabelAlongLine, MTCompleteEdge::setLabelAlongLine,
                e -> !e.isLabelAlongLine(), ModelingModelEvent.APPEARANCE_CHANGED);
    }

    @Override
    public UndoableEdit reverseDirection(Selection selectedEdges) {
        // Ends and points travel as one value, so undo swaps both back; the reversed point list
        // keeps the path's shape, starting at the new source.
        List<MTCompleteEdge> edges = new ArrayList<>(selectedEdges.getEdges());
        return changeEdges(edges,
                e -> new EdgeEnds(e.getFrom(), e.getTo(), pointsOf(e)),
                (e, ends) -> {
                    e.setEnds(ends.from, ends.to);
                    setPoints(e, ends.points);
                },
                e -> {
                    List<Point> reversed = pointsOf(e);
                    Collections.reverse(reversed);
                    return new EdgeEnds(e.getTo(), e.getFrom(), reversed);
                },
                ModelingModelEvent.EDGES_CHANGED);
    }

    @Override
    public UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges) {
        // Refreshed and saved directly rather than through perform, so that the event can go
        // through onEventThread and a worker thread may call this.
        RefreshEdgeEdit edit = new RefreshEdgeEdit(this, edges, defaultErrorHandler);
        edit.refreshEdges();
        edit.save();
        onEventThread(() -> fireModelChanged(ModelingModelEvent.EDGES_CHANGED, null, false));
        return edit;
    }

    // </editor-fold>

    /**
     * The two ends of an edge with its path, as reversing it changes them.
     */
    private static final class EdgeEnds {

        private final MTCompleteVertex from;
        private final MTCompleteVertex to;
        private final List<Point> points;

        private EdgeEnds(MTCompleteVertex from, MTCompleteVertex to, List<Point> points) {
            this.from = from;
            this.to = to;
            this.points = points;
        }
    }

    /**
     * The outcome of a change of symbol type.
     */
    private static final class TypeChangeResult implements SymbolTypeChangeResult {

        private final ModelingRules.Result result;
        private final MTCompleteSymbol ruleBreakingSymbol;
        private final MTModelHeader ruleBreakingModel;

        private TypeChangeResult(ModelingRules.Result result, MTCompleteSymbol ruleBreakingSymbol,
                MTModelHeader ruleBreakingModel) {
            this.result = result;
            this.ruleBreakingSymbol = ruleBreakingSymbol;
            this.ruleBreakingModel = ruleBreakingModel;
        }

        @Override
        public ModelingRules.Result result() {
            return result;
        }

        @Override
        public boolean isTimeout() {
            // Always false, since every check here runs to completion before the result is built.
            return false;
        }

        @Override
        public MTCompleteSymbol getRuleBreakingSymbol() {
            return ruleBreakingSymbol;
        }

        @Override
        public MTModelHeader getRuleBreakingModel() {
            return ruleBreakingModel;
        }
    }
}
