package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Popup for switching language.
 */
public class SwitchLanguagePopup extends UIPopup
{
	// our state
	private final MTStore store;
	private final JList    list;

	/**
	 * Constructs a {@link UIPopup} in the given <tt>parent</tt> listing the
	 * current languages of the <tt>store</tt>.
	 *
	 * @param parent the parent in which the popup is shown.
	 * @param store the store whose current language is switched.
	 */
	public SwitchLanguagePopup(Window parent, final MTStore store)
	{
		super(parent, false, true);

		this.store = store;

		setLayout(new BorderLayout());

		// The languages are copied once, so later additions or removals are not reflected while
		// the popup is open.
		DefaultListModel model = new DefaultListModel();
		for (MTLanguage lang : store.getCurrentLanguages())
			model.addElement(lang);
		list = new JList(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new UIListCellRenderer()
		{
			@Override
			public void updateRendererComponent(JLabel label, Object value)
			{
				MTLanguage lang = (MTLanguage) value;
				label.setText(lang.getTitle());
				label.setIcon(new ImageIcon(lang.getLocale().getIconURL()));
			}
		});
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double left click confirms the selection.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				{
					int index = list.locationToIndex(e.getPoint());
					// locationToIndex returns the nearest cell even for a click below the last
					// row. The bounds check requires the click to be on a cell.
					if (list.getCellBounds(index, index).contains(e.getPoint()))
						close(true);
				}
			}
		});
		add(list, BorderLayout.CENTER);

		Dimension dim = list.getPreferredSize();
		// The list is at least 200 pixels wide: a preferred width of 140 becomes 200, while 260
		// stays.
		dim.width = Math.max(dim.width, 200);
		list.setPreferredSize(dim);

		// Selection is deferred until after the constructor returns. Scrolling to the current
		// language therefore happens once the popup is set up.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				list.setSelectedValue(store.getCurrentLanguage(), true);
			}
		});
	}

	/**
	 * Called when the popup is cancelled.
	 */
	protected void onCancel()
	{
	}

	/**
	 * Called when the popup is confirmed.
	 */
	@Override
	protected void onConfirm()
	{
		// Confirming and hiding both apply the selection. The selection starts on the current
		// language, so hiding without changing it sets the same language again.
		switchLanguage();
	}

	/**
	 * Called when the popup is hidden.
	 */
	protected void onHide()
	{
		switchLanguage();
	}

	// switches the current language
	private void switchLanguage()
	{
		MTLanguage lang = (MTLanguage) list.getSelectedValue();
		// Nothing is switched when no row is selected.
		if (lang != null) store.setCurrentLanguage(lang);
	}
}
