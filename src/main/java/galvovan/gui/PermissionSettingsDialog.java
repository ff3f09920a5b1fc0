/*
 * Modal dialog that lets the current user choose their default group and the owner, group and
 * other-user read/write flags for the store's current repository. The constructor first builds the
 * widgets through initComponents and localizes their text. It then fills the group combo from the
 * user's groups and ticks the checkboxes from the stored default permissions. Pressing OK closes
 * the dialog and calls saveSettings, which compares the combo selection and a checkbox-backed
 * permissions view with the values captured at open. Only when one of them differs does it write
 * them through the user object, on a SwingWorker handed to the shell's progress display. Cancel or
 * the window's close button only dispose the dialog, and nothing is written.
 */
package galvovan.gui;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class PermissionSettingsDialog extends UIDialog {

    /**
     * Localized strings for every label, checkbox and button. Field initializers run right after
     * the superclass constructor, so the bundle is ready when the constructor body reads it after
     * initComponents.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final Shell shell;
    /**
     * User, default group and default permissions are read once when the dialog opens.
     * saveSettings compares the edited values with the last two to decide whether to write, and it
     * writes back through currentUser.
     */
    private final MTUser currentUser;
    private final MTGroupHeader currentGroup;
    private final MTPermissions currentPerm;

    public PermissionSettingsDialog(Frame parent, Shell shell) {
        super(parent, true);
        // initComponents must run first: it creates every widget field that the setText, setModel
        // and setSelected calls below use, and those fields would still be null without it.
        initComponents();
        setTitle(langBundle.getString("PermissionSettingsDialog.title"));
        this.store = ExtensionFramework.getStore();
        this.shell = shell;
        // These localized texts replace the fixed English ones set in initComponents. The owner,
        // group and other-user rows share the same read and write keys.
        groupHeading.setText(langBundle.getString("UserSettingsPopup.groupHeading"));
        ownerLabel.setText(langBundle.getString("UserSettingsPopup.owner"));
        ownerRead.setText(langBundle.getString("UserSettingsPopup.read"));
        ownerWrite.setText(langBundle.getString("UserSettingsPopup.write"));
        groupLabel.setText(langBundle.getString("UserSettingsPopup.membersOfGroup"));
        groupRead.setText(langBundle.getString("UserSettingsPopup.read"));
        groupWrite.setText(langBundle.getString("UserSettingsPopup.write"));
        allLabel.setText(langBundle.getString("UserSettingsPopup.otherUsers"));
        allRead.setText(langBundle.getString("UserSettingsPopup.read"));
        allWrite.setText(langBundle.getString("UserSettingsPopup.write"));
        buttonOk.setText(langBundle.getString("OK"));
        buttonCancel.setText(langBundle.getString("Cancel"));
        // Every lookup below passes the current repository's ID, so the groups offered and the
        // defaults shown are the ones for that repository.
        currentUser = store.getCurrentUser();
        // Replaces the combo model built in initComponents with one that holds the user's groups,
        // in the order getGroups returns them.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (MTGroupHeader group : currentUser.getGroups(store.getCurrentRepository().getID())) {
            model.addElement(group);
        }
        groupCombo.setModel(model);
        // Selecting the stored default group means that, if the user leaves the combo alone,
        // getGroup returns this same object and the group test in saveSettings finds no change.
        currentGroup = currentUser.getDefaultGroup(store.getCurrentRepository().getID());
        groupCombo.setSelectedItem(currentGroup);
        // Shows each group by its title, with the users.png icon resolved through URLS.createURL,
        // instead of the group object's string form.
        groupCombo.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof MTGroupHeader) {
                    MTGroupHeader group = (MTGroupHeader) value;
                    label.setText(group.getTitle());
                    label.setIcon(new ImageIcon(URLS.createURL("icon:o16/users.png")));
                }
            }
        });
        // The six checkboxes start from the stored default permissions, so they match currentPerm
        // until the user ticks or unticks something.
        currentPerm = currentUser.getDefaultPermissions(store.getCurrentRepository().getID());
        ownerRead.setSelected(currentPerm.isOwnerRead());
        ownerWrite.setSelected(currentPerm.isOwnerWrite());
        groupRead.setSelected(currentPerm.isGroupRead());
        groupWrite.setSelected(currentPerm.isGroupWrite());
        allRead.setSelected(currentPerm.isAllRead());
        allWrite.setSelected(currentPerm.isAllWrite());
    }

    /**
     * Skips the background save when both the selected group and the permissions view compare
     * equal to the values captured at open. Otherwise the group and the permissions are both
     * written, even if only one of them changed.
     */
    private void saveSettings() {
        final MTGroupHeader group = getGroup();
        final MTPermissions perm = getPermissions();
        if (!group.equals(currentGroup) || !perm.equals(currentPerm)) {
            // The store update and the user save run on a SwingWorker background thread. The
            // repository ID is looked up again there, at save time, not taken from when the dialog
            // opened.
            SwingWorker w = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    currentUser.setDefaultGroup(group, store.getCurrentRepository().getID());
                    currentUser.setDefaultPermissions(perm, store.getCurrentRepository().getID());
                    currentUser.save();
                    return null;
                }
            };
            // The worker is started before it is passed to shell.showProgress together with a
            // fixed English label.
            w.execute();
            shell.showProgress(w, "Saving user settings");
        }
    }

    /**
     * Returns the combo's current selection, which is one of the user's groups or the stored
     * default group selected in the constructor.
     */
    private MTGroupHeader getGroup() {
        return (MTGroupHeader) groupCombo.getSelectedItem();
    }

    /**
     * Returns a new permissions object whose getters read the six checkboxes each time they are
     * called instead of copying their state. The equality test in saveSettings and the background
     * worker therefore see the boxes as the user left them.
     */
    private MTPermissions getPermissions() {
        return new MTPermissions() {

            @Override
            public boolean isOwnerRead() {
                return ownerRead.isSelected();
            }

            @Override
            public void setOwnerRead(boolean value) {
            }

            @Override
            public boolean isOwnerWrite() {
                return ownerWrite.isSelected();
            }

            @Override
            public void setOwnerWrite(boolean value) {
            }

            @Override
            public boolean isGroupRead() {
                return groupRead.isSelected();
            }

            @Override
            public void setGroupRead(boolean value) {
            }

            @Override
            public boolean isGroupWrite() {
                return groupWrite.isSelected();
            }

            @Override
            public void setGroupWrite(boolean value) {
            }

            @Override
            public boolean isAllRead() {
                return allRead.isSelected();
            }

            @Override
            public void setAllRead(boolean value) {
            }

            @Override
            public boolean isAllWrite() {
                return allWrite.isSelected();
            }

            @Override
            public void setAllWrite(boolean value) {
            }
        };
    }

    /**
     * Creates every widget with fixed English texts that the constructor then replaces with
     * localized ones. It also lays out the permission panel above a separator and the OK/Cancel
     * row. The dialog disposes itself when closed and cannot be resized.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        groupRead = new JCheckBox();
        ownerLabel = new JLabel();
        groupCombo = new JComboBox();
        groupHeading = new JLabel();
        allWrite = new JCheckBox();
        allLabel = new JLabel();
        groupLabel = new JLabel();
        ownerWrite = new JCheckBox();
        groupWrite = new JCheckBox();
        ownerRead = new JCheckBox();
        allRead = new JCheckBox();
        buttonCancel = new JButton();
        buttonOk = new JButton();
        jSeparator1 = new JSeparator();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        groupRead.setText("Read");

        ownerLabel.setText("Owner:");

        groupCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        groupHeading.setText("Group:");

        allWrite.setText("Write");

        allLabel.setText("All:");

        groupLabel.setText("Group:");

        ownerWrite.setText("Write");

        groupWrite.setText("Write");

        ownerRead.setText("Read");

        allRead.setText("Read");

        // Horizontally, a column of right-aligned row labels is followed by an 18-pixel gap, then
        // each row's Read box, another 18 pixels and its Write box. A stretchable trailing gap
        // (minimum 0, preferred 121) closes each row. The group heading sits on its own line with
        // the combo stretched to the full width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(ownerLabel, Alignment.TRAILING)
                                .addComponent(groupLabel, Alignment.TRAILING)
                                .addComponent(allLabel, Alignment.TRAILING))
                            .addGap(18, 18, 18)
                            .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(groupRead)
                                    .addGap(18, 18, 18)
                                    .addComponent(groupWrite))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(allRead)
                                    .addGap(18, 18, 18)
                                    .addComponent(allWrite))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(ownerRead)
                                    .addGap(18, 18, 18)
                                    .addComponent(ownerWrite)))
                            .addGap(0, 121, Short.MAX_VALUE))
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addComponent(groupHeading)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(groupCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addContainerGap())
        );
        // Vertically, the group selector comes first, 18 pixels above the owner row. The group and
        // other-user rows follow with unrelated-component spacing between them, and each row is
        // aligned on its text baseline.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(groupHeading)
                        .addComponent(groupCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(ownerLabel)
                        .addComponent(ownerRead)
                        .addComponent(ownerWrite))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(groupLabel)
                        .addComponent(groupRead)
                        .addComponent(groupWrite))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(allLabel)
                        .addComponent(allRead)
                        .addComponent(allWrite))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        buttonCancel.setText("jButton1");
        // Cancel only disposes the dialog, so the stored defaults stay untouched.
        buttonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });

        buttonOk.setText("jButton2");
        buttonOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonOkActionPerformed(evt);
            }
        });

        // In the content pane, the panel fills the width. Below a separator, the OK and Cancel
        // buttons are pushed to the right edge by a leading gap that can grow without limit.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                .addComponent(jSeparator1)
                                .addGroup(layout.createSequentialGroup()
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(buttonOk)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(buttonCancel)))
                            .addContainerGap())))
        );
        // The gap between the panel and the separator starts at 25 pixels and takes up any extra
        // height.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                    .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(buttonCancel)
                        .addComponent(buttonOk))
                    .addContainerGap())
        );

        pack();
    }

    private void buttonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * The dialog is disposed before saveSettings runs. The combo and checkbox models keep their
     * state after dispose, so saveSettings still reads the user's choices, and the actual write
     * happens later on the worker thread.
     */
    private void buttonOkActionPerformed(ActionEvent evt) {
        dispose();
        saveSettings();
    }
    
    /**
     * Widgets are created in initComponents, localized and filled by the constructor, and read by
     * getGroup and getPermissions when saving.
     */
    private JLabel allLabel;
    private JCheckBox allRead;
    private JCheckBox allWrite;
    private JButton buttonCancel;
    private JButton buttonOk;
    private JComboBox groupCombo;
    private JLabel groupHeading;
    private JLabel groupLabel;
    private JCheckBox groupRead;
    private JCheckBox groupWrite;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JLabel ownerLabel;
    private JCheckBox ownerRead;
    private JCheckBox ownerWrite;
}
