/*
 * Builds the right-click menu for one selected edge. Actions from every registered
 * ModelingActionProvider come first, each tagged with the model's default error handler. They are
 * followed by a breakdown and label group, a copy-special group, a group of edge editing actions
 * and the remove action. Breakdown targets are loaded only when their submenu is opened, and the
 * router submenu appears only when the controller offers more than one router.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.tools.URLS;

class SingleEdgeSelectionContextMenu extends AbstractContextMenu {

	private MTCompleteEdge edge;

	SingleEdgeSelectionContextMenu(Selection s) {
		super(s);
		// Only the first edge is used; the selection must hold at least one edge, since next() on
		// an empty iterator throws NoSuchElementException.
		edge = selection.getEdges().iterator().next();
	}

	public String getTitle() {
		return langBundle.getString("Relation");
	}

	@SuppressWarnings("deprecation")
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();

		for (ModelingActionProvider prov : ExtensionFramework.getServices(ModelingActionProvider.class)) {
			List<ModelingAction> providerActions = prov.getActionsForCompleteEdge(edge, controller.getViewComponent(), p);
			for (ModelingAction ma : providerActions) {
				// Stored under the "error-handler" key on the Swing action, so provider actions
				// carry the model's default error handler when run.
				ma.getSwingAction().putValue("error-handler", controller.getModel().getDefaultErrorHandler());
				actions.add(ma);
			}
		}

		actions.add(new ModelingActionGroup(buildBreakDownAndPropertiesGroup(p), editable));
		actions.add(new ModelingActionGroup(buildCopySpecialGroup(), editable));

		ModelingActionGroup g = new ModelingActionGroup(editable);
		g.addModelingAction(createAppearanceAction());
		g.addModelingAction(createNewControlPoint(p));
		g.addModelingAction(createClearEdge());
		g.addModelingAction(createSwitchEdgeTypeAction());
		g.addModelingAction(createReverse());
		g.addModelingAction(createShowArrow());
		// A single router leaves nothing to switch to, so the submenu is left out.
		if (controller.getEdgeRouters().size() > 1) {
			g.addModelingAction(createRouterGroup(controller.getEdgeRouters()));
		}
		g.addModelingAction(new ModelingAction(createLabelRotationToggle()));

		actions.add(g);
		actions.add(createRemoveAction());
		return actions;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return true;
	}

	private List<ModelingAction> buildBreakDownAndPropertiesGroup(final Point p) {
		List<ModelingAction> resultGroups = new ArrayList<ModelingAction>();
		resultGroups.add(createBreakdownsAction());
		resultGroups.add(createEditLabelAction(p, editable));
		return resultGroups;
	}

	private ModelingAction createBreakdownsAction() {
		Icon icon = new ImageIcon(URLS.createURL("icon:o16/nav_down.png"));
		final String title = langBundle.getString("Breakdowns.title");
		return new LazyModelingActionGroup(title, icon, true) {

			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> resultGroups = new ArrayList<ModelingAction>();
				// Runs when the submenu is opened, so the store is queried lazily rather than each
				// time the menu is built.
				List<MTModelHeader> breakdownHeaders = edge.findBreakdownHeaders();
				ModelingActionGroup models = new ModelingActionGroup(true);
				for (Iterator<MTModelHeader> it = breakdownHeaders.iterator(); it.hasNext();) {
					MTModelHeader m = it.next();
					// The model that contains the edge is skipped, so the edge never lists its own
					// model as a breakdown.
					if (!m.equals(edge.getModel())) {
						ModelingAction ma = createModelBreakdownAction(edge, m, editable);
						models.addModelingAction(ma);
					}
				}
				// An empty model group is dropped, but the new-breakdown action is always
				// appended, so the submenu is never empty.
				if (!models.getChildren().isEmpty()) {
					resultGroups.add(models);
				}
				resultGroups.add(createNewBreakdownAction(editable));
				return resultGroups;
			}
		};
	}

	private ModelingAction createClearEdge() {
		final AbstractAction clearEdgeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				controller.clearSelectedEdge();
			}
		};
		populateAction(clearEdgeAction, langBundle.getString("Clear_control_points"), langBundle.getString("Remove_all_control_points_from_selected_edges"),
				"graph_connection_delete.png", KeyboardShortcut.CLEAR_CONTROL_POINTS, editable);

		return new ModelingAction(clearEdgeAction);
	}

	private ModelingAction createNewControlPoint(final Point p) {
		final AbstractAction newControlPointAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// p is the point captured when the menu was built, so the control point is added
				// where the user right-clicked.
				controller.newControlPoint(p);
			}
		};
		populateAction(newControlPointAction, langBundle.getString("Add_control_point"), null, "graph_connection_add.png", null, editable);

		return new ModelingAction(newControlPointAction);
	}

	private ModelingAction createRouterGroup(Set<EdgeRouter> routers) {
		Icon icon = new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png"));
		ModelingActionGroup group = new ModelingActionGroup("Router", icon, editable);
		for (final EdgeRouter router : routers) {
			AbstractAction action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					controller.setEdgeRouterOnSelectedEdge(router);
				}
			};
			// Compares router IDs so the router already set on this edge is shown disabled; every
			// other router is enabled when the menu is editable.
			boolean enabled = editable && !router.getID().equals(edge.getEdgeRouter().getID());
			// Each entry is labelled with the router's name in the JVM default locale.
			populateAction(action, router.getName(Locale.getDefault()), null, null, null, enabled);
			group.addModelingAction(new ModelingAction(action));
		}
		return group;
	}

	private ModelingAction createAppearanceAction() {
		String title = langBundle.getString("Appearance") + "...";
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.editEdgeAppearance();
			}
		};
		populateAction(a, title, null, "painters_palette.png", null, editable);
		return new ModelingAction(a);
	}
}
