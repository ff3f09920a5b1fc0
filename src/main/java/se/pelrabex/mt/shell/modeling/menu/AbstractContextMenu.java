/*
 * Builds the right-click menu entries for a modeling canvas from the current selection of vertices
 * and edges. The static factory picks a subclass by selection shape, and each subclass assembles
 * its list in createModelingActionsImpl from the shared builders here. Every entry is a Swing
 * Action wrapped in a ModelingAction (or grouped in a ModelingActionGroup) whose handler forwards
 * to the controller. Checked states and enabled flags are computed once, when the menu is built,
 * from the selection and the cached editable flag. createModelingActions must run first, because
 * it stores the controller that nearly every builder and handler reads.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;

public abstract class AbstractContextMenu {

	/**
	 * The selection the menu was created for. Builders read it while the menu is built, and a few
	 * handlers read it again when clicked.
	 */
	protected Selection selection;
	/**
	 * Null until setController runs. The builders and action handlers dereference it without
	 * checks.
	 */
	protected DefaultModelingController controller;
	/**
	 * Cached result of getEditable(), taken once per setController call. It gates most entries.
	 */
	protected boolean editable;

	/**
	 * Loaded once, when the class is initialised. All menu labels and descriptions are looked up
	 * here by key.
	 */
	protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	protected AbstractContextMenu(Selection selection) {
		this.selection = selection;
	}

	/**
	 * Checks run in this order: empty, single edge, single vertex, multiple. The first match wins.
	 * If none matches, null is returned, so callers must handle a null menu.
	 */
	public static AbstractContextMenu create(Selection selection) {
		if (selection.isEmpty()) {
			return new EmptySelectionContextMenu(selection);
		} else if (selection.isSingleEdgeSelection()) {
			return new SingleEdgeSelectionContextMenu(selection);
		} else if (selection.isSingleVertexSelection()) {
			return new SingleVertexSelectionContextMenu(selection);
		} else if (selection.isMultipleSelection()) {
			return new MultipleSelectionContextMenu(selection);
		}
		return null;
	}
	
	public abstract String getTitle();

	/**
	 * Stores the controller and refreshes the editable flag before delegating. Calling
	 * createModelingActionsImpl directly would leave controller null for the builders.
	 */
	public List<ModelingAction> createModelingActions(DefaultModelingController controller, Point p) {
		setController(controller);
		return createModelingActionsImpl(p);
	}

	protected abstract List<ModelingAction> createModelingActionsImpl(Point p);
	
	
	/**
	 * Always contains exactly one entry, copy special, enabled unconditionally.
	 */
	protected List<ModelingAction> buildCopySpecialGroup() {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		actions.add(createCopySpecialAction(true));
		return actions;
	}

	/**
	 * Copy and cut also need at least one selected vertex, while copy special needs only the flag.
	 * For example, enabled=true with two edges and no vertices gives copy and cut disabled and
	 * copy special enabled. Cut is further ANDed with editable inside createCutAction.
	 */
	protected List<ModelingAction> buildCopyPasteGroup(boolean enabled) {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		actions.add(createCopyAction(enabled && getVertexCount() > 0));
		actions.add(createCopySpecialAction(enabled));
		actions.add(createCutAction(enabled && getVertexCount() > 0));
		return actions;
	}

	/**
	 * Restore size and lock proportions are always listed. Center-align appears only if some
	 * selected vertex has a visible label, and show-label only if some selected vertex has a
	 * hideable label.
	 */
	protected List<ModelingAction> buildAppearanceActions() {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		actions.add(createRestoreSizeAction());
		actions.add(createLockProportionsAction());
		if (hasVisibleVertexLabels())
			actions.add(createCenterAlignLabelAction());
		if (hasHideableVertexLabels()) 
			actions.add(createShowLabelAction());
		return actions;
	}

	/**
	 * The list order is the menu order. The layer entry is a submenu group rather than a single
	 * action.
	 */
	protected List<ModelingAction> buildPlacementActions() {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		actions.add(createAlignToGridAction());
		actions.add(createFreezeVertexAction());
		actions.add(createHolderAction());
		actions.add(createMakeOwnerAction());
		actions.add(createSwitchSymbolTypeAction());
		actions.add(createLayerActions());
		actions.add(createRemoveAction());
		return actions;
	}
	
	/**
	 * The order matters: editable is derived from the controller just stored.
	 */
	protected void setController(DefaultModelingController controller) {
		this.controller = controller;
		editable = getEditable();
	}
	
	/**
	 * Overridable hook for the editable flag. setController caches its result, while
	 * createLabelRotationToggle calls it directly.
	 */
	protected boolean getEditable() {
		return controller.isEditable();
	}	
	
	/**
	 * Icon names are resolved under "icon:o16/", and a null name leaves the action without an
	 * icon. A null shortcut leaves the accelerator unset.
	 */
	protected void populateAction(Action a, String name, String description, String icon, KeyboardShortcut sc, boolean enabled) {
		a.putValue(Action.NAME, name);
		a.putValue(Action.SHORT_DESCRIPTION, description);
		a.putValue(Action.SMALL_ICON, icon == null ? null : new ImageIcon(URLS.createURL("icon:o16/" + icon)));
		if (sc != null)
			a.putValue(Action.ACCELERATOR_KEY, sc.getKeyStroke());
		a.setEnabled(enabled);
	}

	protected abstract boolean isBreakdownEnabled();	

	protected int getVertexCount() {
		return selection.getVertices().size();
	}

	/**
	 * Counts vertices whose frozen flag is off. For example, three selected vertices with one
	 * frozen give 2.
	 */
	protected int getVertexCountNonFrozen() {
		int count = 0;
		for (MTCompleteVertex mv : selection.getVertices())
			if (!mv.isFrozen())
				count++;
		return count;
	}

	/**
	 * True as soon as any shape of the vertex's drawable (for its current bounds) has a
	 * transformable fill or stroke paint. A vertex without a drawable gives false.
	 */
	protected boolean isColorTransformable(MTCompleteVertex v) {
		Drawable drawable = v.getDrawable();
		if (drawable != null) {
			for (int i = 0; i < drawable.getShapeCount(v.getBounds()); i++) {
				if (drawable.isPaintTransformable(Drawable.PaintMode.FILL, i) ||
						drawable.isPaintTransformable(Drawable.PaintMode.STROKE, i)) return true;
			}
		}		
		return false;
	}	

	protected ModelingAction createShowArrow() {
		// The edges are copied into a new list at build time, so the click acts on the edges
		// selected when the menu opened.
		final List<MTCompleteEdge> edges = new ArrayList<MTCompleteEdge>(selection.getEdges());
		// hide stays true only if no selected edge has hidden arrows. For example, edges A (arrows
		// hidden) and B give false, so the checkbox shows unchecked and false is passed on click.
		boolean hide = true;
		for (MTCompleteEdge e : edges) {
			if (e.isHideArrows()) {
				hide = false;
				break;
			}
		}		
		// The anonymous class below can capture only a final local, and hide is reassigned in the
		// loop, so its value is copied here.
		final boolean usedHideToSatisfyCompiler = hide;
		
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setEdgeHideArrows(edges, usedHideToSatisfyCompiler);
			}
		};
		populateAction(a, langBundle.getString("Show_arrow(s)"), null, "graph_connection.png", null, editable);		
		a.putValue(AbstractAction.SELECTED_KEY, usedHideToSatisfyCompiler);
		return new ModelingAction(a);
	}
	
	/**
	 * Unlike cut, the enabled state comes only from the argument and does not consult editable.
	 */
	private ModelingAction createCopyAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.copy();				
			}
		};
		populateAction(a, langBundle.getString("Copy"), null, "copy.png", KeyboardShortcut.COPY, enabled);
		return new ModelingAction(a);		
	}
	
	protected ModelingAction createCopySpecialAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.copySpecial();
			}
		};
		populateAction(a, langBundle.getString("Copy_special"), null, "copy_new.png", KeyboardShortcut.COPY_SPECIAL, enabled);
		return new ModelingAction(a);		
	}
	
	protected ModelingAction createReverse() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.reverseEdgeDirection();				
			}
		};
		populateAction(a, langBundle.getString("edge.reverse"), null, "arrow_loop3.png", null, editable);
		return new ModelingAction(a);
	}
	
	/**
	 * Returns a bare Action rather than a ModelingAction. It reads getEditable() live instead of
	 * the cached field.
	 */
	public Action createLabelRotationToggle() {
		String name = langBundle.getString("relation.label.turn.with.edge.path");

		Action a = new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) { 
				controller.toggleEdgeLabelRotation();
			}
		};
		populateAction(a, name, null, "text_refresh.png", KeyboardShortcut.EDGE_LABEL_ROTATION, getEditable());

		// show selection state
		boolean allOn = true;
		// The toggle shows as on only when every selected edge keeps its label along the line.
		// With no edges selected it stays on.
		for (MTCompleteEdge edge : selection.getEdges()) {
			if (!edge.isLabelAlongLine()) {
				allOn = false;
				break;
			}
		}
		a.putValue(AbstractAction.SELECTED_KEY, allOn);

		return a;
	}	

	private ModelingAction createCutAction(boolean enabled) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.cut();				
			}
		};
		populateAction(a, langBundle.getString("Cut"), null, "cut.png", KeyboardShortcut.CUT, editable && enabled);
		return new ModelingAction(a);
	}	
	
	private ModelingAction createRestoreSizeAction() {		
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.setDefaultSize();
			}
		};
		populateAction(a, langBundle.getString("Set_default_size"), langBundle.getString("Set_the_size_of_this_symbol_to_default_size"), "fit_to_size.png", null, editable && getVertexCount() > 0);
		return new ModelingAction(a);
	}
	
	private ModelingAction createLockProportionsAction() {		
		// Checked only if every selected vertex has locked proportions. An empty selection leaves
		// it checked, but then the action is disabled by the vertex-count test.
		boolean allLocked = true;
		for (MTCompleteVertex mv : selection.getVertices()){
			if (!mv.isLockedProportions()) {
				allLocked = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.lockProportions();
			}
		};
		populateAction(a, langBundle.getString("Constrain_Proportions"), langBundle.getString("Lock_the_ratio_of_width_to_height"), "lock.png", null, editable && getVertexCount() > 0);
		a.putValue(AbstractAction.SELECTED_KEY, allLocked);
		return new ModelingAction(a);		
	}
	
	private ModelingAction createCenterAlignLabelAction() {
		// Same all-vertices rule as lock proportions, applied to centered labels.
		boolean allCentered = true;
		for (MTCompleteVertex mv : selection.getVertices()){
			if (!mv.isCenterLabel()) {
				allCentered = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.centerAlignLabel();
			}
		};
		populateAction(a, langBundle.getString("Center_align_label"), langBundle.getString("Center_the_label_over_the_symbol"), "text_align_center.png", KeyboardShortcut.CENTER_ALIGN_LABEL, editable && getVertexCount() > 0);
		a.putValue(AbstractAction.SELECTED_KEY, allCentered);
		return new ModelingAction(a);
	}
	
	private ModelingAction createAlignToGridAction() {		
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.alignToGrid();
			}
		};
		// Also requires the grid to be switched on, in addition to editable and a non-empty vertex
		// selection.
		populateAction(a, langBundle.getString("Align_to_grid"), langBundle.getString("Snap_selection_to_grid"), "table.png", KeyboardShortcut.SNAP_TO_GRID, Grid.instance().isOn() && editable && getVertexCount() > 0);
		return new ModelingAction(a);		
	}
	
	private ModelingAction createFreezeVertexAction() {		
		// Checked only when every selected vertex is already frozen.
		boolean freezed = true;
		for (MTCompleteVertex mv : selection.getVertices()){
			if (!mv.isFrozen()) {
				freezed = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.freeze();
			}
		};
		populateAction(a, langBundle.getString("Freeze"), langBundle.getString("Freezing_the_symbol_so_that_it_can_not_be_moved."), "snowflake.png", KeyboardShortcut.FREEZE, editable && getVertexCount() > 0);
		a.putValue(AbstractAction.SELECTED_KEY, freezed);
		return new ModelingAction(a);
	}
	
	private ModelingAction createHolderAction() {		
		// Checked only when every selected vertex is a holder.
		boolean holder = true;
		for (MTCompleteVertex mv : selection.getVertices()){
			if (!mv.isHolder()) {
				holder = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.holder();
			}
		};
		populateAction(a, langBundle.getString("Holder"), langBundle.getString("When_this_symbol_is_moved_symbols_on_top_of_it_will_also_be_moved."), "box_closed.png", null, editable && getVertexCount() > 0);
		a.putValue(AbstractAction.SELECTED_KEY, holder);
		return new ModelingAction(a);
	}
	
	private ModelingAction createShowLabelAction() {		
		// Checked only when every selected vertex shows its label. An empty string is passed as
		// the description instead of null.
		boolean showLabel = true;
		for (MTCompleteVertex mv : selection.getVertices()){
			if (!mv.isShowLabel()) {
				showLabel = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.showLabels();
			}
		};
		populateAction(a, langBundle.getString("Show_Label"), "", "text_view.png", null, editable && getVertexCount() > 0);
		a.putValue(AbstractAction.SELECTED_KEY, showLabel);
		return new ModelingAction(a);		
	}
	
	private ModelingAction createMakeOwnerAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.makeOwner();
			}
		};
		populateAction(a, langBundle.getString("Make_owner"), langBundle.getString("Make_this_symbol_the_owner_of_the_object"), "hand_card.png", null, editable && getVertexCount() > 0);
		return new ModelingAction(a);
	}
	
	/**
	 * The parameter shadows the editable field, so callers decide the enabled state themselves.
	 */
	protected ModelingAction createPropertiesAction(boolean editable) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.properties();
			}
		};
		populateAction(a, langBundle.getString("Properties..."), null, "information.png", KeyboardShortcut.PROPERTIES, editable);
		return new ModelingAction(a);
	}	

	/**
	 * Builds a submenu for one breakdown of a vertex, with open and remove entries. A non-null
	 * prefix is joined to the title with a space, so prefix "A1" and title "Flow" give "A1 Flow".
	 * The open entry is disabled when the model is the one currently shown.
	 */
	protected ModelingAction createModelBreakdownAction(final MTCompleteVertex mv, final MTModelHeader model, boolean editable) {				
		String title = model.getTitle();
		if (model.getPrefix() != null)
			title = model.getPrefix() + " " + title;
		
		ModelingActionGroup group = new ModelingActionGroup(title, controller.getDrawableIconFactory().createDrawableIcon(model.getType(), new Dimension(16, 16)), true);

		group.addModelingAction(createOpenAction(model, langBundle.getString("Breakdowns.open"), new ImageIcon(URLS.createURL("icon:o16/magnifying_glass.png"))));

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Removes the breakdown from the vertex's symbol, not from the vertex itself.
				controller.removeBreakdown(mv.getSymbol(), model);
			}
		};
		a.putValue(Action.NAME, langBundle.getString("Breakdowns.remove"));
		a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/delete.png")));
		a.setEnabled(editable);
		group.addModelingAction(new ModelingAction(a));

		return group;			
		
	}
	
	/**
	 * Edge variant: uses the plain model title without a prefix, uses a different open icon, and
	 * removes the breakdown from the edge itself.
	 */
	protected ModelingAction createModelBreakdownAction(final MTCompleteEdge e, final MTModelHeader model, boolean editable) {		
		ModelingActionGroup group = new ModelingActionGroup(model.getTitle(), controller.getDrawableIconFactory().createDrawableIcon(model.getType(), new Dimension(16, 16)), true);

		group.addModelingAction(createOpenAction(model, langBundle.getString("Breakdowns.open"), new ImageIcon(URLS.createURL("icon:o16/view.png"))));

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				controller.removeBreakdown(e, model);
			}
		};
		a.putValue(Action.NAME, langBundle.getString("Breakdowns.remove"));
		a.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/delete.png")));
		a.setEnabled(editable);
		group.addModelingAction(new ModelingAction(a));

		return group;		
	}
	
	protected ModelingAction createNewBreakdownAction(boolean editable) {
		// When either condition fails, the group is returned disabled and with no children.
		boolean enabled = isBreakdownEnabled() && editable;
		ModelingActionGroup group = new ModelingActionGroup(langBundle.getString("Breakdowns.new"), new ImageIcon(URLS.createURL("icon:o16/plus.png")), enabled);
		if (enabled) {
			// create breakdown to:
			ModelingActionGroup toNewGroup = new ModelingActionGroup(enabled);
			group.addModelingAction(toNewGroup);

			// create breakdown to new model X
			for (final ModelType type : RepositoryConfigurationDudemeister.instance().getAllowedModels()) {
				AbstractAction a = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						controller.createBreakdown(type);					
					}
				};

				a.putValue(AbstractAction.NAME, type.getName());
				a.putValue(AbstractAction.SMALL_ICON, new _DrawableIcon(type, 16));
				toNewGroup.addModelingAction(new ModelingAction(a));							
			}								

			// existing breakdown options
			ModelingActionGroup toExistingGroup = new ModelingActionGroup(enabled);
			group.addModelingAction(toExistingGroup);
			Action a = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					WidgetFactory widgets = controller.getWidgetFactory();
					// The widget factory is checked again at click time, because the enabled state
					// below was fixed when the menu was built.
					if (widgets != null) {
						JDialog d = widgets.createChooserDialog(MTModelHeader.class, false, null, new ChooserDialogCallback<MTModelHeader>() {
							public void done(List<MTModelHeader> chosenValues) {
								// Only the first chosen model is used. Cancelling the dialog does
								// nothing.
								controller.createBreakdown(chosenValues.get(0));
							}

							public void cancelled() {
							}
						}, controller.getShell().getShellFrame(), true, true);
						d.setTitle(langBundle.getString("chooser.title.model"));
						d.setVisible(true);
					}
				}
			};
			a.putValue(AbstractAction.NAME, langBundle.getString("Break_down_to_existing_model..."));
			a.putValue(AbstractAction.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/document_empty_landscape.png")));
			a.setEnabled(controller.getWidgetFactory() != null);
			toExistingGroup.addModelingAction(new ModelingAction(a));
		}					
		return group;
	}
	
	/**
	 * Gated only by editable, not by vertex count, so it also applies when only edges are
	 * selected.
	 */
	protected ModelingAction createRemoveAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.remove();
			}
		};
		populateAction(a, langBundle.getString("Remove"), null, "delete.png", KeyboardShortcut.DELETE, editable);
		return new ModelingAction(a);
	}

	/**
	 * The clicked location is captured and handed to the controller when the action fires.
	 */
	protected ModelingAction createEditLabelAction(final Point location, boolean editable) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent ev) {
				controller.editLabel(location);
				
			}
		};
		populateAction(a, langBundle.getString("Edit_label") + "...", null, "pencil.png", KeyboardShortcut.EDIT_LABEL, editable);
		return new ModelingAction(a);
	}	
	
	/**
	 * Uses the symbol's title as the label and an icon drawn from its variant at 16 by 16.
	 */
	protected ModelingAction createOpenAction(final MTSymbolHeader s) {		
		return createOpenAction(s, s.getTitle(), controller.getDrawableIconFactory().createDrawableIcon(s.getVariant(), new Dimension(16, 16)));
	}
	
	protected ModelingAction createOpenAction(final MTSymbolHeader s, String label, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(s);
			}
		};
		a.putValue(Action.NAME, label);
		a.putValue(Action.SMALL_ICON, icon);
		return new ModelingAction(a);		
	}
	
	/**
	 * The icon is built from the image the document header supplies.
	 */
	protected ModelingAction createOpenAction(final MTDocumentHeader d) {
		return createOpenAction(d, d.getTitle(), new ImageIcon(d.getIcon()));
	}
	
	protected ModelingAction createOpenAction(final MTDocumentHeader d, String label, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(d);
			}
		};
		a.putValue(Action.NAME, label);
		a.putValue(Action.SMALL_ICON, icon);
		return new ModelingAction(a);		
	}
	
	protected ModelingAction createOpenAction(final MTModelHeader m) {
		return createOpenAction(m, m.getTitle(), controller.getDrawableIconFactory().createDrawableIcon(m.getType(), new Dimension(16, 16)));
	}
	
	protected ModelingAction createOpenAction(final MTModelHeader m, String label, Icon icon) {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.getShell().open(m);
			}
		};
		a.putValue(Action.NAME, label);
		a.putValue(Action.SMALL_ICON, icon);
		// Disabled when the target is the model currently loaded in the controller, so the entry
		// cannot reopen the model already shown.
		a.setEnabled(!m.equals(controller.getModel().getModelData()));	
		return new ModelingAction(a);		
	}
	
	/**
	 * True if at least one selected vertex has a hideable label. An empty selection gives false.
	 */
	private boolean hasHideableVertexLabels() {
		for (MTCompleteVertex mv : selection.getVertices())
			if (controller.getModel().isLabelHideable(mv))
				return true;
		return false;
	}	
	
	/**
	 * True if at least one selected vertex has a visible label. An empty selection gives false.
	 */
	private boolean hasVisibleVertexLabels() {
		for (MTCompleteVertex mv : selection.getVertices())
			if (controller.getModel().isLabelVisible(mv))
				return true;
		return false;
	}

	private ModelingAction createLayerActions() {
		// The whole submenu is disabled without edit rights or selected vertices. Its children are
		// gated only by editable.
		ModelingActionGroup group = new ModelingActionGroup(langBundle.getString("Move_to_layer"), new ImageIcon(URLS.createURL("icon:o16/layers.png")), editable && getVertexCount() > 0);
		List<MTLayerType> types = controller.getModel().getLayerTypes();
		// Layer types are added in reverse list order, so types [L0, L1, L2] appear as L2, L1, L0.
		for (int i = types.size() - 1; i >= 0; i--)
			group.addModelingAction(createChangeToLayerAction(types.get(i)));
		return group;
	}

	private ModelingAction createChangeToLayerAction(final MTLayerType layerType) {
		// find out if all is already on this layer
		boolean sameLayer = true;
		for (MTCompleteVertex mv : selection.getVertices()) {
			if (!mv.getLayer().getLayerType().equals(layerType)) {
				sameLayer = false;
				break;
			}
		}
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveToLayer(layerType);
			}
		};
		populateAction(a, layerType.getTitle(), null, null, null, editable);
		a.putValue(AbstractAction.SELECTED_KEY, sameLayer);
		return new ModelingAction(a);		
	}	

	private ModelingAction createSwitchSymbolTypeAction() {
		// Enabled only if the symbol behind every selected vertex is editable, in addition to the
		// general edit and vertex-count checks.
		boolean allSymbolsEditable = true;
		for (MTCompleteVertex mv : selection.getVertices()) {
			if (!mv.getSymbol().getEditState().isEditable()) {
				allSymbolsEditable = false;
				break;
			}
		}

		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.switchSymbolType();
			}
		};
		populateAction(a, langBundle.getString("Change_Symbol_Type..."), null, "objects_exchange.png", KeyboardShortcut.SWITCH_SYMBOL, editable  && allSymbolsEditable && getVertexCount() > 0);
		return new ModelingAction(a);
	}		
	
	protected ModelingAction createSwitchEdgeTypeAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Reads the selected edges when clicked, not when the menu was built, unlike
				// createShowArrow's copied list.
				controller.editEdges(selection.getEdges(), null, false);
			}
		};
		// Shares the SWITCH_SYMBOL shortcut with the symbol-type action.
		populateAction(a, langBundle.getString("Change_Relation_Type..."), null, "graph_connection.png", KeyboardShortcut.SWITCH_SYMBOL, editable);
		return new ModelingAction(a);
	}	
}
