/*
 * Builds the right-click menu for one selected vertex. Its actions depend on the inherited
 * editable flag and on the current user's edit and read rights on the vertex's symbol, which the
 * constructor captures once. Provider actions come first, except those of the swimlane provider,
 * which are moved into the appearance group. Breakdowns, participating models and custom relations
 * are loaded lazily when their submenus open; custom relations run repository lists keyed by the
 * symbol's type and show at most 25 results per list, sorted by title.
 */
package se.pelrabex.mt.shell.modeling.menu;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.tpp2.interpreter.generation.DataType;

class SingleVertexSelectionContextMenu extends AbstractContextMenu {

	/**
	 * Upper bound on the rows read from one list query; rows past it are never fetched from the
	 * iterator.
	 */
	private static final int MAX_LIST_RESULTS = 25;

	private MTCompleteVertex vertex;

	private boolean symbolEditable;

	private boolean symbolReadable;

	SingleVertexSelectionContextMenu(Selection s) {
		super(s);
		// Only the first vertex is used; the selection must hold at least one vertex or next()
		// throws NoSuchElementException.
		vertex = selection.getVertices().iterator().next();

		MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
		// Both rights are read once here, so a change of edit state or permissions after the menu
		// is built is not reflected in it.
		symbolEditable = vertex.getSymbol().getEditState().isEditable();
		symbolReadable = vertex.getSymbol().canUserRead(currentUser);
	}

	public String getTitle() {
		return langBundle.getString("Object");
	}

	@SuppressWarnings("deprecation")
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		ModelingActionProvider swimlaneProvider = null;

		for (ModelingActionProvider prov : ExtensionFramework.getServices(ModelingActionProvider.class)) {
			// The swimlane provider is recognised by its class name string, so no compile-time
			// reference to its class is needed; its actions are held back and added to the
			// appearance group below instead of the top of the menu.
			if ("se.pelrabex.swimlane.ui.ActionProvider".equals(prov.getClass().getName())) {
				swimlaneProvider = prov;
			} else {
				List<ModelingAction> providerActions = prov.getActionsForCompleteVertex(vertex, controller.getViewComponent(), p);
				for (ModelingAction ma : providerActions) {
					// Same error-handler tagging as on the edge menu, so provider actions report
					// through the model's default handler.
					ma.getSwingAction().putValue("error-handler", controller.getModel().getDefaultErrorHandler());
					actions.add(ma);
				}
			}
		}

