/*
 * Shows the owner, group, creation and modification details of the model's current object in a
 * two-column grid of caption labels and value labels, and lets a click anywhere on the tab open
 * the permissions editor. The tab reports itself as preloaded. updateInfo refreshes it by reading
 * the current object from the shared model rather than from its arguments, and fills the value
 * labels only when that object is a complete model or symbol. disableUserInteraction drops the
 * click listener and the hand cursor, which leaves the tab as a read-only display. Four private
 * helpers pick the matching getter for the two supported types.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;

public class PropertiesTab extends ObjectInfoTab {
	/**
	 * One bundle per class, looked up once when the class loads; every caption and the tab title
	 * come from it.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Value labels for column 1; update overwrites their text each time, and they start empty.
	 */
	private final JLabel owner = new JLabel();
	private final JLabel group = new JLabel();
	private final JLabel created = new JLabel();
	private final JLabel createdBy = new JLabel();
	private final JLabel modified = new JLabel();
	private final JLabel modifiedBy = new JLabel();
	/**
	 * Kept in a field so that disableUserInteraction removes the very listener instance that the
	 * constructor added.
	 */
	private final MouseListener ml;

	public PropertiesTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.Properties, model);
		setLayout(new GridBagLayout());
		// Each row pairs a caption in column 0, with zero horizontal weight, and a value label in
		// column 1, with weight 1.0. Only the value column stretches with the tab's width. Rows 0
		// to 5 follow the order of the label fields.
		add(new JLabel(langBundle.getString("Owner:_")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(owner, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(new JLabel(langBundle.getString("Group:_")), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(group, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		add(new JLabel(langBundle.getString("Created:_")), new GridBagConstraints(0, 2, 1, 1, 0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(created, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(new JLabel(langBundle.getString("Created_By:_")), new GridBagConstraints(0, 3, 1, 1, 0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(createdBy, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(
			new JLabel(langBundle.getString("Modified:")),
			new GridBagConstraints(0, 4, 1, 1, 0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		add(modified, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(new JLabel(langBundle.getString("Modified_by:")), new GridBagConstraints(0, 5, 1, 1, 0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(modifiedBy, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The hand cursor covers the whole tab because the listener below is attached to the panel
		// itself, not to one label.
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// clicking the tab opens the permissions editor for the current object
		addMouseListener(
			ml = new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					// The current object is read again at release time, so the editor opens
					// whatever the model holds at that moment. Nothing happens while the model has
					// no object. The Shell service is looked up afresh on each click.
					if (getModel().getCurrentObject() != null) {
						Shell shell = ExtensionFramework.getService(Shell.class);
						shell.edit(getModel().getCurrentObject(), 0, 0, "permissions");
					}
				}
			});
	}

	@Override
	public void disableUserInteraction() {
		// Both steps are needed: resetting only the cursor would still let clicks open the editor,
		// and removing only the listener would leave a misleading hand cursor.
		setCursor(Cursor.getDefaultCursor());
		removeMouseListener(ml);
	}

	@Override
	public boolean isPreLoaded() {
		return true;
	}

	@Override
	public String getTitle() {
		return langBundle.getString("Owner_and_group");
	}

	@Override
	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/users.png"));
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		// The data and resultSize arguments are ignored, and everything is read from the model's
		// current object; the tab reports content for a model or symbol and nothing otherwise.
		MTDataObject object = getModel().getCurrentObject();
		// For example, a document or any other MTDataObject subtype returns false and leaves the
		// labels showing the previous object's values.
		if (!(object instanceof MTCompleteModel) && !(object instanceof MTCompleteSymbol))
			return false;
		// Runs only after the type check, so the helpers below never reach their null branch from
		// here.
		update(object);
		return true;
	}

	private void update(MTDataObject object) {
		// Names are joined as first name, one space, last name; a first name "Ada" and last name
		// "Lund" show "Ada Lund". Each helper is called once for each part.
		owner.setText(getOwner(object).getFirstName() + " " + getOwner(object).getLastName());
		group.setText(getGroup(object).getTitle());
		// Creation and modification times are shown through StringUtil.dateTime.
		created.setText(StringUtil.dateTime(object.getCreated()));
		createdBy.setText(getCreatedBy(object).getFirstName() + " " + getCreatedBy(object).getLastName());
		modified.setText(StringUtil.dateTime(object.getLastModified()));
		modifiedBy.setText(getLastModifiedBy(object).getFirstName() + " " + getLastModifiedBy(object).getLastName());
	}

	/**
	 * All four helpers share one shape: cast to whichever of the two supported types matches, call
	 * its getter, and return null for any other type.
	 */
	private MTUserHeader getOwner(MTDataObject currentObject) {
		if (currentObject instanceof MTCompleteModel) {
			return ((MTCompleteModel) currentObject).getOwner();
		} else if (currentObject instanceof MTCompleteSymbol) {
			return ((MTCompleteSymbol) currentObject).getOwner();
		}
		return null;
	}

	private MTGroupHeader getGroup(MTDataObject currentObject) {
		if (currentObject instanceof MTCompleteModel) {
			return ((MTCompleteModel) currentObject).getGroup();
		} else if (currentObject instanceof MTCompleteSymbol) {
			return ((MTCompleteSymbol) currentObject).getGroup();
		}
		return null;
	}

	private MTUserHeader getCreatedBy(MTDataObject currentObject) {
		if (currentObject instanceof MTCompleteModel) {
			return ((MTCompleteModel) currentObject).getCreatedBy();
		} else if (currentObject instanceof MTCompleteSymbol) {
			return ((MTCompleteSymbol) currentObject).getCreatedBy();
		}
		return null;
	}

	private MTUserHeader getLastModifiedBy(MTDataObject currentObject) {
		if (currentObject instanceof MTCompleteModel) {
			return ((MTCompleteModel) currentObject).getLastModifiedBy();
		} else if (currentObject instanceof MTCompleteSymbol) {
			return ((MTCompleteSymbol) currentObject).getLastModifiedBy();
		}
		return null;
	}
}
