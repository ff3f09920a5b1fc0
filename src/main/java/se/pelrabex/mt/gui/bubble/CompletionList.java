/*
 * A completion drop-down: a one-column JTable shows the entries of a ListModel inside a JPopupMenu
 * opened just below a target component. WrapperTableModel adapts the ListModel to the table and
 * forwards its change events, while Handler listens to the same model and resizes the popup to the
 * row count, capped at maxHeight. Callers drive it with selectNext, selectPrevious and accept, and
 * a left double-click also calls accept, which sends the selected entry to ItemListeners as an
 * ItemEvent. The popup is created lazily and clears the selection whenever it is hidden.
 */
package se.pelrabex.mt.gui.bubble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CompletionList extends JComponent implements ItemSelectable {

	/**
	 * Anchors the popup's position and sets its width.
	 */
	private final JComponent targetComponent;
	/**
	 * Returned by getBorder so this component paints no border of its own; a border set through
	 * setBorder is moved onto the scroll pane by createPopup.
	 */
	private final Border emptyBorder = BorderFactory.createEmptyBorder();
	/**
	 * Upper limit, in pixels, for the popup height computed in adjustSize.
	 */
	private int maxHeight = 100;
	/**
	 * Null until getPopup first runs; hasBeenInitilized reports exactly that.
	 */
	private JPopupMenu _popup;
	private final JTable table;
	private final EventListenerList listeners = new EventListenerList();
	private final Handler handler = new Handler();
	private Function<Object, String> tooltipProvider;

	public CompletionList(JComponent targetComponent) {
		this.targetComponent = targetComponent;
		// The tooltip comes from the provider applied to the column-0 value of the row under the
		// mouse; with no provider, or outside any row, there is none.
		this.table = new JTable() {
			@Override
			public String getToolTipText(MouseEvent e) {
				if (tooltipProvider != null) {
					Point p = e.getPoint();
					int rowIndex = rowAtPoint(p);
					if (rowIndex >= 0) {
						return tooltipProvider.apply(getValueAt(rowIndex, 0));
					}
				}
				return null;
			}
		};
		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
		// This component, the table and the popup all refuse focus, so keyboard focus stays on the
		// component that had it.
		setFocusable(false);		
		table.setShowGrid(false);
		// Starting with an empty list model keeps getModel non-null, so the first setModel has an
		// old model to detach the handler from.
		table.setModel(new WrapperTableModel(new DefaultListModel()));
		table.setFocusable(false);
		addListeners();
	}

	public void showList() {
		// The popup opens only while the target is on screen, one pixel below its bottom edge at
		// its left side.
		if (targetComponent.isShowing()) {
			getPopup().show(this.targetComponent, 0,
					targetComponent.getHeight() + 1);
		}
	}

	public void hideList() {
		if (_popup != null) {
			_popup.setVisible(false);
		}
	}

	public boolean hasBeenInitilized() {
		return _popup != null;
	}

	public void setRenderer(TableCellRenderer renderer) {
		table.setDefaultRenderer(Object.class, renderer);
	}
	
	public void setTooltip(Function<Object,String> tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
	}

	public void setRowHeight(int height) {
		table.setRowHeight(height);
	}

	public void selectNext() {
		// With no selection the lead index is -1, so the first call selects row 0. The index is
		// clamped to the last row, so at the end it stays put. The popup is shown even when the
		// model is empty.
		ListModel model = getModel();

		if (model.getSize() > 0) {
			ListSelectionModel selectionModel = table.getSelectionModel();
			int next = selectionModel.getLeadSelectionIndex() + 1;
			next = Math.min(next, model.getSize() - 1);
			selectionModel.setSelectionInterval(next, next);
			this.scrollRectToVisible(table.getCellRect(next, 0, false));
		}

		showList();
	}

	public void selectPrevious() {
		// The index is clamped at 0: with no selection, -1 - 1 = -2 becomes 0, and row 0 stays
		// selected on further calls.
		ListModel model = getModel();

		if (model.getSize() > 0) {
			ListSelectionModel selectionModel = table.getSelectionModel();
			int next = selectionModel.getLeadSelectionIndex() - 1;
			next = Math.max(next, 0);

			selectionModel.setSelectionInterval(next, next);

			Rectangle bounds = table.getCellRect(next, 0, false);
			this.scrollRectToVisible(bounds);
		}

		showList();
	}

	/**
	 * Returns false and notifies nobody when no row is selected.
	 */
	public boolean accept() {
		Object item = getSelectedObject();
		if (item != null) {
			ItemEvent evt = new ItemEvent(this,
					ItemEvent.ITEM_STATE_CHANGED,
					item, ItemEvent.SELECTED);
			for (ItemListener l : listeners.getListeners(ItemListener.class)) {
				l.itemStateChanged(evt);
			}
		}
		return item != null;
	}

	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public Object getSelectedObject() {
		int row = getSelectedRow();
		// -1 from the table means no selection.
		return row != -1 ? getModel().getElementAt(row) : null;
	}

	@Override
	public Object[] getSelectedObjects() {
		Object item = getSelectedObject();
		// Returns null rather than an empty array when nothing is selected.
		return item == null ? null : new Object[]{item};
	}

	public void clearSelection() {
		table.clearSelection();
	}

	public ListModel getModel() {
		return ((WrapperTableModel) table.getModel()).delegate;
	}

	/**
	 * The table gets a fresh wrapper and the property change fires before the handler moves from
	 * the old model to the new one. The final resize creates the popup if it did not exist yet.
	 */
	public void setModel(ListModel model) {
		ListModel old = getModel();
		table.setModel(new WrapperTableModel(model));
		firePropertyChange("model", old, model);
		old.removeListDataListener(handler);
		model.addListDataListener(handler);
		handler.adjustSize();
	}

	@Override
	public void addItemListener(ItemListener listener) {
		listeners.add(ItemListener.class, listener);
	}

	@Override
	public void removeItemListener(ItemListener listener) {
		listeners.remove(ItemListener.class, listener);
	}

	private void addListeners() {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					accept();
				}
			}
		});
	}

	/**
	 * _popup is assigned before adjustSize runs, so the getPopup call inside adjustSize returns it
	 * instead of building another.
	 */
	private JPopupMenu getPopup() {
		if (_popup == null) {
			_popup = createPopup();
			handler.adjustSize();
		}
		return _popup;
	}

	private JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();
		popup.setFocusable(false);

		popup.setBorder(BorderFactory.createEmptyBorder());
		JScrollPane scrollPane = new JScrollPane(this);
		// super.getBorder is used because the override below always returns the empty border.
		if (super.getBorder() != null) {
			scrollPane.setBorder(super.getBorder());
		} else {
			// A fully transparent one-pixel line border keeps the same spacing as a visible one.
			scrollPane.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 0)));
		}
		scrollPane.getVerticalScrollBar().setUnitIncrement(25);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		popup.add(scrollPane);
		// Clearing the selection on hide makes the next selectNext start again at row 0.
		popup.addPropertyChangeListener(
				"visible", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						boolean visible = (Boolean) evt.getNewValue();
						if (!visible) {
							clearSelection();
						}
					}
				});
		// Initial size only; adjustSize replaces the height once rows are known.
		popup.setPreferredSize(new Dimension(targetComponent.getWidth(), 100));
		return popup;
	}

	@Override
	public Border getBorder() {
		return emptyBorder;
	}

	/**
	 * Any change in the list model, whether added, removed or changed rows, recomputes the popup
	 * size.
	 */
	private class Handler implements ListDataListener {

		@Override
		public void intervalAdded(ListDataEvent e) {
			adjustSize();
		}

		@Override
		public void intervalRemoved(ListDataEvent e) {
			adjustSize();
		}

		@Override
		public void contentsChanged(ListDataEvent e) {
			adjustSize();
		}

		public void adjustSize() {
			JPopupMenu popup = getPopup();
			Insets insets = popup.getInsets();
			// Height is popup insets plus one row height per row plus 5. With zero insets and
			// 16-pixel rows, 3 rows give 53, and 10 rows give 165, which is capped to 100.
			int calculatedHeight = (insets.top + insets.bottom) + 
					table.getRowCount() * table.getRowHeight() + 5;
			int height = Math.min(calculatedHeight, maxHeight);

			Dimension size = popup.getSize();
			// The popup is repacked only when the height actually differs, and then the width is
			// also reset to the target's current width.
			if (size.height != height) {
				size.height = height;
				size.width = targetComponent.getWidth();
				_popup.setPreferredSize(size);
				_popup.pack();
			}
		}
	}

	/**
	 * Presents a ListModel as a read-only single-column table whose column has no name and holds
	 * Object values.
	 */
	private static class WrapperTableModel implements TableModel {

		public final ListModel delegate;
		private final Map<TableModelListener, ListDataListener> listenerMappings = new HashMap<>();

		public WrapperTableModel(ListModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public int getRowCount() {
			return delegate.getSize();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return null;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return Object.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return columnIndex == 0 ? delegate.getElementAt(rowIndex) : null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			throw new UnsupportedOperationException("Not supported.");
		}

		/**
		 * Each table listener is wrapped as a list listener on the delegate, and the map keeps the
		 * wrapper so it can be found again for removal.
		 */
		@Override
		public void addTableModelListener(TableModelListener l) {
			WrapperListDataListener wrapper = new WrapperListDataListener(l);
			listenerMappings.put(l, wrapper);
			delegate.addListDataListener(wrapper);
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			delegate.removeListDataListener(listenerMappings.get(l));
		}

		/**
		 * Translates list events into table events over the same row range, limited to column 0.
		 */
		private class WrapperListDataListener implements ListDataListener {

			public final TableModelListener delegate;

			public WrapperListDataListener(TableModelListener delegate) {
				this.delegate = delegate;
			}

			@Override
			public void intervalAdded(ListDataEvent listEvent) {
				delegate.tableChanged(new TableModelEvent(
						WrapperTableModel.this,
						listEvent.getIndex0(),
						listEvent.getIndex1(),
						0,
						TableModelEvent.INSERT));
			}

			@Override
			public void intervalRemoved(ListDataEvent listEvent) {
				delegate.tableChanged(new TableModelEvent(
						WrapperTableModel.this,
						listEvent.getIndex0(),
						listEvent.getIndex1(),
						0,
						TableModelEvent.DELETE));
			}

			@Override
			public void contentsChanged(ListDataEvent listEvent) {
				delegate.tableChanged(new TableModelEvent(
						WrapperTableModel.this,
						listEvent.getIndex0(),
						listEvent.getIndex1(),
						0,
						TableModelEvent.UPDATE));
			}
		}
	}
}
