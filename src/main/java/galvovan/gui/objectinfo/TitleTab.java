package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;

/**
 * The tab that displays the symbols/model title
 */
public class TitleTab extends ObjectInfoTab {

	/** the table with text */
	private final static ResourceBundle langBundle = Babel.getInstance()
	        .getLanguageBundle();

	/**
	 * Static, so every tab instance shares the same two icons.
	 */
	private static final Icon lockedIcon = new ImageIcon(URLS
	        .createURL("icon:o24/lock.png"));
	private static final Icon unlockedIcon = new ImageIcon(URLS
	        .createURL("icon:o24/lock_open.png"));
	private final MouseListener ml;

	/**
	 * Default constructor
	 * 
	 * @param model
	 *            the model that is shown
	 */
	public TitleTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.Title, model);
		// The whole tab is the click target, not a single label.
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(this.ml = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (getModel().getCurrentObject() != null) {
					Shell shell = ExtensionFramework.getService(Shell.class);
					shell.edit(getModel().getCurrentObject(), 0, 0, "");
				}
			}
		});
	}

	/**
	 * Disable user interaction
	 */
	@Override
	public void disableUserInteraction() {
		setCursor(Cursor.getDefaultCursor());
		removeMouseListener(this.ml);
	}

	@Override
	public boolean isPreLoaded() {
		return true;
	}

	/**
	 * Provide the icon of the current model type or symbol variant
	 * 
	 * @return the icon, or null if there is no current object of a known type
	 */
	@Override
	public Icon getIcon() {
		// An object that is neither a complete model nor a complete symbol has no icon.
		if (getModel().getCurrentObject() == null)
			return null;
		else if (getModel().getCurrentObject() instanceof MTCompleteModel) {
			return new _DrawableIcon(((MTCompleteModel)getModel()
			        .getCurrentObject()).getType(), 16);
		} else if (getModel().getCurrentObject() instanceof MTCompleteSymbol) {
			return new _DrawableIcon(((MTCompleteSymbol)getModel()
			        .getCurrentObject()).getVariant(), 16);
		}
		return null;
	}

	/**
	 * Provide the title of the current model or symbol
	 * 
	 * @return the title, or null if there is no current object of a known type
	 */
	@Override
	public String getTitle() {
		// Same split as getIcon: objects of other types have no title.
		if (getModel().getCurrentObject() == null)
			return null;
		else if (getModel().getCurrentObject() instanceof MTCompleteModel)
			return ((MTCompleteModel)getModel().getCurrentObject()).getTitle();
		else if (getModel().getCurrentObject() instanceof MTCompleteSymbol)
			return ((MTCompleteSymbol)getModel().getCurrentObject()).getTitle();
		return null;
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		MTDataObject currentObject = getModel().getCurrentObject();
		// Rebuilt on each update. An object of another type leaves the panel empty but still
		// returns true.
		removeAll();
		setLayout(new BorderLayout());
		if (currentObject instanceof MTCompleteModel) {
			MTCompleteModel model = (MTCompleteModel)currentObject;
			addEditStateMessage(
					getIcon(model.getEditState()),
					getModelMessage(model.getEditState()));
		} else if (currentObject instanceof MTCompleteSymbol) {
			MTCompleteSymbol symbol = (MTCompleteSymbol)currentObject;
			addEditStateMessage(
					getIcon(symbol.getEditState()),
					getSymbolMessage(symbol.getEditState()));
		}
		revalidate();
		return true;
	}

	private void addEditStateMessage(Icon icon, String message) {
		// HTML lets long messages wrap inside the panel.
		JLabel text = new JLabel("<html>" + message + "</html>");
		text.setIcon(icon);
		text.setVerticalTextPosition(SwingConstants.CENTER);
		text.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		add(text, BorderLayout.CENTER);
	}

	private String getModelMessage(MTEditState state) {
		if (state == null)
			return "BUG!! No edit state. WHY?";
		// Order matters. Editable wins first, then missing permission, then a locked revision. A
		// state that matches none of these shows empty text.
		if (state.isEditable())
			return langBundle.getString("You_can_edit_this_model.");
		if (!state.hasWritePermission())
			return langBundle.getString("You_do_not_have_permissions_to_edit_this_model.");
		if (state.isRevisionLocked())
			return langBundle.getString("The_current_revision_of_the_model_is_locked.");
		return "";
	}

	private String getSymbolMessage(MTEditState state) {
		if (state == null)
			return "BUG!! No edit state. WHY?";
		if (state.isEditable())
			return langBundle.getString("You_can_edit_this_symbol.");
		if (!state.hasWritePermission())
			return langBundle.getString("You_do_not_have_permissions_to_edit_this_symbol.");
		if (state.isRevisionLocked())
			return langBundle.getString("The_current_revision_of_the_symbol_is_locked.");
		return "";
	}

	private Icon getIcon(MTEditState state) {
		// Without an edit state no icon is shown.
		if (state == null)
			return null;
		if (state.isEditable())
			return unlockedIcon;
		// Matches the message order. Open lock when editable, closed lock when permission is
		// missing or the revision is locked, no icon otherwise.
		if (!state.hasWritePermission() || state.isRevisionLocked())
			return lockedIcon;
		return null;
	}
}
