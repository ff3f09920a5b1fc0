package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for a repository name and a source: either an empty repository with a chosen configuration,
 * or an export file. Callers read the result only after the dialog is hidden.
 */
public class NewRepositoryDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Indicates whether the demo license is currently activated.
     */
    private final boolean demoLicense;
    /**
     * UUID for the "Extended configuration" repository configuration.
     */
    public static final String EXTENDED_CONFIGURATION_UUID = "f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d";
    /**
     * UUID for the "Standard configuration" repository configuration.
     */
    public static final String DEFAULT_CONFIGURATION_UUID = "f486baf0-c231-11de-8a39-0800200c9a66";
    /**
     * Whether the user confirmed the dialog with OK.
     */
    private boolean ok = false;


    /**
     * Combo order is significant. Index 0 is standard, 1 is extended, and 2 onward are custom
     * entries, which getConfigurationUUID() relies on.
     */
    private DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    // Variables declaration - do not modify
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton cancelButton;
    private javax.swing.JComboBox comboConfig;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel lblName;
    private javax.swing.JButton okButton;
    private javax.swing.JRadioButton rbEmpty;
    private javax.swing.JRadioButton rbFromExportFile;
    private javax.swing.JTextField tfName;

    // End of variables declaration

    public NewRepositoryDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        // Read once at construction, so a license change while the dialog is open has no effect on
        // it.
        this.demoLicense = ExtensionFramework.getService(Activation.class).isDemoLicense();

        initComponents();
        getRootPane().setDefaultButton(okButton);
        tfName.selectAll();

        // Replaces the placeholder items that initComponents() puts in the combo.
        comboConfig.setModel(comboModel);
        if (demoLicense) {
            //  Make the combo lock with the single available repo configuration during the demo mode
            comboModel.addElement(langBundle.getString("NewRepositoryDialog.demoConfig"));
            // In demo mode the radio buttons are disabled too, so the listener below can never
            // re-enable the combo.
            comboConfig.setEnabled(false);
            rbEmpty.setEnabled(false);
            rbFromExportFile.setEnabled(false);
        } else {
            //  First comes our trusty Standard configuration
            comboModel.addElement(langBundle.getString("NewRepositoryDialog.standardConfig"));
            //  Then the Extended configuration
            comboModel.addElement(langBundle.getString("NewRepositoryDialog.extendedConfig"));
        }

        /*
         *  Set the language names to the components
         */
        lblName.setText(langBundle.getString("NewRepositoryDialog.name"));
        // These texts override the fixed English defaults set in initComponents().
        tfName.setText(langBundle.getString("NewRepositoryDialog.newRepository"));
        rbEmpty.setText(langBundle.getString("NewRepositoryDialog.emptyRepository"));
        rbFromExportFile.setText(langBundle.getString("NewRepositoryDialog.fromExportFile"));
        okButton.setText(langBundle.getString("OK"));
        cancelButton.setText(langBundle.getString("Cancel"));
        setTitle(langBundle.getString("NewRepositoryDialog.createNewRepository"));

        /*
         *  Add the listeners
         */
        rbEmpty.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The combo is active only while "empty repository" is selected. An export file
                // carries its own configuration.
                comboConfig.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        // Focus is requested after pending events have run, when the dialog can take focus. The
        // earlier selectAll() alone does not give the field focus.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tfName.selectAll();
                tfName.requestFocusInWindow();
            }
        });
    }

    /**
     * Set the configurations avaliable for the user to use for the new
     * repository. The supplied argument maps UUIDs of configurations to the
     * human-readable titles.
     *
     * @param configurations configurations and their title.
     */
    public void setAvaliableCustomConfigurations(Map<String, String> configurations) {

        /* No custom configurations during the demo mode */
        if (demoLicense) {
            return;
        }

        // Custom entries follow the map's iteration order. Entries are only ever appended, so
        // calling this twice adds duplicates.
        for (String uuid : configurations.keySet()) {
            comboModel.addElement(new CustomConfigurationEntry(uuid,
                    configurations.get(uuid)));
        }
        if (!configurations.isEmpty()) {
            // Index 2 is the first custom entry, right after the two built-in configurations.
            comboConfig.setSelectedIndex(2);
        }
    }

    /**
     * @return true if the user has agreed upon creation of the new repository.
     */
    public boolean isOK() {
        return ok;
    }

    /**
     * Should the new repository be based on a configuration export file?
     *
     * @return true if so
     */
    public boolean isCreateFromExportFile() {
        return rbFromExportFile.isSelected();
    }

    /**
     * Return the name of the new repository as provided by the user, if any.
     * <p/>
     * Note that this may be different from the real name provided by
     * {@link galvovan.repository.datasource.base.MTDataSourceConnection#getName()}
     * after the new MTDataSourceConnection is created.
     *
     * @return the name provided by the user
     */
    public String getRepositoryName() {
        // Returns null when the dialog was cancelled or closed from the window frame, because ok
        // stays false in both cases.
        return isOK() ? tfName.getText().trim() : null;
    }

    /**
     * Return the UUID of the repository configuration to be used. This will be
     * one of:
     * <p/>
     * <ul> <li>The UUID fo the entry in the custom configurations dropdown the
     * user has selected.</li>
     * <li>The UUID of the standard configuration</li> <li>The UUID of the extended
     * configuration</li> <li>null in demo mode or when the repository is
     * created from an export file.</li> </ul>
     * <p/>
     * Use {@link #isCreateFromExportFile() } to
     * check whether the user has selected to create a repository from a config
     * export file.
     *
     * @return the UUID of the configuration to use for the new repository.
     */
    public String getConfigurationUUID() {

        /*
         *  The demo mode has a single repository configuration
         */
        if (demoLicense) {
            return null;
        }

        /*
         *  The user might have specified to create the new repository from an
         *  export stream
         */
        if (rbFromExportFile.isSelected()) {
            return null;
        }

        /*
         *  If we got here, means the user has selected one of the repository
         *  configurations.
         */
        if (comboConfig.getSelectedIndex() == 0) {
            return DEFAULT_CONFIGURATION_UUID;
        } else if (comboConfig.getSelectedIndex() == 1) {
            /*  Now comes the extended repository configuration   */
            return EXTENDED_CONFIGURATION_UUID;
        } else {
            /*
             *  Configurations submitted by the user have to have their own UUID
             */
            CustomConfigurationEntry entry =
                    (CustomConfigurationEntry) comboConfig.getSelectedItem();
            // Any index above 1 holds a CustomConfigurationEntry added by
            // setAvaliableCustomConfigurations().
            return entry.getUUID();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        lblName = new javax.swing.JLabel();
        tfName = new javax.swing.JTextField();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        rbEmpty = new javax.swing.JRadioButton();
        rbFromExportFile = new javax.swing.JRadioButton();
        comboConfig = new javax.swing.JComboBox();
        jSeparator1 = new javax.swing.JSeparator();

        // Closing from the window frame bypasses both buttons, so ok keeps its current value.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        lblName.setText("Name:");

        tfName.setText("New repository");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        buttonGroup1.add(rbEmpty);
        rbEmpty.setSelected(true);
        rbEmpty.setText("Empty repository");

        buttonGroup1.add(rbFromExportFile);
        rbFromExportFile.setText("Create from export file");

        comboConfig.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(rbFromExportFile)
                .addComponent(rbEmpty)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 75, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 89, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(comboConfig, javax.swing.GroupLayout.PREFERRED_SIZE, 333, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(lblName)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfName, javax.swing.GroupLayout.PREFERRED_SIZE, 304, javax.swing.GroupLayout.PREFERRED_SIZE))))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});

        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblName)
                .addComponent(tfName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(rbEmpty)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboConfig, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(rbFromExportFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 30, Short.MAX_VALUE)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 12, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton)
                .addComponent(okButton))
                .addContainerGap())
                );

        pack();
    }// </editor-fold>

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding rather than disposing leaves the field values readable by the caller.
        ok = false;
        setVisible(false);
    }

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ok = true;
        setVisible(false);
    }

    /**
     * Combo entry for a custom configuration. The combo shows toString(), which is the title,
     * while the UUID is kept for getConfigurationUUID().
     */
    private static class CustomConfigurationEntry {

        private String uuid;
        private String title;

        public CustomConfigurationEntry(String uuid, String title) {
            this.uuid = uuid;
            this.title = title;
        }

        public String getUUID() {
            return this.uuid;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
