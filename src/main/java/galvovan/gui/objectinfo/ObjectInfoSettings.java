/*
 * Lets the user choose which object information tabs are visible and in what order, using a
 * two-column table backed by the tab list from the application profile. The first column is an
 * editable visibility checkbox and the second is the tab's localized name. Up and down toolbar
 * actions move the selected row within that same list, and a selection listener enables each
 * action only where the move stays in range. saveSettings hands the list back to the profile in
 * table order.
 */
package galvovan.gui.objectinfo;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;

public class ObjectInfoSettings extends javax.swing.JPanel {
   
   private static final ResourceBundle langBundle = 
      Babel.getInstance().getLanguageBundle();
   
   private TabModel tableModel;
   private Action upAction;
   private Action downAction;
   private class TabModel extends DefaultTableModel {
      /**
       * The list the table edits; rows map one to one onto its elements, and a null list shows no
       * rows.
       */
      List<OrderedObjectTabType> model;
      
      public TabModel(List<OrderedObjectTabType> model) {
         this.model = model;
      } 
      
      @Override
      public int getRowCount() {
         if(model == null)return 0;
         return model.size();
      }

      @Override
      public int getColumnCount() {
         return 2;
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         // Only the visibility checkbox can be edited; the type name is read-only.
         return columnIndex == 0;
      }

      @Override
      public String getColumnName(int columnIndex) {
         return columnIndex == 0 ? "" : langBundle.getString("ObjectInfoSettings.tabType");
      }

      @Override
      public Object getValueAt(int row, int column) {
         if(column == 0) {
            // Column 0 returns a Boolean, which matches getColumnClass, so the table renders a
            // checkbox.
            return model.get(row).isVisible();
         } else {
            String key = model.get(row).getType().getResourceBundleKey();
            // Column 1 looks up the type's resource key to get its display text in the current
            // language.
            return langBundle.getString(key);
         }
      }

      public OrderedObjectTabType get(int index) {
         return model.get(index);
      }
      
      @Override
      public void setValueAt(Object aValue, int row, int column) {
         if(column == 0) {
            model.get(row).setVisible((Boolean)aValue);
         } else {
            model.get(row).setType((OrderedObjectTabType.TabType)aValue);
         }
      }

      @Override
      public Class<?> getColumnClass(int columnIndex) {
         if(columnIndex == 0)return Boolean.class;
         return String.class;
      }
      
      private void moveUp(final int row) {
         move(row,-1);
      }

      private void moveDown(final int row) {
         move(row,1);
      }

      /**
       * Moves a row by step (-1 up, +1 down). The element is removed and put back at row + step,
       * with a delete fired and then an insert so the table keeps up with the list, and the
       * selection's lead is set to the new index. E.g. moving row 2 up puts it at 1 and shifts the
       * former row 1 to 2. row + step must lie inside the list, which the enabling of the toolbar
       * actions ensures.
       */
      private void move(int row, int step) {
         OrderedObjectTabType oott = model.get(row);
         oott.setOrder(row+step);

         this.model.remove(row);
         tableModel.fireTableRowsDeleted(row, row);
         this.model.add(row + step, oott);
         tableModel.fireTableRowsInserted(row + step, row + step);
         table.getSelectionModel().setLeadSelectionIndex(row+step);
      }
      
   }
   
   public ObjectInfoSettings() {
      // Must run first, since it creates the table, scroll pane and toolbar that the rest of the
      // constructor sets up.
      initComponents();
      
      table.getSelectionModel().setSelectionMode(
         ListSelectionModel.SINGLE_SELECTION);
      table.getSelectionModel().addListSelectionListener(
         new ListSelectionListener() {

         @Override
         public void valueChanged(ListSelectionEvent e) {
            int selectedRow=table.getSelectedRow();
            // Up needs a row above and down needs a row below; with no selection getSelectedRow is
            // -1 and both stay disabled.
            upAction.setEnabled(selectedRow > 0);
            downAction.setEnabled(selectedRow >= 0 && 
               selectedRow < (tableModel.getRowCount()-1));
         }         
      });
      
      // This profile list is held by the table model and edited in place by the checkbox and the
      // move actions.
      List<OrderedObjectTabType> visibilityAndOrder =
         ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes();
      
      // Replaces the placeholder model from initComponents; the assignment also sets the field
      // that the move actions and saveSettings use.
      table.setModel(tableModel=new TabModel(visibilityAndOrder));
      
      // Keeps the checkbox column narrow so the name column takes the rest of the width.
      table.getColumnModel().getColumn(0).setMaxWidth(25);

      jScrollPane1.getViewport().setBackground(Color.WHITE);
      
      setupToolBar();
   }
   
   /**
    * store visibility and positional settings of the tabs to 
    * persistent storage 
    */
   public void saveSettings() {
      // Copies the elements into a new list in their current table order before passing it to the
      // profile.
      List<OrderedObjectTabType> list = new ArrayList<>();
      for(int i=0;i < tableModel.model.size();i++) {
         var type = tableModel.model.get(i);
         list.add(type);
      }

      ApplicationProfileDudemeister.instance().setOrderedObjectTabTypes(list);
   }
   
   private void setupToolBar() {
      upAction = new AbstractAction("",
         new javax.swing.ImageIcon(
         URLS.createURL("icon:o16/arrow_up.png"))) {

         @Override
         public void actionPerformed(ActionEvent e) {
            tableModel.moveUp(table.getSelectedRow());
         }
      };
      ((UIToolBar)jToolBar1).addLeft(upAction);
      // Both actions start disabled because no row is selected yet; the selection listener enables
      // them.
      upAction.setEnabled(false);   
      
      downAction = new AbstractAction("",
         new javax.swing.ImageIcon(
         URLS.createURL("icon:o16/arrow_down.png"))) {

         @Override
         public void actionPerformed(ActionEvent e) {
            tableModel.moveDown(table.getSelectedRow());
         }
      };
      ((UIToolBar)jToolBar1).addLeft(downAction);
      downAction.setEnabled(false);         
   }
   
   @SuppressWarnings("unchecked")
   private void initComponents() {

      jScrollPane1 = new javax.swing.JScrollPane();
      table = new javax.swing.JTable();
      jToolBar1 = new UIToolBar(JToolBar.HORIZONTAL);

      // Placeholder model; the constructor replaces it with a TabModel.
      table.setModel(new javax.swing.table.DefaultTableModel(
         new Object[][]{
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null},
            {null, null, null, null}
         },
         new String[]{
            "Title 1", "Title 2", "Title 3", "Title 4"
         }));
      jScrollPane1.setViewportView(table);

      jToolBar1.setFloatable(false);
      jToolBar1.setRollover(true);

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      // Table and toolbar share the full width between the container gaps.
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
               .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
               .addComponent(jToolBar1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addContainerGap()));
      // The table area stretches with the panel, while the toolbar below it keeps a fixed height
      // of 30.
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(9, 9, 9)));
   }

   // Variables declaration - do not modify                     
   private javax.swing.JScrollPane jScrollPane1;
   private javax.swing.JToolBar jToolBar1;
   private javax.swing.JTable table;
   // End of variables declaration                   

}
