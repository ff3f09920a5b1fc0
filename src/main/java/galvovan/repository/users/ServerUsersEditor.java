/*
 * Shows a dialog for managing server users, repositories and each repository's users, groups and
 * roles, as a tree on the left and a context panel on the right. A ServerUsersModel over the store
 * feeds the tree. Each tree selection is turned into a Selection snapshot and tested against a
 * chain of shape predicates, and the first match decides which panel, popup menu or drag flavor
 * applies. Actions built for a selection capture that snapshot and later call the model's add and
 * remove methods. Drag and drop reuses the same predicates to tag dragged nodes with one of four
 * flavors, and canImport checks each flavor against the node under the drop point. The constructor
 * must call initComponents before touching any of the components, because that method assigns
 * them.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.repository.users.ServerUsersModel.Node;
import galvovan.repository.users.ServerUsersModel.StaticNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

/**
 * The dialog listens to its own tree's selection model, so valueChanged rebuilds the right-hand
 * panel every time the selection changes. The modal flag is passed straight to UIDialog.
 */
public class ServerUsersEditor extends UIDialog implements TreeSelectionListener {

    /**
     * Read once from the Babel singleton. Every visible label, menu item and action name is looked
     * up here by key.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Built in the constructor after initComponents has created the tree. It backs the tree,
     * receives the show-disabled filter, and is the target of every add and remove action.
     */
    private final ServerUsersModel model;
    /**
     * Used for the current user's admin check, which gates the create-user entries and the filter
     * checkbox, and for the server's name in the root label.
     */
    private final MTStore store;
    /**
     * Placeholder shown in the content pane until the first selection event replaces it.
     */
    private final JPanel emptyPanel;

