/*
 * Builds a panel of non-floating tool bars from groups of modeling actions and lets number keys
 * pick tools. setupToolBar turns each top-level group into a JToolBar. A button backed by several
 * actions gets wrapper actions and a linked drop-down that opens ToolPreferences. Buttons in
 * groups flagged for number keys are stored by key position in actionMap, and their wrappers are
 * chained in nextActions so selectWithKey can cycle them. setupToolBar must run before
 * selectWithKey, since only it creates the two maps.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.gui.ToolPreferences;
import se.pelrabex.mt.ui.buttons.UIToolButton;
import se.pelrabex.mt.ui.layouts.UIToolBarLayout;

/**
 * Class that handles adding of edit tools to edit toolbar.
 */
public class ModelingToolbar extends JPanel {

	/**
	 * Gap in pixels between buttons and around the panel border; GROUP_SPACING closes each button
	 * run.
	 */
	private static final int BUTTON_SPACING = 2;
	private static final int GROUP_SPACING = 8;
	
	/**
	 * Key stroke from the previous selectWithKey call; if the next call repeats it, the tool at
	 * that position advances.
	 */
	private KeyStroke lastKeyStroke;
	private long lastKeyStrokeTime = System.currentTimeMillis();
    
	/**
	 * Maps a key position from 1 to 20 to the action its button currently runs; updated as
	 * repeated presses cycle wrappers.
	 */
	private Map<Integer,Action> actionMap;
	/**
	 * Links each wrapper to the next of the same button, the last back to the first.
	 */
	private Map<Action, Action> nextActions;
	private ResourceBundle langBundle;
	
	/**
	 * Creates a new modeling toolbar.
	 * @param langBundle the bundle used for localized tooltip texts
	 */
	public ModelingToolbar(ResourceBundle langBundle) {
		this.langBundle = langBundle;
		setLayout(new UIToolBarLayout(0));
		setBorder(BorderFactory.createEmptyBorder(BUTTON_SPACING,BUTTON_SPACING,BUTTON_SPACING,BUTTON_SPACING));
	}
	
	/**
	 * Fresh maps are created so no key binding from an earlier layout survives the rebuild.
	 */
	public void setupToolBar(List<ModelingActionGroup> groups) {
		removeAll();
		actionMap = new HashMap();
		nextActions = new HashMap();
		for (ModelingActionGroup group : groups) {	    	
	    	addToolBar(group.getChildren());
		}
		revalidate();
	}
	
	/**
	 * Only tells whether the stroke is one of the twenty number keys, plain or with Shift, not
	 * whether a tool is bound to it.
	 */
	public boolean isKeySelector(KeyStroke ks) {
		return keyMap.containsKey(ks);
	}
	
	/**
	 * Activates the tool bound to the key stroke. Repeating the same key stroke
	 * cycles to the next tool of the same button.
	 */
	public void selectWithKey(KeyStroke ks) {
		// Example: if the third button of a number-key group holds wrappers A, B and C, pressing 3
		// runs A, pressing 3 again runs B and stores it, and a third press runs C.
		Integer pos = keyMap.get(ks);
		if (pos != null && actionMap.containsKey(pos)) {
			Action action = actionMap.get(pos);
			long timeSinceLast = System.currentTimeMillis() - lastKeyStrokeTime;
			if (ks.equals(lastKeyStroke)) {
				if (nextActions.containsKey(action)) {
					action = nextActions.get(action);
					actionMap.put(pos, action);
				}
			}
			action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
		}
		// Recorded even for unbound keys, so pressing any other key in between breaks the repeat.
		lastKeyStroke = ks;
		lastKeyStrokeTime = System.currentTimeMillis();
	}
	
	/**
	 * The next press then runs the current tool instead of advancing.
	 */
	public void cancelSelect() {
		lastKeyStroke = null;
	}

    /**
     * A nested group becomes one button run using that group's number-key flag; a plain action
     * becomes a one-button run without number keys.
     */
    private void addToolBar(List<ModelingAction> actions) {
    	JToolBar toolBar = new JToolBar();
    	toolBar.setFloatable(false);
    	toolBar.setOpaque(true);
    	add(toolBar);

    	for (ModelingAction action : actions) {
    		if (action instanceof ModelingActionGroup) {
    			boolean selectWithNumKeys = ((ModelingActionGroup) action).isSelectWithNumKeys();
    			addButtonGroup(toolBar, (((ModelingActionGroup)action).getChildren()), selectWithNumKeys);
    		} else {
    			addButtonGroup(toolBar, Arrays.asList(action), false);
    		}
    	}
    }