		actions.add(new ModelingActionGroup(buildBreakdownAndPropertiesGroup(p), editable));
		actions.add(new ModelingActionGroup(buildRelationsGroup(), editable));
		actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), editable));

		// The list returned by buildAppearanceActions is appended to, so it must be modifiable;
		// the appearance editor is offered only for vertices that isColorTransformable accepts.
		List<ModelingAction> vertexActions = buildAppearanceActions();
		if (isColorTransformable(vertex)) {
			vertexActions.add(createAppearanceAction());
		}
		vertexActions.add(createImageActions());

		if (swimlaneProvider != null) {
			vertexActions.addAll(swimlaneProvider.getActionsForCompleteVertex(vertex, controller.getViewComponent(), p));
		}

		actions.add(new ModelingActionGroup(vertexActions, editable));

		List<ModelingAction> ps = buildPlacementActions();
		// Inserted at index 0 so the order submenu (forward, to front, backward, to back) leads
		// the placement group; this also needs a modifiable list.
		ps.add(0, createOrderActions());
		actions.add(new ModelingActionGroup(ps, editable));

		return actions;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		// A vertex whose symbol is itself a breakdown symbol reports breakdown as disabled; any
		// other vertex reports it enabled.
		return !vertex.isBreakdownSymbol();
	}

	private ModelingAction createImageActions() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.showImageEditor();
			}
		};
		String title = langBundle.getString("Image") + "...";

		populateAction(a, title, null, "photo_landscape.png", null, editable);

		return new ModelingAction(a);
	}

	private ModelingAction createOrderActions() {
		return new ModelingActionGroup(langBundle.getString("VertexContextMenu.order"), new ImageIcon(URLS.createURL("icon:o16/front.png")), Arrays.asList(
				createMoveForwardAction(), createMoveToFrontAction(), createMoveBackwardAction(), createMoveToBackAction()), editable);
	}

	private ModelingAction createMoveForwardAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveForward();
			}
		};
		populateAction(a, langBundle.getString("Move_forward"), langBundle.getString("Move_this_symbol_above_other_symbols"), "front.png", null, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createMoveToFrontAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveToFront();
			}
		};
		populateAction(a, langBundle.getString("Move_to_front"), langBundle.getString("Move_this_symbol_above_all_other_symbols"), "front.png", null, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createMoveBackwardAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveBackward();
			}
		};
		populateAction(a, langBundle.getString("Move_backward"), langBundle.getString("Move_this_symbol_below_other_symbols"), "back.png", null, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createMoveToBackAction() {
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.moveToBack();
			}
		};
		populateAction(a, langBundle.getString("Move_to_back"), langBundle.getString("Move_this_symbol_below_all_other_symbols"), "back.png", null, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createAppearanceAction() {
		String title = langBundle.getString("Appearance") + "...";
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.editVertexAppearance();
			}
		};
		populateAction(a, title, null, "painters_palette.png", null, editable);
		return new ModelingAction(a);
	}

	private List<ModelingAction> buildBreakdownAndPropertiesGroup(final Point p) {
		List<ModelingAction> resultGroups = new ArrayList<ModelingAction>();

		resultGroups.add(createBreakdownsAction());
		// Label editing is gated by the symbol's own edit state and properties by read access, not
		// by the menu's editable flag.
		resultGroups.add(createEditLabelAction(p, symbolEditable));
		resultGroups.add(createPropertiesAction(symbolReadable));

		return resultGroups;
	}

	private ModelingAction createBreakdownsAction() {
		Icon icon = new ImageIcon(URLS.createURL("icon:o16/nav_down.png"));
		final String title = langBundle.getString("Breakdowns.title");
		return new LazyModelingActionGroup(title, icon, true) {

			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> resultGroups = new ArrayList<ModelingAction>();
				// Unlike the edge menu, no header is skipped here, so every model found for the
				// symbol is listed.
				List<MTModelHeader> breakdownHeaders = vertex.getSymbol().findBreakdownHeaders();
				ModelingActionGroup models = new ModelingActionGroup(true);
				for (Iterator<MTModelHeader> it = breakdownHeaders.iterator(); it.hasNext();) {
					MTModelHeader m = it.next();
					// Breakdown entries and the new-breakdown action are enabled only when the
					// symbol is both editable and readable by the current user.
					ModelingAction ma = createModelBreakdownAction(vertex, m, (symbolEditable && symbolReadable));
					models.addModelingAction(ma);
				}
				// An empty model group is left out; the new-breakdown action is always present.
				if (!models.getChildren().isEmpty()) {
					resultGroups.add(models);
				}
				resultGroups.add(createNewBreakdownAction(symbolEditable && symbolReadable));
				return resultGroups;
			}
		};
	}

	private List<ModelingAction> buildRelationsGroup() {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();

		actions.add(createParticipatesInAction());
		if (RepositoryConfigurationDudemeister.instance().isLists()
				// Symbols in WEB_COMPONENT models get no custom relations.
				&& !vertex.getModel().getType().getID().equals("WEB_COMPONENT")) {
			actions.add(createCustomRelationsAction());
		}

		return actions;
	}

	private ModelingAction createParticipatesInAction() {
		return new LazyModelingActionGroup(langBundle.getString("Participates_in"), new ImageIcon(URLS.createURL("icon:o16/element_selection.png")), true) {

			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> result = new ArrayList<ModelingAction>();
				// Queried only when the submenu opens; each model the symbol appears in becomes an
				// open action, in the order the store returns them.
				for (MTModelHeader m : vertex.getSymbol().findParticipatesInModels()) {
					ModelingAction ma = createOpenAction(m);
					result.add(ma);
				}
				return result;
			}
		};
	}

	private ModelingAction createCustomRelationsAction() {

		// Built once per menu from the symbol's type ID and used, via toString, as the key for
		// finding lists for that type.
		final DataType symbolTypeForList = DataType.fromString("s@", vertex.getSymbol().getTypeID());

		return new LazyModelingActionGroup(langBundle.getString("ContextMenu.customRelations"), new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png")), true) {

			// Created once per submenu and shared by every list entry beneath it.
			private final Icon iconForCustomRelations = new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png"));

			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> result = new ArrayList<ModelingAction>();
				List<MTList> lists = controller.getRepository().findListsFor(symbolTypeForList.toString());

				// Sorted case-insensitively by title, e.g. "beta", "Alpha" becomes "Alpha",
				// "beta".
				Collections.sort(lists, new Comparator<MTList>() {

					@Override
					public int compare(MTList o1, MTList o2) {
						return o1.getTitle().compareToIgnoreCase(o2.getTitle());
					}
				});

				for (MTList list : lists) {
					result.add(createCustomRelationAction(list, iconForCustomRelations));
				}

				return result;
			}
		};
	}

	private ModelingAction createCustomRelationAction(final MTList list, final Icon listIcon) {
		// Each list is its own lazy submenu, so a list query runs only when the user opens that
		// list.
		return new LazyModelingActionGroup(list.getTitle(), listIcon, true) {
			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> result = new ArrayList<ModelingAction>();
				MTListHeader.ResultType resultType = list.getResultType();

				int i = 0;

				// Only DOCUMENT, SYMBOL and MODEL results produce entries; any other result type
				// leaves the submenu empty.
				switch (resultType) {
				case DOCUMENT:
					// The list receives one parameter, the symbol's numeric ID as a decimal
					// string.
					final MTIterator<MTDocumentHeader> documentIterator = list.execute(MTDocumentHeader.class, new String[] { Long.toString(vertex.getSymbol()
							.getID()) });

					List<MTDocumentHeader> documents = new ArrayList<MTDocumentHeader>();
					// i is post-incremented and checked before hasNext(), so the checks 0 to 24
					// pass and allow 25 rows, and the 26th check (25 < 25) fails; i is shared by
					// the cases but only one case runs.
					while ((i++) < MAX_LIST_RESULTS && documentIterator.hasNext()) {
						documents.add(documentIterator.next());
					}

					// Sorting happens after the cap, so the rows shown are the first 25 the
					// iterator yields, ordered by title, not the alphabetically first 25 of the
					// whole result.
					Collections.sort(documents, new Comparator<MTDocumentHeader>() {

						@Override
						public int compare(MTDocumentHeader o1, MTDocumentHeader o2) {
							return o1.getTitle().compareToIgnoreCase(o2.getTitle());
						}
					});

					for (MTDocumentHeader document : documents) {
						ModelingAction openDocumentAction = createOpenAction(document);
						result.add(openDocumentAction);
					}
					break;
				case SYMBOL:
					final MTIterator<MTSymbolHeader> symbolIterator = list
							.execute(MTSymbolHeader.class, new String[] { Long.toString(vertex.getSymbol().getID()) });

					List<MTSymbolHeader> symbols = new ArrayList<MTSymbolHeader>();
					// Same 25-row cap as the document case.
					while ((i++) < MAX_LIST_RESULTS && symbolIterator.hasNext()) {
						symbols.add(symbolIterator.next());
					}

					Collections.sort(symbols, new Comparator<MTSymbolHeader>() {

						@Override
						public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
							return o1.getTitle().compareToIgnoreCase(o2.getTitle());
						}
					});

					for (MTSymbolHeader symbol : symbols) {
						ModelingAction openSymbolAction = createOpenAction(symbol);
						result.add(openSymbolAction);
					}
					break;
				case MODEL:
					final MTIterator<MTModelHeader> modelIterator = list.execute(MTModelHeader.class, new String[] { Long.toString(vertex.getSymbol().getID()) });

					List<MTModelHeader> models = new ArrayList<MTModelHeader>();
					// Same cap and title sort as the other cases, here for models.
					while ((i++) < MAX_LIST_RESULTS && modelIterator.hasNext()) {
						models.add(modelIterator.next());
					}

					Collections.sort(models, new Comparator<MTModelHeader>() {

						@Override
						public int compare(MTModelHeader o1, MTModelHeader o2) {
							return o1.getTitle().compareToIgnoreCase(o2.getTitle());
						}
					});

					for (MTModelHeader model : models) {
						ModelingAction openModelAction = createOpenAction(model);
						result.add(openModelAction);
					}
					break;
				}

				return result;
			}
		};
	}
}