    /**
     * The order matters: initComponents creates tree, splitPane, scrollPaneContent and
     * checkBoxShowDisabled. Every later line dereferences them, so they must exist before anything
     * below runs.
     */
    public ServerUsersEditor(Frame parent, boolean modal, MTStore store) {
        super(parent, modal);
        this.store = store;

        emptyPanel = new JPanel();

        initComponents();
        setTitle(langBundle.getString("galvovan.repository.viewer.menu.globalUsers"));
        setSize(850, 600);
        // Overrides the divider position of 250 that initComponents sets, and setSize overrides
        // the size computed by pack.
        splitPane.setDividerLocation(350);

        // Tree
        model = new ServerUsersModel(store);
        // The selection listener is registered only after the model is installed, so the first
        // valueChanged call already sees model nodes.
        tree.setModel(model);
        tree.setCellRenderer(new TreeRenderer());
        tree.getSelectionModel().addTreeSelectionListener(this);
        scrollPaneContent.setViewportView(emptyPanel);
        // The popup trigger is checked on both press and release because platforms report
        // isPopupTrigger on different events. Either way the menu is built from the current tree
        // selection, not from the node under the pointer.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(getSelection(), e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(getSelection(), e.getPoint());
                }
            }
        });

        // Filtering options
        checkBoxShowDisabled.setText(langBundle.getString("ServerUsersEditor.showDisabledUsers"));
        // Forwards the checkbox state to the model's filter. SELECTED turns showing disabled users
        // on and any other change turns it off.
        checkBoxShowDisabled.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                model.setShowDisabledUsers(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        // Hidden for non-admins, so they cannot change the model's disabled-user filter from here.
        checkBoxShowDisabled.setVisible(store.getCurrentUser().isAdmin());

        // Drag and drop
        setupDND();
    }

    /**
     * Public accessor. The actions and the panels built here receive the model through it.
     */
    public ServerUsersModel getModel() {
        return model;
    }

    /**
     * Builds a new component on every selection change. The branches are tried in order and the
     * first match wins, so the admin check on SERVER and SERVER_USERS comes before the others.
     * When nothing matches, including an empty selection after clearSelection, the plain JPanel
     * created first is shown. For example, a non-admin selecting the Server users node matches no
     * branch, because isServerUsersSelection needs the node's parent to be that node.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        JComponent ui = new JPanel();

        Selection selection = getSelection();
        if (store.getCurrentUser().isAdmin() && (isStaticNodeSelection(selection, StaticNode.SERVER_USERS) || isStaticNodeSelection(selection, StaticNode.SERVER))) {
            ui = new ActionsPanel(createUserAction());
        // Server users
        } else if (isServerUsersSelection(selection)) {
            ui = new UsersPanel(getModel(), selection.getValues());
        // Repository users
        } else if (isRepositoryUsersSelection(selection)) {
            // Taking the repository from the first node is enough, because
            // isRepositoryUsersSelection has already required every node to share that repository.
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new RepoUsersPanel(this, repo, selection.getValues(), removeUsersFromRepositoryAction(selection));
        // Create or add user to repository
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_USERS) || isSingleRepositorySelection(selection)) {
            // Both the repository users node and a single repository node are drop targets for
            // server users in canImport, so this panel only gives the drag hint and no actions.
            ui = new MessagePanel(new ImageIcon(URLS.createURL("icon:o48/user_add.png")), langBundle.getString("ServerUsersEditor.dragToAdd"));

        } else if (isGroupsSelection(selection)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new GroupsPanel(this, repo, selection.getValues(), removeGroupsAction(selection));
        } else if (isGroupUsersSelection(selection)) {
            ui = new ActionsPanel(removeUsersFromGroupAction(selection));

        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_GROUPS)) {
            // A static groups node is selected alone here, so its own repository is the one the
            // new group belongs to.
            ui = new ActionsPanel(createGroupAction(selection.getNodes().get(0).getRepository()));

        // Roles
        } else if (isRolesSelection(selection)) {
            MTRepository repo = selection.getNodes().get(0).getRepository();
            ui = new RolesPanel(this, repo, selection.getValues(), removeRolesAction(selection));
        } else if (isRoleUsersSelection(selection)) {
            ui = new ActionsPanel(removeUsersFromRoleAction(selection));
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_ROLES)) {
            ui = new ActionsPanel(createRoleAction(selection.getNodes().get(0).getRepository()));
        }

        // Replaces the scroll pane's view each time, so the panel built for the previous selection
        // is dropped.
        scrollPaneContent.setViewportView(ui);
    }

    /**
     * Follows the same predicate chain as valueChanged, with some differences. The create-user
     * entry is offered only on the SERVER_USERS node, not on SERVER. Server users get an
     * add-to-repository entry. A repository or repository users node gets no menu. The menu is
     * shown only if some branch added an item.
     */
    private void showPopup(Selection selection, Point p) {
        JPopupMenu menu = new JPopupMenu();

        // Create new user
        if (store.getCurrentUser().isAdmin() && isStaticNodeSelection(selection, StaticNode.SERVER_USERS)) {
            menu.add(createUserAction());
        // Remove repository users
        } else if (isRepositoryUsersSelection(selection)) {
            menu.add(removeUsersFromRepositoryAction(selection));
        // Remove groups
        } else if (isGroupsSelection(selection)) {
            menu.add(removeGroupsAction(selection));
        // Group users
        } else if (isGroupUsersSelection(selection)) {
            menu.add(removeUsersFromGroupAction(selection));
        // Create new group
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_GROUPS)) {
            menu.add(createGroupAction(selection.getNodes().get(0).getRepository()));
        } else if (isRolesSelection(selection)) {
            menu.add(removeRolesAction(selection));
        } else if (isRoleUsersSelection(selection)) {
            menu.add(removeUsersFromRoleAction(selection));
        } else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_ROLES)) {
            menu.add(createRoleAction(selection.getNodes().get(0).getRepository()));

        // Server users
        } else if (isServerUsersSelection(selection)) {
            menu.add(createUserAddToAction(selection));
        }

        if (menu.getComponentCount() > 0) {
            menu.show(tree, p.x, p.y);
        }
    }

    /**
     * Opens a UsersPanel built from the model alone, without selected values, in the content pane.
     * SMALL_ICON is what menu items show. LARGE_ICON_KEY is the icon that buttons built from the
     * action read.
     */
    private Action createUserAction() {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createUser")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollPaneContent.setViewportView(new UsersPanel(getModel()));
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/user_add.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/user_add.png")));

        return action;
    }

    /**
     * Captures the repository when the action is built, so the new GroupsPanel targets that
     * repository even if the tree selection changes before the action runs.
     */
    private Action createGroupAction(final MTRepository repository) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createGroup")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollPaneContent.setViewportView(new GroupsPanel(ServerUsersEditor.this, repository));
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/users3_add.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/users3_add.png")));

        return action;
    }

    /**
     * Only offered for server users selections, where every selected value is an MTUser, so the
     * cast in the loop holds. The model's repositories are passed on as an unresolved Future, so
     * the dialog is built without waiting for the lookup to finish. The dialog is modal, so
     * setVisible blocks until it is closed.
     */
    private Action createUserAddToAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.addToRepository")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<MTUser> users = new ArrayList<MTUser>();
                for (Object obj : selection.getValues()) {
                    users.add((MTUser) obj);
                }

                Future<List<MTRepository>> repositories = model.getRepositories();

                ServerUsersAddToRepo dialog = new ServerUsersAddToRepo(ServerUsersEditor.this, true, model, users, repositories);
                dialog.setLocationRelativeTo(ServerUsersEditor.this);
                dialog.setVisible(true);
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/users3_add.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/users3_add.png")));

        return action;
    }

    /**
     * Same pattern as createGroupAction: the repository is fixed when the action is built, and
     * running it shows an empty RolesPanel for that repository.
     */
    private Action createRoleAction(final MTRepository repository) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createRole")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollPaneContent.setViewportView(new RolesPanel(ServerUsersEditor.this, repository));
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/pawn_add.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/pawn_add.png")));

        return action;
    }

    /**
     * The action will remove the selected users from their repository.
     *
     * @param selection the selection of repository users.
     */
    private Action removeUsersFromRepositoryAction(final Selection selection) {
        // The Selection is captured when the action is built, so running it later still removes
        // the users that were selected at that time, from the repository of the first node.
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRepository")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRepository repo = selection.getNodes().get(0).getRepository();
                model.removeUsers(repo, selection.getValues());
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/user_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/user_delete.png")));

        return action;
    }

    /**
     * Removes every selected group from the first node's repository. isGroupsSelection has already
     * made sure all of them sit in that one repository.
     */
    private Action removeGroupsAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeGroups")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRepository repo = selection.getNodes().get(0).getRepository();
                model.removeGroups(repo, selection.getValues());
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/users3_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/users3_delete.png")));

        return action;
    }

    /**
     * The null check means a first node with no repository makes the action do nothing, rather
     * than passing null to the model.
     */
    private Action removeRolesAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeRoles")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRepository repo = selection.getNodes().get(0).getRepository();
                if (repo != null) {
                    model.removeRoles(repo, selection.getValues());
                }
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/pawn_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/pawn_delete.png")));

        return action;
    }

    /**
     * The action will remove the selected users from their group.
     *
     * @param selection the selection of group users.
     */
    private Action removeUsersFromGroupAction(final Selection selection) {
        // The group comes from the first node. isGroupUsersSelection requires all selected users
        // to hang under that same group.
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromGroup")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTGroup group = selection.getNodes().get(0).getGroup();
                if (group != null) {
                    model.removeUsers(group, selection.getValues());
                }
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/user_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/user_delete.png")));

        return action;
    }

    /**
     * Mirrors removeUsersFromGroupAction for roles, and skips the model call when the first node
     * yields no role.
     */
    private Action removeUsersFromRoleAction(final Selection selection) {
        Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRole")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTRole role = selection.getNodes().get(0).getRole();
                if (role != null) {
                    model.removeUsers(role, selection.getValues());
                }
            }
        };

        action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/user_delete.png")));
        action.putValue(Action.LARGE_ICON_KEY, new ImageIcon(URLS.createURL("icon:o48/user_delete.png")));

        return action;
    }

    /**
     * Clearing a non-empty selection fires valueChanged with an empty Selection, which puts a
     * blank panel in the content pane.
     */
    public void clearSelection() {
        tree.getSelectionModel().clearSelection();
    }

    /**
     * Builds a new list on each call, so every Selection is a separate snapshot. getSelectionRows
     * returns null when nothing is selected, which gives an empty Selection.
     */
    private Selection getSelection() {
        List<Node> nodes = new ArrayList<Node>();

        int[] rows = tree.getSelectionRows();
        if (rows != null) {
            for (int row : tree.getSelectionRows()) {
                TreePath path = tree.getPathForRow(row);
                // Relies on the tree model supplying Node instances as path components. Any other
                // node type would fail this cast.
                nodes.add((Node) path.getLastPathComponent());
            }
        }

        return new Selection(nodes);
    }

    /**
     * True only for a single selected node whose content is that exact StaticNode constant. Two
     * selected static nodes of the same type give false.
     */
    private boolean isStaticNodeSelection(Selection selection, StaticNode type) {
        return selection.size() == 1
                && selection.getNodes().get(0).getContent() == type;
    }

    /**
     * Every selected node must be a direct child of the SERVER_USERS node. For example, two users
     * under Server users give true, but those two users plus the Server users node itself give
     * false. An empty selection gives false.
     */
    private boolean isServerUsersSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        for (Node node : selection.getNodes()) {
            if (node.getParent() != null && node.getParent().getContent() == StaticNode.SERVER_USERS) {
                // OK
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * A single node whose content is a repository. Any multi-selection is excluded, because
     * dropping onto a repository works on one target.
     */
    private boolean isSingleRepositorySelection(Selection selection) {
        return selection.size() == 1
                && selection.getNodes().get(0).getContent() instanceof MTRepository;
    }

    /**
     * Every node must be a child of a REPOSITORY_USERS node, and all must belong to the same
     * repository, compared by reference. Selecting users from repository A and then from
     * repository B returns false at the first B node.
     */
    private boolean isRepositoryUsersSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        MTRepository repo = null;
        for (Node node : selection.getNodes()) {
            if (node.getParent() != null
                    && node.getParent().getContent() == StaticNode.REPOSITORY_USERS) {
                if (repo == null) {
                    repo = node.getRepository();
                } else if (repo != node.getRepository()) {
                    // One repository at a time
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Same shape as isRepositoryUsersSelection, but the parent must be a REPOSITORY_GROUPS node,
     * so only group nodes of a single repository qualify.
     */
    private boolean isGroupsSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        MTRepository repo = null;
        for (Node node : selection.getNodes()) {
            if (node.getParent() != null
                    && node.getParent().getContent() == StaticNode.REPOSITORY_GROUPS) {
                if (repo == null) {
                    repo = node.getRepository();
                } else if (repo != node.getRepository()) {
                    // One repository at a time
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The parent's content must be an MTGroup, and every node must report the same group by
     * reference. This keeps removal and drag limited to one group.
     */
    private boolean isGroupUsersSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        MTGroup group = null;
        for (Node node : selection.getNodes()) {
            if (node.getParent() != null
                    && node.getParent().getContent() instanceof MTGroup) {
                if (group == null) {
                    group = node.getGroup();
                } else if (group != node.getGroup()) {
                    // One group at a time
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches role nodes under REPOSITORY_ROLES parents, all from one repository. A mix with any
     * other node kind returns false.
     */
    private boolean isRolesSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        MTRepository repo = null;
        for (Node node : selection.getNodes()) {
            if (node.getParent() != null
                    && node.getParent().getContent() == StaticNode.REPOSITORY_ROLES) {
                if (repo == null) {
                    repo = node.getRepository();
                } else if (repo != node.getRepository()) {
                    // One repository at a time
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Matches users whose parent holds an MTRole, all under the same role by reference. The role
     * taken from the first node is used by removeUsersFromRoleAction.
     */
    private boolean isRoleUsersSelection(Selection selection) {
        if (selection.size() == 0) {
            return false;
        }

        MTRole role = null;
        for (Node node : selection.getNodes()) {
            if (node.getParent() != null
                    && node.getParent().getContent() instanceof MTRole) {
                if (role == null) {
                    role = node.getRole();
                } else if (role != node.getRole()) {
                    // One role at a time
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Immutable view over the selected nodes, in the order getSelectionRows returned them. It is
     * the payload carried through drag and drop and captured by actions.
     */
    private class Selection {

        private List<Node> nodes;

        public Selection(List<Node> nodes) {
            this.nodes = nodes;
        }

        /**
         * Returns a read-only wrapper, so callers cannot alter the captured list.
         */
        public List<Node> getNodes() {
            return Collections.unmodifiableList(nodes);
        }

        /**
         * The argument only fixes the type parameter T. Elements are cast unchecked, not filtered,
         * so a mismatch appears only when content is read.
         */
        public <T> List<Node<T>> getNodes(Class<T> nodeClass) {
            List<Node<T>> result = new ArrayList<Node<T>>();
            for (Node node : getNodes()) {
                result.add((Node<T>) node);
            }

            return result;
        }

        /**
         * Returns each node's content in node order as a raw list. Callers cast its elements,
         * relying on the predicate that matched the selection.
         */
        public List getValues() {
            List values = new ArrayList();
            for (Node node : nodes) {
                values.add(node.getContent());
            }

            return values;
        }

        public int size() {
            return nodes.size();
        }
    }

    /**
     * Renderer for tree. Handles icons for static nodes and representation of
     * data objects.
     */
    private class TreeRenderer extends UITreeCellRenderer {

        /**
         * Keeps one running load animation per loading node, so repeated renders reuse it instead
         * of starting a new one. The entry is removed and the animation stopped once the node
         * stops loading.
         */
        private final Map<Node, UIBarsLoadIcon> loadIcons = new HashMap<Node, UIBarsLoadIcon>();

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Default GUI config.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

            // The superclass call first resets colours for the cell, so the grey set for a
            // disabled user does not carry over to the next row painted by this shared renderer.
            Node n = (Node) value;
            Object content = n.getContent();
            // Text
            setFont(getFont().deriveFont(Font.PLAIN));
            if (content == StaticNode.SERVER) {
                setText(store.getServer().getName());
            } else if (content == StaticNode.SERVER_REPOSITORIES) {
                setText(langBundle.getString("ServerUsersEditor.repositories"));
            } else if (content == StaticNode.SERVER_USERS) {
                setText(langBundle.getString("ServerUsersEditor.serverUsers"));
            } else if (content == StaticNode.REPOSITORY_USERS) {
                setText(langBundle.getString("ServerUsersEditor.repositoryUsers"));
            } else if (content == StaticNode.REPOSITORY_GROUPS) {
                setText(langBundle.getString("ServerUsersEditor.groups"));
            } else if (content == StaticNode.REPOSITORY_ROLES) {
                setText(langBundle.getString("ServerUsersEditor.roles"));
            } else if (content instanceof MTRepository) {
                setText(((MTRepository) content).getTitle());
            } else if (content instanceof MTGroup) {
                setText(((MTGroup) content).getTitle());
            } else if (content instanceof MTRole) {
                setText(((MTRole) content).getTitle());
            } else if (content instanceof MTUser) {
                MTUser user = (MTUser) content;

                // Make disabled users grey
                if (!user.isEnabled()) {
                    setForeground(Color.GRAY);
                }
                // Make admins bold
                if (user.isAdmin()) {
                    setFont(getFont().deriveFont(Font.BOLD));
                }

                // A user with user name admin and full name Administrator is shown as "admin
                // (Administrator)". Grey colour and bold font can both apply to the same user.
                setText(user.getUserName() + " (" + user.getFullName() + ")");
            } else {
                // Any other content falls back to its toString.
                setText(content.toString());
            }

            // Icons
            if (n.isLoading()) {
                UIBarsLoadIcon icon = loadIcons.get(n);
                if (icon == null) {
                    // Sized to match the 16 pixel node icons. The animation is started once, at
                    // creation.
                    icon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
                    icon.start();

                    loadIcons.put(n, icon);
                }

                setIcon(icon);
            } else {
                UIBarsLoadIcon icon = loadIcons.remove(n);
                if (icon != null) {
                    icon.stop();
                }

                // Shown only while the node is not loading. Static group and role nodes share
                // their icons with the individual group and role nodes.
                if (content == StaticNode.SERVER) {
                    setIcon(createIcon("server_cloud.png"));
                } else if (content == StaticNode.SERVER_REPOSITORIES) {
                    setIcon(createIcon("cubes.png"));
                } else if (content == StaticNode.SERVER_USERS) {
                    setIcon(createIcon("users.png"));
                } else if (content == StaticNode.REPOSITORY_USERS) {
                    setIcon(createIcon("users.png"));
                } else if (content == StaticNode.REPOSITORY_GROUPS || content instanceof MTGroup) {
                    setIcon(createIcon("users3.png"));
                } else if (content == StaticNode.REPOSITORY_ROLES || content instanceof MTRole) {
                    setIcon(createIcon("pawn.png"));
                } else if (content instanceof MTRepository) {
                    setIcon(createIcon("object_cube.png"));
                } else if (content instanceof MTUser) {
                    setIcon(createIcon("user.png"));
                } else {
                    setIcon(null);
                }
            }

            return this;
        }

        /**
         * Creates a 16 pixel icon from the icon file name.
         *
         * @param iconName name of the icon file.
         */
        private Icon createIcon(String iconName) {
            // Builds a new ImageIcon from the resource each time a cell is rendered.
            return new ImageIcon(URLS.createURL("icon:o16/" + iconName));
        }
    }

    /*
     * Support for drag and drop
     */
    private final DataFlavor serverUsersFlavor = new DataFlavor(ServerUserSelection.class, "Server user selection");
    /**
     * The four flavors are built on distinct marker interfaces. DataFlavor equality compares the
     * representation class, so the flavors stay different and canImport can tell the kinds of
     * dragged users apart.
     */
    private final DataFlavor repoUsersFlavor = new DataFlavor(RepoUserSelection.class, "Repository user selection");
    private final DataFlavor groupUsersFlavor = new DataFlavor(GroupUserSelection.class, "Group user selection");
    private final DataFlavor roleUsersFlavor = new DataFlavor(RoleUserSelection.class, "Role user selection");

    /**
     * Interface to differentiate selections for drag and drop.
     */
    private interface ServerUserSelection {
    }

    /**
     * Interface to differentiate selections for drag and drop.
     */
    private interface RepoUserSelection {
    }

    /**
     * Marks drags of users taken from under a group.
     */
    private interface GroupUserSelection {
    }

    /**
     * Marks drags of users taken from under a role.
     */
    private interface RoleUserSelection {
    }

    /**
     * Installs the handler below on the tree, which is both the drag source and the drop target.
     */
    private void setupDND() {
        tree.setDragEnabled(true);
        tree.setTransferHandler(new SelectionTransferHandler());
    }

    private class SelectionTransferHandler extends TransferHandler {

        /**
         * Returns false when the pointer is not over a row. Server users may land on a repository
         * or a repository users node. Repository, group and role users may land only on a group or
         * a role. For example, users dragged out of a role onto a group are accepted.
         */
        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            Node dropNode = getDropNode(support);
            if (dropNode == null) {
                return false;
            }
            if (support.isDataFlavorSupported(serverUsersFlavor)) {
                return dropNode.getContent() instanceof MTRepository
                        || dropNode.getContent() == StaticNode.REPOSITORY_USERS;
            } else if (support.isDataFlavorSupported(repoUsersFlavor) || support.isDataFlavorSupported(groupUsersFlavor) || support.isDataFlavorSupported(roleUsersFlavor)) {
                return dropNode.getContent() instanceof MTGroup
                        || dropNode.getContent() instanceof MTRole;
            } else {
                return false;
            }
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            Selection selection = getSelection();
            if (isServerUsersSelection(selection)) {
                return new SelectionTransferable(getSelection(), serverUsersFlavor);
            } else if (isRepositoryUsersSelection(selection)) {
                return new SelectionTransferable(getSelection(), repoUsersFlavor);
            } else if (isGroupUsersSelection(selection)) {
                return new SelectionTransferable(getSelection(), groupUsersFlavor);
            } else if (isRoleUsersSelection(selection)) {
                return new SelectionTransferable(getSelection(), roleUsersFlavor);
            } else {
                return null;
            }
        }

        @Override
        public int getSourceActions(JComponent c) {
            // Only copying is offered, so a drop adds the users to the target and leaves them in
            // their source node.
            return TransferHandler.COPY;
        }

        /**
         * Reads the payload with the first offered flavor; each SelectionTransferable offers
         * exactly one. The flavor is not checked again here, because canImport has already limited
         * the drop nodes. Any exception during reading or adding is logged and not rethrown.
         */
        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                Selection selection = (Selection) support.getTransferable().getTransferData(support.getDataFlavors()[0]);
                // The raw value list is treated as users. This holds because all four draggable
                // selection kinds contain only user nodes.
                Collection<MTUser> users = selection.getValues();

                Node dropNode = getDropNode(support);
                if (dropNode.getContent() instanceof MTRepository) {
                    model.addUsers(dropNode.getRepository(), users);
                } else if (dropNode.getContent() == StaticNode.REPOSITORY_USERS) {
                    model.addUsers(dropNode.getRepository(), users);
                } else if (dropNode.getContent() instanceof MTGroup) {
                    model.addUsers((MTGroup) dropNode.getContent(), users);
                } else if (dropNode.getContent() instanceof MTRole) {
                    model.addUsers((MTRole) dropNode.getContent(), users);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }

            return false;
        }

        /**
         * The cast holds because this handler is installed only on a JTree. The path is null when
         * the drop point lies outside every row.
         */
        private Node getDropNode(TransferHandler.TransferSupport supp) {
            JTree.DropLocation drop = (JTree.DropLocation) supp.getDropLocation();
            TreePath path = drop.getPath();
            return path == null ? null : (Node) path.getLastPathComponent();
        }
    }

    /**
     * Carries the Selection object itself with a single flavor. Asking for any other flavor throws
     * UnsupportedFlavorException.
     */
    private class SelectionTransferable implements Transferable {

        private Selection selection;
        private DataFlavor flavor;

        public SelectionTransferable(Selection selection, DataFlavor flavor) {
            this.selection = selection;
            this.flavor = flavor;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return selection;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{flavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return this.flavor.equals(flavor);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates the components and lays them out: the tree's scroll pane above the checkbox in
        // the left panel, and the content scroll pane on the right of the split pane. The checkbox
        // text and the sizes set here are overridden afterwards in the constructor.
        splitPane = new JSplitPane();
        scrollPaneContent = new JScrollPane();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tree = new JTree();
        checkBoxShowDisabled = new JCheckBox();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        splitPane.setDividerLocation(250);
        splitPane.setRightComponent(scrollPaneContent);

        jScrollPane1.setViewportView(tree);

        checkBoxShowDisabled.setText("Show disabled users");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(checkBoxShowDisabled, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(checkBoxShowDisabled)
                .addContainerGap())
        );

        splitPane.setLeftComponent(jPanel1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Assigned only in initComponents. They are null until that method runs, which is why the
     * constructor calls it first.
     */
    private JCheckBox checkBoxShowDisabled;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane scrollPaneContent;
    private JSplitPane splitPane;
    private JTree tree;
}
