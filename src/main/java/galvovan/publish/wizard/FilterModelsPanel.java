/*
 * Runs a wizard page that loads the repository's description types on a background thread, shows
 * them as a checkbox table, and narrows a model set to locked models when asked. The wizard calls
 * init when the page is shown; it blocks navigation until the load has finished on the event
 * thread. calculateFilters must run before the getters return meaningful values. It records the
 * unchecked description types first, then stores the model set and start model, replacing both
 * with workspace query results when the locked-only box is ticked. descTypeList is written on the
 * event thread and read by the table model and collectExcluded.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModelHeader;

public class FilterModelsPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private PublishWizard wizard;
    
    /**
     * Set only when the background load has completed on the event thread; init uses it to decide
     * whether navigation stays disabled.
     */
    private boolean isLoaded = false;

    /**
     * Null until load finishes; the table model treats null as the loading state.
     */
    private List<MTAttributeType> descTypeList;
    private DescriptionTableModel descModel;

    /**
     * UUIDs of the description types to be excluded. Empty if no description
     * types have been chosen to be excluded.
     */
    private volatile Set<String> excludedDescriptionTypes = new HashSet<String>();
    /**
     * Null until calculateFilters has run.
     */
    private volatile Set<Long> models;
    public long startModelID;

    public FilterModelsPanel(PublishWizard wizard) {
        this.wizard = wizard;
        
        initComponents();
        
        // Replaces the placeholder model built in initComponents; the width limit is applied after
        // the swap because setting a model rebuilds the table's columns.
        descriptionTable.setModel(descModel = new DescriptionTableModel());
        descriptionTable.getColumnModel().getColumn(0).setMaxWidth(30);
    }

    
    /**
     * Only the first call starts a load; later calls just re-enable both navigation buttons.
     */
    public void init() {
        wizard.setTitle(langBundle.getString("PublishWizard.chooseModels"));
        
        if (!isLoaded) {
            wizard.setPreviousEnabled(false);
            wizard.setNextEnabled(false);
            load();
        } else {
            wizard.setPreviousEnabled(true);
            wizard.setNextEnabled(true);
        }
    }
    
    /**
     * With the locked-only box unticked, models becomes the caller's set itself, not a copy. With
     * it ticked, both the model set and the start model are replaced by query results. For
     * example, with {1,2,3} and start 2: if the start query returns nothing, startModelID stays 2
     * and a dialog is queued. Otherwise the first returned ID becomes the start model.
     */
    public void calculateFilters(Set<Long> modelsBeforeFilter, long startModelBeforeFilter) {
        collectExcluded();
        models = modelsBeforeFilter;
        startModelID = startModelBeforeFilter;
        if (onlyLockedButton.isSelected()) {
            // The query's select takes a list, so the set is copied into one.
            List<Long> asList = new ArrayList<Long>(models);
            models = new HashSet<Long>(ExtensionFramework.getStore().getCurrentWorkspace().createQuery().models()
                        .select(asList)
                        .withLockedRevisions(false)
                        .execute()
                        .getIDs(MTModelHeader.class));

            List<Long> toFilter = new ArrayList<Long>();
            toFilter.add(startModelID);
            Set<Long> startModelSet = new HashSet<Long>(ExtensionFramework.getStore().getCurrentWorkspace().createQuery().models()
                        .select(toFilter)
                        .withLockedRevisions(false)
                        .execute()
                        .getIDs(MTModelHeader.class));
            
            if (startModelSet.isEmpty()) {
                // Deferred with invokeLater so the dialog appears on the event thread after this
                // method has returned.
                SwingUtilities.invokeLater(new Runnable() {
                   public void run() {
                       invalidStartModel();
                   }
                });
            } else {
                startModelID = startModelSet.iterator().next();
            }
        }        
    }

    public boolean isPublishOnlyLockedModels() {
        return onlyLockedButton.isSelected();
    }
    
    /** 
     * @return a set of models to publish (after selecting by user and possibly filtering to locked models)   
     */
    public Set<Long> getSelectedModels() {
        return models;
    }

    /** 
     * @return a model to start the export from
     */
    public long getStartModelID() {
        return startModelID;
    }
    
    public Set<String> getExcludedDescriptionTypes() {
        return excludedDescriptionTypes;
    }

    /**
     * Re-enables both navigation buttons so the user can go back or continue after the notice.
     */
    private void invalidStartModel() {
        wizard.setPreviousEnabled(true);
        wizard.setNextEnabled(true);
        JOptionPane.showMessageDialog(this, langBundle.getString("There_is_no_locked_version_of_the_start_model."),
                          langBundle.getString("Invalid_start_model"),
                          JOptionPane.INFORMATION_MESSAGE);
    }    
    
    /**
     * Adds nothing unless the description box is ticked, so an empty set means no type is
     * excluded. For example, with three types and only row 1 unchecked, the set ends up holding
     * the UUID of type 1.
     */
    private void collectExcluded() {
        excludedDescriptionTypes.clear();
        if (descriptionButton.isSelected()) {
            for (int i = 0; i < descTypeList.size(); i++) {
                if (!descModel.isChecked(i)) {
                    excludedDescriptionTypes.add(descTypeList.get(i).getUUID());
                }
            }
        }
    }
    
  /**
   * Fetches the attribute types off the event thread, then does all field and UI updates on it.
   * The checked list is rebuilt, with every row true, before the change is fired, so the table
   * never reads a row without a matching flag.
   */
  private void load() {
     new Thread() {
      @Override
      public void run() {
        final List<MTAttributeType> dList =
          ExtensionFramework.getStore().getCurrentRepository().findAttributeTypes();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            descTypeList = dList;
            descModel.createCheckedList();
            descModel.fireTableDataChanged();
            wizard.setPreviousEnabled(true);
            wizard.setNextEnabled(true);
            isLoaded = true;
          }
        });
      }
    }.start();
 }


  private void initComponents() {
        jScrollPane2 = new JScrollPane();
        descriptionTable = new JTable();
        descriptionButton = new JCheckBox();
        onlyLockedButton = new JCheckBox();

        // Placeholder model, replaced by DescriptionTableModel in the constructor.
        descriptionTable.setModel(new DefaultTableModel(
            new Object[][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // The table starts disabled and is enabled only while the description box is ticked.
        descriptionTable.setEnabled(false);
        jScrollPane2.setViewportView(descriptionTable);

        descriptionButton.setText(langBundle.getString("Show_only_the_following_description_types"));
        descriptionButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                descriptionButtonItemStateChanged(evt);
            }
        });

        onlyLockedButton.setText(langBundle.getString("PublishFilterPanel.onlyLockedButton.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(onlyLockedButton)
                .addGap(206, 206, 206))
            .addGroup(layout.createSequentialGroup()
                .addComponent(descriptionButton)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(onlyLockedButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(descriptionButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void descriptionButtonItemStateChanged(ItemEvent evt) {
      // Enabling follows the checkbox state, so unchecked rows can be edited only while filtering
      // is on.
      descriptionTable.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
    }

    // Variables declaration - do not modify
    private JCheckBox descriptionButton;
    private JTable descriptionTable;
    private JScrollPane jScrollPane2;
    private JCheckBox onlyLockedButton;

    
    // End of variables declaration

    private class DescriptionTableModel extends AbstractTableModel {
        /**
         * One flag per entry of descTypeList, matched by index; null until createCheckedList runs.
         */
        private List<Boolean> checked;

        @Override
        public int getColumnCount() {
            return 2;
        }

        public boolean isChecked(int row) {
            return checked.get(row);
        }

        public void createCheckedList() {
            checked = new ArrayList<Boolean>();
            for (int i = 0; i < descTypeList.size(); i++) {
                checked.add(true);
            }
        }

        @Override
        public Object getValueAt(int aRow, int aColumn) {
            // Before loading, there is a single placeholder row with an unchecked box and a
            // loading text.
            if (descTypeList == null) {
                return aColumn == 0 ? Boolean.FALSE : 
                    langBundle.getString("Loading...");
            }
            MTAttributeType type = descTypeList.get(aRow);
            return aColumn == 0 ? checked.get(aRow) : type.getTitle();
        }

        @Override
        public void setValueAt(Object aObject, int aRow, int aColumn) {
            // Only column 0 is editable and its class is Boolean, so the editor hands back a
            // Boolean here.
            checked.set(aRow, (Boolean) aObject);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columnIndex == 0 ? " " : 
                langBundle.getString("Description_type");
        }

        @Override
        public int getRowCount() {
            // Reports one row while loading so the placeholder row is shown.
            return descTypeList == null ? 1 : descTypeList.size();
        }

        @Override
        public Class<?> getColumnClass(int aCol) {
            return aCol == 0 ? Boolean.class : Object.class;
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn) {
            return aColumn == 0;
        }
    }
  
}
