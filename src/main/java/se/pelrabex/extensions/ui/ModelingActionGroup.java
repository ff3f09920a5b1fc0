/*
 * Builds a tree of actions: every group is itself a ModelingAction, so its children may be nested
 * groups. All constructors lead to the four-argument one, which wraps the title and icon in a
 * GroupAction, copies the enabled flag into it and copies the given children; addModelingAction
 * appends more afterwards. Whether the group shows as a submenu is read back from that action's
 * name, not stored separately.
 */
package se.pelrabex.extensions.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * A group of {@link ModelingAction}s. A group with a title becomes a submenu (its Swing action
 * carries the title and icon); an untitled group is a section of the menu or toolbar it is in.
 */
public class ModelingActionGroup extends ModelingAction {

    /**
     * Owned by the group; callers only get an unmodifiable view, so additions must go through
     * addModelingAction.
     */
    private final List<ModelingAction> children = new ArrayList<>();
    /**
     * Kept apart from the Swing action's enabled state, so isEnabled keeps the constructor's value
     * even if the action is later enabled or disabled.
     */
    private final boolean enabled;
    private boolean selectWithNumKeys;

    /**
     * Creates an empty untitled group.
     */
    public ModelingActionGroup(boolean enabled) {
        this(null, null, Collections.<ModelingAction>emptyList(), enabled);
    }

    /**
     * Creates an untitled group holding the given actions.
     */
    public ModelingActionGroup(List<? extends ModelingAction> children, boolean enabled) {
        this(null, null, children, enabled);
    }

    /**
     * Creates an empty group with the given title and icon.
     */
    public ModelingActionGroup(String title, Icon icon, boolean enabled) {
        this(title, icon, Collections.<ModelingAction>emptyList(), enabled);
    }

    /**
     * Creates a group with the given title and icon holding the given actions.
     *
     * @param title the submenu's title; null or empty for an untitled group
     * @param icon the submenu's icon, or null
     * @param children the actions of the group, in order
     * @param enabled whether the group can be opened
     */
    public ModelingActionGroup(String title, Icon icon, List<? extends ModelingAction> children, boolean enabled) {
        super(new GroupAction(title, icon));
        // The Swing action gets the same enabled state, so components that show the action reflect
        // it.
        getSwingAction().setEnabled(enabled);
        this.enabled = enabled;
        // The list is copied, so later changes to the caller's list do not reach the group.
        this.children.addAll(children);
    }

    /**
     * Adds an action, or a nested group, at the end of the group.
     */
    public void addModelingAction(ModelingAction action) {
        children.add(action);
    }

    /**
     * Returns the actions of the group, in order.
     */
    public List<ModelingAction> getChildren() {
        // A read-only view over the live list, so actions added later appear in it.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns whether the group has a title, and so is shown as a submenu.
     */
    public boolean hasTitle() {
        Object title = getSwingAction().getValue(Action.NAME);
        // Null and empty titles both count as untitled; e.g. the constructors without a title pass
        // null, so hasTitle is false.
        return title != null && !title.toString().isEmpty();
    }

    /**
     * Returns whether the group can be opened.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns whether the toolbar lets the number keys pick the group's actions.
     */
    public boolean isSelectWithNumKeys() {
        return selectWithNumKeys;
    }

    /**
     * Sets whether the toolbar lets the number keys pick the group's actions (1 for the first,
     * and so on).
     */
    public void setSelectWithNumKeys(boolean selectWithNumKeys) {
        this.selectWithNumKeys = selectWithNumKeys;
    }

    /**
     * The Swing action of a group: it carries the title and icon that the submenu shows. A group
     * is opened, not run, so choosing it has no effect of its own.
     */
    private static class GroupAction extends AbstractAction {

        GroupAction(String title, Icon icon) {
            super(title, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opening the submenu is done by the menu itself; the group has nothing to run.
        }
    }
}
