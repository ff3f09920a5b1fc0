/*
 * Lists documents as labels with their icons, each of which opens its document on click. The data
 * argument must be a list of document headers. Every update clears the tab and rebuilds it, and a
 * trailing "more items" label appears when resultSize exceeds the list size.
 * disableUserInteraction only clears a flag that the listeners check, so existing labels stay in
 * place but stop opening documents and changing the cursor.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.mt.tools.URLS;

public class ResponsibleForDocTab extends ObjectInfoTab {
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private boolean userInteractionEnabled = true;

	public ResponsibleForDocTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.ResponsibleFor, model);
		setLayout(new VerticalLayout());
	}

	@Override
	public void disableUserInteraction() {
		userInteractionEnabled = false;
	}

	@Override
	public String getTitle() {
		return langBundle.getString("Responsible_for_document");
	}

	@Override
	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/document_empty.png"));
	}

	@Override
	public boolean isPreLoaded() {
		return false;
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		// The tab is cleared first so that each call replaces the list rather than appending to
		// it.
		removeAll();
		List<MTDocumentHeader> documents = (List<MTDocumentHeader>) data;
		for (final MTDocumentHeader document : documents) {
			JLabel label = new JLabel(document.getTitle());
			label.setIcon(new ImageIcon(document.getIcon()));
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (userInteractionEnabled) {
						try {
							// A failure while opening is logged as a warning instead of escaping
							// the mouse handler.
							Application.open(document);
						} catch (Exception ex) {
							Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
						}
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					if (userInteractionEnabled) {
						// The hand cursor is set on the whole tab while the pointer is over a
						// label and reset on exit, rather than being fixed on each label.
						ResponsibleForDocTab.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					if (userInteractionEnabled) {
						ResponsibleForDocTab.this.setCursor(Cursor.getDefaultCursor());
					}
				}
			});
			add(label);
		}
		// With resultSize 30 and 20 headers delivered, a gap and createMoreItemsLabel(20, 30)
		// follow the list.
		if (resultSize > documents.size()) {
			add(Box.createVerticalStrut(5));
			add(createMoreItemsLabel(documents.size(), resultSize));
		}
		revalidate();
		// An empty list returns false, although the "more items" row may still have been added.
		return !documents.isEmpty();
	}
}
