/*
 * Edits a repository's groups through the TitledObjectPanel base, supplying how a group's title is
 * read and how a title is stored: a null group creates a new group in the repository, any other is
 * retitled and saved, both through the editor's model.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;

/**
 * The users editor's panel for the groups of a repository: creates a group, or, for selected
 * groups, renames the one selected and removes them.
 */
public class GroupsPanel extends TitledObjectPanel<MTGroup> {

    /**
     * A panel that creates a group in the repository.
     */
    public GroupsPanel(ServerUsersEditor editor, MTRepository repository) {
        // An empty group list and no remove action give the panel for creating a group.
        this(editor, repository, new ArrayList<>(), null);
    }

    /**
     * A panel for selected groups.
     *
     * @param groups       the groups, as {@link MTGroup}s; none to create one
     * @param removeAction removes the groups, or null
     */
    public GroupsPanel(ServerUsersEditor editor, MTRepository repository, List<?> groups, Action removeAction) {
        // The bundle is fetched directly here because an argument to super cannot use an instance
        // field such as langBundle.
        super(editor, repository, groups, MTGroup.class,
                Babel.getInstance().getLanguageBundle().getString("GroupsPanel.nameMissing"));
        build(langBundle.getString("GroupsPanel.name"), removeAction);
    }

    @Override
    protected String titleOf(MTGroup group) {
        return group.getTitle();
    }

    @Override
    protected void save(MTGroup group, String title) {
        if (group == null) {
            editor.getModel().createGroup(repository, title);
        } else {
            group.setTitle(title);
            editor.getModel().saveGroup(group);
        }
    }
}