    /**
     * With number keys, entry i is bound to key position i + 1 and its tooltip shows that key.
     */
    private void addButtonGroup(JToolBar toolBar, List<ModelingAction> actions, boolean useNumKeys) {
    	UIToolButton prevButton = null;
     	for (int i = 0 ; i < actions.size() ; i++) { 
    		ModelingAction modelingAction = actions.get(i);
    		List<ModelingAction> subActions = modelingAction instanceof ModelingActionGroup ? ((ModelingActionGroup)modelingAction).getChildren()
    				: Arrays.asList(modelingAction);
    		Action action;
    		boolean lastButton = i == actions.size() - 1;
    		// First entry gets type 0, last 2, others 1; the block below adjusts the ends.
    		int buttonType = i == 0 ? 0 : (lastButton ? 
    				2 : 1);
    		// Determine the decorations for this button
    		int moreType = 3;
    		if (buttonType == 2 && subActions.size() > 1 && lastButton) {
    			buttonType = 1;
    			moreType = 5;
    		} else if (buttonType == 0 && subActions.size() > 1 && lastButton) {
    			buttonType = 0;
    			moreType = 5;
    		} else if (buttonType == 0 && subActions.size() == 1 && lastButton) {
    			buttonType = 4;
    		}
    		UIToolButton button;    		
    		if (subActions.size() == 1) {
    			action = subActions.get(0).getSwingAction();
    			String name = (String) action.getValue(Action.NAME);
    			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
    			String description = (String) action.getValue(Action.LONG_DESCRIPTION);
    			setNameAndTooltip(action, name, tooltip, description, useNumKeys ? i : -1);    			
    			toolBar.add(button = createToolButton(buttonType, action));
    		} else {
    			// The empty action is replaced by the first wrapper below; the button must exist
    			// first because the wrappers take it as their parent.
    			button = createToolButton(buttonType, new AbstractAction() {
    				public void actionPerformed(ActionEvent e) {
    					
    				}
    			});
    			List<Action> wrapperActions = createWrappers(subActions, button, useNumKeys ? i : -1);
    			for (int j=0; j<wrapperActions.size(); j++) {
    				// With three wrappers the links are 0 to 1, 1 to 2 and 2 back to 0.
    				int nextIndex = (j + 1) % wrapperActions.size();
    				nextActions.put(
                            wrapperActions.get(j),
                            wrapperActions.get(nextIndex));
    			}
    			button.setAction(action = wrapperActions.get(0));
    			Boolean hide = Boolean.TRUE.equals(modelingAction.getSwingAction().getValue("hideActionButton"));    			
    			if (!hide) {    				
    				toolBar.add(button);    				
    			} else {
    				// When hidden, the button is not added; the tool bar's most recently added
    				// component is removed instead, and the drop-down opens at the previous
    				// entry's button.
    				toolBar.remove(toolBar.getComponentCount() - 1);    				
    			}    			
    			UIToolButton moreButton = createToolButton(
                        moreType,
                        createShowToolPreferencesAction(
                                hide ? prevButton
                                        : button,
                                wrapperActions,
                                ((ModelingActionGroup) modelingAction)
                                        .isEnabled()));
    			moreButton.setLinkedButton(button);
    			toolBar.add(moreButton);
    			button.setLinkedButton(moreButton);
    		}
    		if (useNumKeys) {
    			// For a multi-action entry this is the first wrapper, which selectWithKey replaces
    			// as the user cycles.
    			actionMap.put(i + 1, action);    			
    		}
    		toolBar.add(Box.createHorizontalStrut(BUTTON_SPACING));
    		prevButton = button;
    	}		
		toolBar.add(Box.createHorizontalStrut(GROUP_SPACING));		    		    	   	
    }

