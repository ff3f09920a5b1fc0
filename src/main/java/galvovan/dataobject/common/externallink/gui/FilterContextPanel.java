/*
 * Shows one check box per MTList from a TypeListModel and reports the checked lists as this
 * panel's search context. Each model change rebuilds the panel, splitting the lists into two
 * headed groups. Check boxes are kept in listToBox across rebuilds, so selections survive, and any
 * check box change notifies the registered UIContextListeners. getContext() returns the checked
 * lists still in the model, or null when none are checked.
 */
package galvovan.dataobject.common.externallink.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;
import se.pelrabex.mt.ui.search.UIContextListener;
import se.pelrabex.mt.ui.search.UIContextPanel;

public class FilterContextPanel extends UIContextPanel<Set<MTList>> implements
		ChangeListener {
	private TypeListModel model;

	/**
	 * Each list's check box is created once and reused by later rebuilds; entries for lists no
	 * longer in the model stay, but getContext() ignores them.
	 */
	private Map<MTList, JCheckBox> listToBox = new HashMap<MTList, JCheckBox>();

	private ResourceBundle langBundle;

	private JPanel contentPanel;

	/**
	 * initComponents() installs a BoxLayout on contentPanel, which is then replaced here. No boxes
	 * are built here; the panel stays empty until the model first signals a change.
	 */
	public FilterContextPanel(TypeListModel model, ResourceBundle langBundle) {
		initComponents();
		contentPanel.setLayout(new UIBoundedFlowLayout(500));
		this.model = model;
		this.langBundle = langBundle;
		model.addChangeListener(this);
	}

	private void initComponents() {
		contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 17, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 16, Short.MAX_VALUE)
        );

	}

	public void stateChanged(ChangeEvent e) {
		rebuildUI();
	}

	/**
	 * Each setSelected that changes a box also fires contextChanged through that box's item
	 * listener, so listeners may hear several changes before the final one.
	 */
	public void clearContext() {
		for (Map.Entry<MTList, JCheckBox> entry : listToBox.entrySet()) {
			entry.getValue().setSelected(false);
		}
		fireContextChanged();
	}

	/**
	 * Walks the model's lists rather than the map, so only lists still in the model count; an
	 * empty selection returns null instead of an empty set.
	 */
	public Set<MTList> getContext() {
		Set<MTList> result = new HashSet<MTList>();
		for (int i = 0; i < model.getLists().size(); i++) {
			MTList list = model.getLists().get(i);
			if (listToBox.get(list) != null && listToBox.get(list).isSelected()) {
				result.add(list);
			}
		}
		if (result.isEmpty()) {
			return null;
		} else {
			return result;
		}
	}

	public void addContextListener(UIContextListener listener) {
		listenerList.add(UIContextListener.class, listener);
	}

	public void removeContextListener(UIContextListener listener) {
		listenerList.remove(UIContextListener.class, listener);
	}

	private void rebuildUI() {
		contentPanel.removeAll();
		// With no lists at all, only the no-types label is shown.
		if (model.getLists().isEmpty()) {
			JLabel label = new JLabel(langBundle.getString("no.types"));
			label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			contentPanel.add(label);
		} else {
			List<MTList> transientLists = new ArrayList<MTList>();
			List<MTList> realLists = new ArrayList<MTList>();
			for (int i = 0; i < model.getLists().size(); i++) {
				MTList list = model.getLists().get(i);
				// Lists that are not UI-generated and whose script mentions transientList go under
				// the types header; all others go under the lists header.
				if (!list.isUIGenerated() && list.getScript().contains("transientList")) {
					transientLists.add(list);
				} else {
					realLists.add(list);
				}
			}
			if (!transientLists.isEmpty()) {
				JLabel header = new JLabel(langBundle.getString("types.header"),
						new ImageIcon(URLS.createURL("icon:o16/list.png")),
						JLabel.CENTER);
				header.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 4));
                header.setHorizontalAlignment(JLabel.LEFT);
				contentPanel.add(header);
				for (int i = 0; i < transientLists.size(); i++) {
					MTList list = transientLists.get(i);
					addList(list);
				}
			}
			if (!realLists.isEmpty()) {
				JLabel header = new JLabel(langBundle.getString("lists.header"),
						new ImageIcon(URLS.createURL("icon:o16/list.png")),
						JLabel.CENTER);
				header.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 4));
                header.setHorizontalAlignment(JLabel.LEFT);
				contentPanel.add(header);
				for (int i = 0; i < realLists.size(); i++) {
					MTList list = realLists.get(i);
					addList(list);
				}
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * A new box fires contextChanged on every item state change; a reused box keeps its selection
	 * and its listener.
	 */
	private void addList(MTList list) {
		JCheckBox checkBox;
		if (listToBox.get(list) != null) {
			checkBox = listToBox.get(list);
		} else {
			checkBox = new JCheckBox(list.getTitle());
			checkBox.setBorder(BorderFactory.createEmptyBorder(2, 21, 0, 4));
			checkBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					fireContextChanged();
				}
			});
		}
		contentPanel.add(checkBox);
		listToBox.put(list, checkBox);
	}

	private void fireContextChanged() {
		for (UIContextListener l : listenerList
				.getListeners(UIContextListener.class)) {
			l.contextChanged();
		}
	}
}
