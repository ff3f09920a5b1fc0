/*
 * Shows the status title of the current complete model or symbol as a label with a pin icon.
 * Clicking the label opens the current object through the Shell service. updateInfo returns false
 * when there is no status to show. disableUserInteraction restores the default cursor and removes
 * the click listener.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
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
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;

/**
 * Panel showing the status
 */
public class StatusTab extends ObjectInfoTab {

	/** the table with text */
	private final static ResourceBundle langBundle = Babel.getInstance()
	        .getLanguageBundle();
	private final JLabel label;
	/**
	 * Kept so that disableUserInteraction can remove the same listener.
	 */
	private final MouseListener ml;

	/**
	 * Default constructor
	 * 
	 * @param model
	 *            the model that is shown
	 */
	public StatusTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.Status, model);
		setLayout(new BorderLayout());
		this.label = new JLabel();
		this.label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.label.addMouseListener(this.ml = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// With no current object, a click does nothing.
				if (getModel().getCurrentObject() != null) {
					Shell shell = ExtensionFramework.getService(Shell.class);
					shell.edit(getModel().getCurrentObject(), 0, 0, "");
				}
			}
		});
		add(this.label, BorderLayout.CENTER);
	}

	/**
	 * Disable user interaction
	 */
	@Override
	public void disableUserInteraction() {
		this.label.setCursor(Cursor.getDefaultCursor());
		this.label.removeMouseListener(this.ml);
	}

	/**
	 * Provide the title
	 * 
	 * @return the localized status title
	 */
	@Override
	public String getTitle() {
		return langBundle.getString("Status");
	}

	/**
	 * Provide the icon
	 * 
	 * @return an icon which represents the status
	 */
	@Override
	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/pin.png"));
	}

	@Override
	public boolean isPreLoaded() {
		return true;
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		MTStatusHeader status = getStatus(getModel().getCurrentObject());
		// A null status, from an object that is neither a complete model nor a complete symbol or
		// that has no status, returns false and leaves the label's text unchanged.
		if (status == null)
			return false;
		this.label.setText(status.getTitle());
		this.label.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin.png")));
		return true;
	}

	/**
	 * A null object fails both instanceof tests and yields null.
	 */
	private MTStatusHeader getStatus(MTDataObject currentObject) {
		if (currentObject instanceof MTCompleteModel)
			return ((MTCompleteModel)currentObject).getStatus();
		if (currentObject instanceof MTCompleteSymbol)
			return ((MTCompleteSymbol)currentObject).getStatus();
		return null;
	}
}
