/*
 * Builds the context menu shown when nothing is selected: a group with the two paste actions, then
 * the relation tool, then the properties entry, in that order. Each entry is a Swing Action that
 * forwards to a call on the inherited controller. populateAction gives each one its text from the
 * inherited langBundle, an icon, a keyboard shortcut and an enabled state. The paste entries
 * follow the clipboard state, and the relation tool and the paste group follow the inherited
 * editable flag.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;

/**
 * The context menu of the model itself, shown when nothing is selected: paste, paste as copy,
 * the relation tool and the model's properties.
 */
public class EmptySelectionContextMenu extends AbstractContextMenu {

	public EmptySelectionContextMenu(Selection selection) {
		super(selection);
	}

	@Override
	public String getTitle() {
		return langBundle.getString("EmptySelectionContextMenu.title");
	}

	@Override
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<ModelingAction>();
		// The clipboard is asked once, when the menu is built, so both paste actions share one
		// enabled state that is not refreshed while the menu stays open.
		boolean canPaste = controller.canPaste();

		Action paste = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.paste();
			}
		};
		populateAction(paste, langBundle.getString("EmptySelectionContextMenu.paste"), null,
				"clipboard_paste.png", KeyboardShortcut.PASTE, canPaste);

		Action pasteAsCopy = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.pasteAsCopy();
			}
		};
		populateAction(pasteAsCopy, langBundle.getString("EmptySelectionContextMenu.pasteAsCopy"),
				null, "clipboard_paste_new.png", KeyboardShortcut.PASTE_AS_COPY, canPaste);
		actions.add(new ModelingActionGroup(Arrays.asList(new ModelingAction(paste),
				new ModelingAction(pasteAsCopy)), editable));

		Action relation = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				controller.placeRelation();
			}
		};
		// The relation tool is enabled only when the model is editable, while the paste actions
		// themselves follow canPaste.
		populateAction(relation, langBundle.getString("EmptySelectionContextMenu.relation"), null,
				"line2.png", KeyboardShortcut.RELATION_TOOL, editable);
		actions.add(new ModelingAction(relation));

		actions.add(createPropertiesAction(true));
		return actions;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return false;
	}
}
