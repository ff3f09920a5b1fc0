/*
 * Builds the right-click menu for a selection that may hold several items. It offers edge-only
 * actions when no vertex is selected and vertex actions otherwise. The constructor folds every
 * selected vertex's read permission for the current user into one flag, which is passed to the
 * copy/paste group, while the inherited editable flag is passed to the other groups.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;

class MultipleSelectionContextMenu extends AbstractContextMenu {

	/**
	 * Starts true so a selection without vertices counts as readable; one unreadable vertex makes
	 * it false, e.g. three vertices of which one is unreadable give false.
	 */
	private boolean symbolReadable = true;

	MultipleSelectionContextMenu(Selection s) {
		super(s);

		MTUser u = ExtensionFramework.getStore().getCurrentUser();
		for (MTCompleteVertex v : selection.getVertices()) {
			if (!v.getSymbol().canUserRead(u)) {
				symbolReadable = false;
			}
		}
	}

	public String getTitle() {
		if (selection.getVertices().isEmpty()) {
			return langBundle.getString("Relations");
		} else {
			return langBundle.getString("Objects");
		}
	}

	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		// No vertices means the selection holds only edges, so only relation actions are offered:
		// copy special, edge type, reverse, arrow, label rotation and remove.
		if (selection.getVertices().isEmpty()) {
			actions.add(new ModelingActionGroup(Arrays.asList(createCopySpecialAction(editable)), editable));

			ModelingActionGroup g1 = new ModelingActionGroup(editable);
			g1.addModelingAction(createSwitchEdgeTypeAction());
			g1.addModelingAction(createReverse());
			g1.addModelingAction(createShowArrow());
			g1.addModelingAction(new ModelingAction(createLabelRotationToggle()));

			actions.add(g1);
			actions.add(createRemoveAction());
		} else {
			actions.add(createAlignAction());
			actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), editable));
			actions.add(new ModelingActionGroup(buildAppearanceActions(), editable));
			actions.add(new ModelingActionGroup(buildPlacementActions(), editable));
			actions.add(new ModelingAction(buildFillAction()));
		}
		return actions;
	}

	protected ModelingAction createAlignAction() {
		ModelingActionGroup g = new ModelingActionGroup(true);

		Action a = new AbstractAction(langBundle.getString("AlignEditor.align")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.showAlignEditor(true);
			}
		};
		// Enabled only when editable and more than one vertex is not frozen: with three selected
		// vertices of which two are frozen the count is 1 and aligning is disabled.
		populateAction(a, langBundle.getString("AlignEditor.align"), null, "table_selection_row.png", KeyboardShortcut.ALIGN, editable
				&& getVertexCountNonFrozen() > 1);
		g.addModelingAction(new ModelingAction(a));
		return g;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return false;
	}

	private Action buildFillAction() {
		String title = langBundle.getString("Fill");

		Action action = new AbstractAction(title) {
			public void actionPerformed(ActionEvent e) {
				controller.fill();
			}
		};

		// Fill needs exactly two selected vertices plus the controller's own canFill check; one or
		// three vertices leave it disabled.
		populateAction(action, title, null, null, KeyboardShortcut.OBJECT_FILL, editable && getVertexCount() == 2 && controller.canFill());

		return action;
	}
}
