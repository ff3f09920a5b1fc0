/*
 * Shows the role form of TitledObjectPanel, with one tick box per repository privilege under the
 * title, and turns the ticks into the role's privilege set on save. With no role the form creates
 * one. With one role it is filled from that role. With several roles only their titles and the
 * remove button appear, so no tick boxes are built.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;

/**
 * The users editor's panel for the roles of a repository: creates a role with its privileges, or,
 * for selected roles, edits the name and privileges of the one selected and removes them.
 */
public class RolesPanel extends TitledObjectPanel<MTRole> {

    /**
     * Filled by addFields with one box per privilege. save reads the ticks back from here, so the
     * map stays empty when no form is built.
     */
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
        // The bundle is fetched directly because the inherited langBundle field cannot be used
        // before the super constructor has run.
        super(editor, repository, roles, MTRole.class,
                Babel.getInstance().getLanguageBundle().getString("RolesPanel.nameMissing"));
        // build is called here, not in the superclass constructor, because it calls addFields,
        // which needs privilegeBoxes, and that field is only initialised after the super call
        // returns.
        build(langBundle.getString("RolesPanel.name"), removeAction);
    }

    @Override
    protected void addFields(JPanel form, GridBagConstraints c, MTRole role) {
        // Privileges start on row 1, under the title row. The label sits in column 0 beside the
        // first box, and each further box goes one row lower in column 1.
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
            // A privilege without its own text is shown by its constant name.
            default:
                return privilege.name();
        }
    }

    @Override
    protected String titleOf(MTRole role) {
        return role.getTitle();
    }

    @Override
    protected void save(MTRole role, String title) {
        // EnumMap iterates in enum order, so ticking MANAGE_USERS and then EXPORT_DATA still
        // yields {EXPORT_DATA, MANAGE_USERS}.
        Set<RepositoryPrivilege> privileges = EnumSet.noneOf(RepositoryPrivilege.class);
        for (Map.Entry<RepositoryPrivilege, JCheckBox> entry : privilegeBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                privileges.add(entry.getKey());
            }
        }
        // A new role is created under its title first, then given its privileges and saved.
        // Creating therefore reloads the tree twice, once in createRole and once in saveRole.
        if (role == null) {
            role = editor.getModel().createRole(repository, title);
        } else {
            role.setTitle(title);
        }
        role.setPrivileges(privileges);
        editor.getModel().saveRole(role);
    }

    @Override
    protected void clearFields() {
        // Runs after a role was created, so the next one starts with nothing ticked.
        super.clearFields();
        for (JCheckBox box : privilegeBoxes.values()) {
            box.setSelected(false);
        }
    }
}
