/*
 * Shows the panels of a navigation bar in a two-column table where the user can tick each panel's
 * visibility and reorder rows with the up and down buttons or by drag and drop. Rows list the
 * bar's panels in reverse index order, so row 0 holds the bar's last panel. All edits stay in the
 * table model until OK applies them to the bar through doChanges, saves the order of wrapper
 * panels on a background worker, and calls the close callback. Cancel only calls the callback, so
 * the bar keeps its earlier state.
 */
package galvovan.sidebars;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class PelrabexNaviBarSettings extends JPanel {

	/**
	 * Loaded once for the class; supplies the Cancel and OK button labels.
	 */
	private static ResourceBundle langBundle =
		Babel.getInstance().getLanguageBundle();
	/**
	 * The bar being edited; it is read in the constructor and changed only when OK is pressed.
	 */
	private UINaviBar changeBar;
	private CloseCallback closeCallback;
	/**
	 * Column 0 holds a Boolean visibility flag and column 1 the UINaviPanel itself; row i stands
	 * for bar index rowCount - i - 1.
	 */
	private DefaultTableModel model;
	private JButton cancelButton;
	/**
	 * This is the OK button; its handler is jButton1ActionPerformed.
	 */
	private JButton jButton1;
	private JScrollPane jScrollPane1;
	private JButton moveDownButton;
	private JButton moveUpButton;
	private JTable table;

	public PelrabexNaviBarSettings(UINaviBar toChange,
	                                 CloseCallback closeCallback
	                                ) {
		// Must run first, because it creates the table and buttons that the lines below use.
		initComponents();
		moveUpButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/arrow_up.png")));
		moveDownButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/arrow_down.png")));
		changeBar = toChange;
		this.closeCallback = closeCallback;

		Vector tableData = new Vector<Vector>();
		// Walking from the last index down reverses the order: with 3 panels, row 0 gets panel 2,
		// row 1 gets panel 1 and row 2 gets panel 0.
		for (int i = toChange.getNaviPanelCount() - 1; i >= 0; i--) {
			UINaviPanel p = toChange.getNaviPanel(i);
			boolean isVisible = toChange.isShowing(p);
			Vector row = new Vector();
			row.add(isVisible);
			row.add(p);
			tableData.add(row);
		}

		Vector colNames = new Vector();
		colNames.add("");
		colNames.add("");

		// Overriding the column classes makes column 0 render as a checkbox and sends column 1 to
		// the UINaviPanel renderer set below; only the checkbox can be edited.
		model = new DefaultTableModel(tableData, colNames) {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				if (columnIndex == 0) {
					return Boolean.class;
				}
				return UINaviPanel.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (column == 0) {
					return true;
				}
				return false;
			}
		};
		table.setModel(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Dragging rows depends on this together with the transfer handler and drop mode set at
		// the end of the constructor.
		table.setDragEnabled(true);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		// Column 1 shows each panel's title rather than the panel object's string form.
		table.setDefaultRenderer(UINaviPanel.class, new UITableCellRenderer() {

			@Override
			public void updateRendererComponent(JLabel label,
			                                    Object value
			                                   ) {
				label.setText(((UINaviPanel)value).getTitle());
			}
		});
		table.setTransferHandler(new ATransferHandler());
		// With DropMode.ON the drop location is an existing row, which importData uses as the
		// target index.
		table.setDropMode(DropMode.ON);
	}

	public static void load() {
	}

	/**
	 * Applies the table to the bar row by row: the panel in row i is moved to bar index size - i -
	 * 1, so with 3 rows, row 0 goes to index 2 and row 2 to index 0. Its checkbox then decides
	 * whether it is shown or hidden.
	 */
	private void doChanges() {
		int size = model.getRowCount();
		for (int i = 0; i < size; i++) {
			UINaviPanel panel = (UINaviPanel)model.getValueAt(i, 1);
			changeBar.moveNaviPanel(panel, size - i - 1);

			if ((Boolean)model.getValueAt(i, 0)) {
				changeBar.show(panel);
			} else {
				changeBar.hide(panel);
			}
		}
	}

	/**
	 * Saves each NaviWrapper's bar index under a key built from the prefix and the wrapper's ID,
	 * using the same size - i - 1 mapping as doChanges. Panels of other types are not saved.
	 */
	private void save() {
		int size = model.getRowCount();
		for (int i = 0; i < size; i++) {
			UINaviPanel panel = (UINaviPanel)model.getValueAt(i, 1);
			if (panel instanceof NaviWrapper) {
				NaviWrapper wrapper = (NaviWrapper)panel;
				ApplicationProperties.setInt(
				        "navigation.bar.order.prefix." + wrapper.getID(),
				        size - i - 1);
			}
		}
		// The properties are stored once, after every key has been set.
		ApplicationProperties.storeProperties();
	}

	// <editor-fold desc="Initcomps" defaultstate="collapsed">


	private void initComponents() {

		jScrollPane1 = new JScrollPane();
		table = new JTable();
		cancelButton = new JButton();
		jButton1 = new JButton();
		moveUpButton = new JButton();
		moveDownButton = new JButton();

		// This four-column model is replaced by the constructor's two-column model as soon as
		// initComponents returns.
		table.setModel(new DefaultTableModel(new Object[][] {
		                                             { null, null, null, null },
		                                             { null, null, null, null },
		                                             { null, null, null, null },
		                                             { null, null, null, null }
		                                     },
		                                     new String[] { "Title 1", "Title 2",
		                                                    "Title 3",
		                                                    "Title 4"}));
		jScrollPane1.setViewportView(table);

		// Button texts are looked up in the language bundle by key.
		cancelButton.setText(langBundle.getString("Cancel")); // NOI18N
		cancelButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		jButton1.setText(langBundle.getString("OK")); // NOI18N
		jButton1.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		moveUpButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveUpButtonActionPerformed(evt);
			}
		});

		moveDownButton.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveDownButtonActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
		        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(layout.createSequentialGroup().addContainerGap()
		                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		                        .addGroup(GroupLayout.Alignment.TRAILING,
		                                layout.createSequentialGroup()
		                                .addComponent(moveUpButton,
		                                        GroupLayout.PREFERRED_SIZE, 23,
		                                        GroupLayout.PREFERRED_SIZE)
		                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                                .addComponent(moveDownButton,
		                                        GroupLayout.PREFERRED_SIZE, 22,
		                                        GroupLayout.PREFERRED_SIZE)
		                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
		                                        155, Short.MAX_VALUE)
		                                .addComponent(jButton1)
		                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                                .addComponent(cancelButton))
		                        .addComponent(jScrollPane1,
		                                GroupLayout.DEFAULT_SIZE, 342, Short.MAX_VALUE))
		                .addContainerGap()));
		// Links the sizes so that OK and Cancel have the same width.
		layout.linkSize(SwingConstants.HORIZONTAL,
		                new Component[] { cancelButton, jButton1 });
		layout.setVerticalGroup(
		        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
		        .addGroup(layout.createSequentialGroup().addContainerGap()
		                .addComponent(jScrollPane1,
		                        GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
		                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
		                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		                        .addComponent(cancelButton)
		                        .addComponent(jButton1)
		                        .addComponent(moveUpButton,
		                                GroupLayout.PREFERRED_SIZE,
		                                23,
		                                GroupLayout.PREFERRED_SIZE)
		                        .addComponent(moveDownButton,
		                                GroupLayout.PREFERRED_SIZE,
		                                23,
		                                GroupLayout.PREFERRED_SIZE))
		                .addContainerGap()));
	}// </editor-fold>

	/**
	 * The changes are applied to the bar on the event thread first. Saving then runs in a
	 * SwingWorker, and the close callback is called right after execute without waiting for the
	 * save to finish.
	 */
	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		doChanges();
		new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				save();
				return null;
			}
		}.execute();
		closeCallback.closeButtonPressed();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Nothing is applied, because the bar only changes in doChanges.
		closeCallback.closeButtonPressed();
	}

	private void moveUpButtonActionPerformed(java.awt.event.ActionEvent evt) {
		int selected = table.getSelectedRow();
		if (selected != -1) {
			// The top row is clamped to 0, so moving it up moves it onto itself.
			int to = (selected > 0) ? (selected - 1) : 0;
			model.moveRow(selected, selected, to);
			// Reselecting the moved row lets repeated clicks keep moving the same panel.
			table.getSelectionModel().setSelectionInterval(to, to);
		}
	}

	private void moveDownButtonActionPerformed(java.awt.event.ActionEvent evt) {
		int selected = table.getSelectedRow();
		if (selected != -1) {
			// The last row is clamped to its own index, so moving it down leaves it in place.
			int to = (selected < table.getRowCount() - 1) ? (selected + 1) : selected;
			model.moveRow(selected, selected, to);
			table.getSelectionModel().setSelectionInterval(to, to);
		}
	}

	//<editor-fold defaultstate="collapsed" desc="DragDrop">
	static private List<DataFlavor> exportingFlavors = Arrays.asList(new DataFlavor[] {
	        new DataFlavor(UINaviPanel.class,
	                       "") });

	/**
	 * Handles drags and drops within this table. The transferable carries the selected row index
	 * as an Integer under a flavor declared for UINaviPanel, and importData uses that index to
	 * move the row.
	 */
	class ATransferHandler extends TransferHandler {

		@Override
		public int getSourceActions(JComponent c) {
			// Only moves are offered, never copies.
			return MOVE;
		}


		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			for (DataFlavor df : transferFlavors) {
				// Import is allowed if any offered flavor matches the single exported flavor.
				if (df.match(exportingFlavors.get(0))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Transferable createTransferable(JComponent comp) {
			return new Transferable() {

				public DataFlavor[] getTransferDataFlavors() {
					DataFlavor[] toRet = new DataFlavor[exportingFlavors.size()];
					for (int i = 0; i < toRet.length; i++) {
						toRet[i] = exportingFlavors.get(i);
					}
					return toRet;
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					if (exportingFlavors.contains(flavor)) {
						return true;
					} else {
						return false;
					}
				}

				public Object getTransferData(DataFlavor flavor) throws
				        UnsupportedFlavorException,
				        IOException {
					if (flavor.equals(exportingFlavors.get(0))) {
						// Returns the row selected when the data is asked for, not the panel, so
						// the drop depends on the selection staying the same until importData
						// reads it.
						return table.getSelectedRow();
					} else {
						throw new UnsupportedFlavorException(flavor);
					}
				}
			};
		}

		@Override
		public void exportDone(JComponent c,
		                       Transferable contents,
		                       int action) {
			// Clears the selection after the drag ends.
			table.clearSelection();
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try {
				if (!support.isDrop() || !canImport(support)) {
					return false;
				}
				// Example: dragging row 3 onto row 1 calls moveRow(3, 3, 1), which puts that row
				// at index 1 and shifts the old rows 1 and 2 down by one.
				int moveTo = ((JTable.DropLocation)support.getDropLocation()).getRow();
				Integer from = (Integer)support.getTransferable().getTransferData(
					exportingFlavors.get(0));
				model.moveRow(from, from, moveTo);
				return true;
			}
			catch (UnsupportedFlavorException ex) {
				// A flavor or I/O failure is logged as a warning, and the drop is reported as not
				// imported.
				Logger.getLogger(PelrabexNaviBarSettings.class.getName()).log(
					Level.WARNING,
					"Error in dnd");
				return false;
			}
			catch (IOException ex) {
				Logger.getLogger(PelrabexNaviBarSettings.class.getName()).log(
					Level.WARNING,
					"Error in dnd");
				return false;
			}
		}
	}
	//</editor-fold>

	public interface CloseCallback {

		/**
		 * Called when cancel or OK button has been pressed
		 */
		public void closeButtonPressed();
	}
}
