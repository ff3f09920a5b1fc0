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
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.tools.URLS;

/**
 * The users editor's panel for the roles of a repository: creates a role with its privileges, or,
 * for selected roles, edits the name and privileges of the one selected and removes them.
 */
public class RolesPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersEditor editor;
    private final MTRepository repository;
    private final List<MTRole> roles = new ArrayList<>();
    private final JTextField titleField = new JTextField(25);
    private final Map<RepositoryPrivilege, JCheckBox> privilegeBoxes = new EnumMap<>(RepositoryPrivilege.class);

    /**
     * A panel that creates a role in the repository.
     */
    public RolesPanel(ServerUsersEditor editor, MTRepository repository) {
        this(editor, repository, new ArrayList<>(), null);
    }

    /**
     * A panel for selected roles.
     *
     * @param roles        the roles, as {@link MTRole}s; none to create one
     * @param removeAction removes the roles, or null
     */
    public RolesPanel(ServerUsersEditor editor, MTRepository repository, List<?> roles, Action removeAction) {
        super(new BorderLayout());
        this.editor = editor;
        this.repository = repository;
        for (Object role : roles) {
            this.roles.add((MTRole) role);
        }
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

        if (this.roles.size() <= 1) {
            MTRole role = this.roles.isEmpty() ? null : this.roles.get(0);
            form.add(new JLabel(langBundle.getString("RolesPanel.name")), c);
            c.gridx = 1;
            form.add(titleField, c);
            c.gridx = 0;
            c.gridy = 1;
            form.add(new JLabel(langBundle.getString("RolesPanel.privileges")), c);
            for (RepositoryPrivilege privilege : RepositoryPrivilege.values()) {
                JCheckBox box = new JCheckBox(describe(privilege));
                box.setSelected(role != null && role.getPrivileges().contains(privilege));
                privilegeBoxes.put(privilege, box);
                c.gridx = 1;
                form.add(box, c);
                c.gridy++;
            }
            if (role != null) {
                titleField.setText(role.getTitle());
            }
            buttons.add(new JButton(new AbstractAction(langBundle.getString("UserPanel.save"),
                    new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            }));
        } else {
            StringBuilder names = new StringBuilder("<html>");
            for (MTRole role : this.roles) {
                names.append(GroupsPanel.escape(role.getTitle())).append("<br>");
            }
            form.add(new JLabel(names.append("</html>").toString()), c);
        }
        if (removeAction != null) {
            buttons.add(new JButton(removeAction));
        }

        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
    }

    private String describe(RepositoryPrivilege privilege) {
        switch (privilege) {
            case EXPORT_DATA:
                return langBundle.getString("RolesPanel.privilege.EXPORT_DATA");
            case LANGUAGE_EDIT:
                return langBundle.getString("RolesPanel.privilege.LANGUAGE_EDIT");
            case MANAGE_LAYERS:
                return langBundle.getString("RolesPanel.privilege.MANAGE_LAYERS");
            case MANAGE_LISTS:
                return langBundle.getString("RolesPanel.privilege.MANAGE_LISTS");
            case MANAGE_USERS:
                return langBundle.getString("RolesPanel.privilege.MANAGE_USERS");
            case THROW_OUT:
                return langBundle.getString("RolesPanel.privilege.THROW_OUT");
            default:
                return privilege.name();
        }
    }

    private void save() {
        String title = titleField.getText().trim();
        if (title.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("RolesPanel.nameMissing"),
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        Set<RepositoryPrivilege> privileges = EnumSet.noneOf(RepositoryPrivilege.class);
        for (Map.Entry<RepositoryPrivilege, JCheckBox> entry : privilegeBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                privileges.add(entry.getKey());
            }
        }
        try {
            MTRole role;
            if (roles.isEmpty()) {
                role = editor.getModel().createRole(repository, title);
            } else {
                role = roles.get(0);
                role.setTitle(title);
            }
            role.setPrivileges(privileges);
            editor.getModel().saveRole(role);
            if (roles.isEmpty()) {
                titleField.setText("");
                for (JCheckBox box : privilegeBoxes.values()) {
                    box.setSelected(false);
                }
            }
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        }
    }
}
