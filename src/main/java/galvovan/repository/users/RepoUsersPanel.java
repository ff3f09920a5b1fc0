/*
 * Shows selected users of one repository: a label listing the repository title and each user, a
 * Remove button wired to the given action, and, only when exactly one user is selected, a combo
 * and Save button for that user's default group in this repository. The combo offers a no-group
 * entry followed by the user's groups in the repository, starting on the current default. Save
 * writes the chosen group onto the user and stores it through the editor's model.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;

/**
 * The users editor's panel for selected users of a repository: the users, the default group of
 * the one selected in that repository (the group its new objects belong to), and the removal of
 * the users from the repository.
 */
public class RepoUsersPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersEditor editor;
    private final MTRepository repository;
    private final List<MTUser> users = new ArrayList<>();
    private final JComboBox<GroupItem> defaultGroupCombo = new JComboBox<>();

    /**
     * @param users        the users, as {@link MTUser}s
     * @param removeAction removes the users from the repository
     */
    public RepoUsersPanel(ServerUsersEditor editor, MTRepository repository, List<?> users, Action removeAction) {
        super(new BorderLayout());
        this.editor = editor;
        this.repository = repository;
        for (Object user : users) {
            // Each element is cast to MTUser, so a list holding anything else fails here with a
            // ClassCastException.
            this.users.add((MTUser) user);
        }
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        // Titles and names pass through GroupsPanel.escape before entering the HTML label; the
        // repository title is bold, then one line per user gives the user name with the full name
        // in brackets.
        StringBuilder names = new StringBuilder("<html><b>").append(GroupsPanel.escape(repository.getTitle())).append("</b><br>");
        for (MTUser user : this.users) {
            names.append(GroupsPanel.escape(user.getUserName() + " (" + user.getFullName() + ")")).append("<br>");
        }
        c.gridwidth = 2;
        form.add(new JLabel(names.append("</html>").toString()), c);
        c.gridwidth = 1;

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The combo and Save are added only for exactly one user, which is why save can take
        // users.get(0).
        if (this.users.size() == 1) {
            MTUser user = this.users.get(0);
            DefaultComboBoxModel<GroupItem> groups = new DefaultComboBoxModel<>();
            // The first entry stands for no default group; it stays selected when the user has no
            // default or none of the groups matches it.
            groups.addElement(new GroupItem(null));
            MTGroupHeader current = user.getDefaultGroup(repository.getID());
            GroupItem selected = null;
            for (MTGroupHeader group : user.getGroups(repository.getID())) {
                GroupItem item = new GroupItem(group);
                groups.addElement(item);
                // The current default is matched by title, not by object; e.g. a default titled
                // Editors selects the Editors entry among the user's groups.
                if (current != null && group.getTitle().equals(current.getTitle())) {
                    selected = item;
                }
            }
            defaultGroupCombo.setModel(groups);
            defaultGroupCombo.setSelectedItem(selected == null ? groups.getElementAt(0) : selected);
            c.gridy = 1;
            form.add(new JLabel(langBundle.getString("RepoUsersPanel.defaultGroup")), c);
            c.gridx = 1;
            form.add(defaultGroupCombo, c);
            buttons.add(new JButton(new AbstractAction(langBundle.getString("UserPanel.save"),
                    new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            }));
        }
        // Remove is added for any number of users.
        buttons.add(new JButton(removeAction));

        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
    }

    private void save() {
        MTUser user = users.get(0);
        // A null item, meaning nothing selected, and the no-group entry both pass null as the
        // group.
        GroupItem item = (GroupItem) defaultGroupCombo.getSelectedItem();
        try {
            user.setDefaultGroup(item == null ? null : item.group, repository.getID());
            // The change is stored through the editor's model; a RuntimeException is shown and the
            // panel is left as it is.
            editor.getModel().saveUsers(Collections.singletonList(user));
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        }
    }

    /**
     * A group as the combo shows it; no group reads as such.
     */
    private class GroupItem {

        private final MTGroupHeader group;

        GroupItem(MTGroupHeader group) {
            this.group = group;
        }

        @Override
        public String toString() {
            // The combo's default renderer shows toString, so this text is what the user sees.
            return group == null ? langBundle.getString("RepoUsersPanel.noGroup") : group.getTitle();
        }
    }
}