    /**
     * On mouse entry the shared tooltip dismiss delay is saved in tooltipDelay and set to the
     * maximum; on exit the saved value is restored.
     */
    private UIToolButton createToolButton(int buttonType, Action action) {
    	UIToolButton button = new UIToolButton(buttonType, action);
    	button.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {
				tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
				// Keep tooltips visible while hovering a tool button.
				ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
			}
    		
    	});
    	return button;
    }
    
    /**
     * Running a wrapper runs its inner action, sets SELECTED_KEY true on that action and false on
     * its siblings, and makes the parent button show the wrapper. Name, tooltip, icon and enabled
     * state are copied once here; InnerAction lets the drop-down find the selection.
     */
    private List<Action> createWrappers(final List<ModelingAction> actions, final UIToolButton parent, final int acceleratorNumber) {
    	List<Action> wrappers = new ArrayList();
    	for (final ModelingAction ma : new ArrayList<ModelingAction>(actions)) {
    		final Action action = ma.getSwingAction();
    		AbstractAction wrapper = new AbstractAction() {
    			public void actionPerformed(ActionEvent e) {
    				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));    					
    				for (ModelingAction a : actions) {    						
    					a.getSwingAction().putValue(Action.SELECTED_KEY, a.getSwingAction() == action);    						
    				}
    				if (parent != null) {
    					parent.setAction(this);    						
    				}
    			}
    		};
			String name = (String) action.getValue(Action.NAME);
			String tooltip = (String) action.getValue(Action.SHORT_DESCRIPTION);
			String description = (String) action.getValue(Action.LONG_DESCRIPTION);
    		setNameAndTooltip(wrapper, name, tooltip, description, acceleratorNumber);
    		wrapper.putValue(Action.SMALL_ICON, action.getValue(Action.SMALL_ICON));
    		wrapper.putValue("InnerAction", action);
    		wrapper.setEnabled(action.isEnabled());
    		wrappers.add(wrapper);
    	}
    	return wrappers;
    }
    
    /**
     * A tooltip already starting with an html tag is kept as is. Otherwise an HTML paragraph is
     * built, 300 wide when a description follows after a blank line. The hint maps the zero-based
     * index to a key: 0 shows 1, 9 shows 0, 10 shows Shift + 1, 19 Shift + 0, matching keyMap; a
     * negative index adds none.
     */
    private void setNameAndTooltip(Action a, String name, String tooltip, String description, int acceleratorNumber) {
		a.putValue(Action.NAME, name);
		if (!tooltip.trim().startsWith("<html>")) { //$NON-NLS-1$
			StringBuilder tooltipBuilder = new StringBuilder();
			tooltipBuilder.append("<html>"). //$NON-NLS-1$
			append(description == null ? "<p>" : "<p width=\"300\">"). //$NON-NLS-1$ //$NON-NLS-2$
			append(tooltip);
			if (acceleratorNumber >= 0) {				
				if (acceleratorNumber > 9) {
					tooltipBuilder.append(" ("); //$NON-NLS-1$
					tooltipBuilder.append(langBundle.getString("Shift")); //$NON-NLS-1$
					tooltipBuilder.append(" + ");
				} else {
					tooltipBuilder.append(" ("); //$NON-NLS-1$					
				}
				tooltipBuilder.append((acceleratorNumber + 1) % 10);
				tooltipBuilder.append(")"); //$NON-NLS-1$
			}
			if (description != null) {
				description = description.replace("\n", "<br>");
				tooltipBuilder.append("<br><br>"). //$NON-NLS-1$
				append(description);
			}
			tooltipBuilder.append("</p></html>"); //$NON-NLS-1$
			a.putValue(Action.SHORT_DESCRIPTION, tooltipBuilder.toString());
		} else {
			a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		}         	    	
	}
    
    /**
     * Opens ToolPreferences at the given button, preselecting the last wrapper whose inner action
     * is flagged selected, else the first. If the icon URL cannot be built, the error is logged
     * and the action has no icon.
     */
    private Action createShowToolPreferencesAction(final UIToolButton button, final List<Action> actions, boolean enabled) {
    	Action action = new AbstractAction() {
    		public void actionPerformed(ActionEvent e) {
    			Action selected =actions.get(0);
    			for (Action action : actions) {
    				if (Boolean.TRUE.equals(((Action)action.getValue("InnerAction")).getValue(Action.SELECTED_KEY))) {
    					selected = action;
    				}
    			}
    			ToolPreferences prefs = new ToolPreferences();
				prefs.show(button, actions, selected);
    		}    		
    	};
    	Icon dropDownArrow = null;
    	try {
			dropDownArrow = new ImageIcon(new URL("icon:16/dropdownarrow_small.png"));
		} catch (MalformedURLException ex) {
			Logger.getLogger(ModelingToolbar.class.getName()).log(Level.SEVERE, null, ex);
		}
    	action.putValue(Action.SMALL_ICON, dropDownArrow);
    	action.setEnabled(enabled);
    	return action;
    }
    
    private int tooltipDelay;
    
    /**
     * Keys 1 to 9 map to positions 1 to 9 and 0 to 10; with Shift they map to 11 to 20.
     */
    private static final Map<KeyStroke, Integer> keyMap = new HashMap();
    
    static {
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), 1);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0), 2);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0), 3);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0), 4);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0), 5);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0), 6);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0), 7);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0), 8);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, 0), 9);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), 10);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK), 11);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK), 12);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), 13);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK), 14);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK), 15);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK), 16);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK), 17);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK), 18);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK), 19);
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK), 20);    			
    }
}
