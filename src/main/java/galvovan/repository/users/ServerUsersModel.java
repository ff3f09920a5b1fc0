/*
 * Implements Swing's TreeModel over Node objects whose children are read from the store lazily.
 * The first getChildren call on a node starts a SwingWorker and returns an empty list.
 * readChildren then fetches the data off the event thread, and done installs the new list and
 * fires a structure change so the tree asks again. Every change method calls the store and then
 * refreshAll, which reloads each node already read, since one user can appear under several nodes.
 * Children lists are only replaced on the event thread.
 */
package galvovan.repository.users;

import galvovan.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.ServerPrivilege;

/**
 * The tree of the users editor: the server with its users, and its repositories, each with its
 * users, groups and roles, and the users of each group and role. Children are read from the server
 * in the background the first time a node is opened; until they arrive the node is loading. Every
 * change (creating, saving, adding, removing) is made on the server and the nodes it touches are
 * read again.
 */
public class ServerUsersModel implements TreeModel {

    /**
     * The fixed nodes of the tree, each standing for a list.
     */
    public enum StaticNode {
        /** The root: the server. */
        SERVER,
        /** The users of the server. */
        SERVER_USERS,
        /** The repositories of the server. */
        SERVER_REPOSITORIES,
        /** The users of one repository. */
        REPOSITORY_USERS,
        /** The groups of one repository. */
        REPOSITORY_GROUPS,
        /** The roles of one repository. */
        REPOSITORY_ROLES
    }

    /**
     * A node of the tree, holding a {@link StaticNode}, a repository, a group, a role or a user.
     *
     * @param <T> the kind of content
     */
    public class Node<T> {

        private final Node<?> parent;
        private final T content;
        /**
         * Null until first asked for, which marks a node never read. After that it is never null,
         * even when the read failed.
         */
        private List<Node<?>> children;
        /**
         * True from the start of a read until done installs its result; refresh skips a node while
         * this is set.
         */
        private boolean loading;

        Node(Node<?> parent, T content) {
            this.parent = parent;
            this.content = content;
        }

        public T getContent() {
            return content;
        }

        public Node<?> getParent() {
            return parent;
        }

        /**
         * @return true while the node's children are being read
         */
        public boolean isLoading() {
            return loading;
        }

        /**
         * @return the repository the node is in, or null above the repositories
         */
        public MTRepository getRepository() {
            return find(MTRepository.class);
        }

        /**
         * @return the group the node is in, or null outside groups
         */
        public MTGroup getGroup() {
            return find(MTGroup.class);
        }

        /**
         * @return the role the node is in, or null outside roles
         */
        public MTRole getRole() {
            return find(MTRole.class);
        }

        private <C> C find(Class<C> type) {
            // The walk starts at the node itself, so a role node's getRole returns its own role. A
            // user under a role, under REPOSITORY_ROLES, under a repository gets that role and
            // repository, and null from getGroup.
            for (Node<?> n = this; n != null; n = n.parent) {
                if (type.isInstance(n.content)) {
                    return type.cast(n.content);
                }
            }
            return null;
        }

        /**
         * Users are leaves; every other node has children.
         */
        boolean isLeaf() {
            return content instanceof MTUser;
        }

        TreePath getPath() {
            List<Object> path = new ArrayList<>();
            for (Node<?> n = this; n != null; n = n.parent) {
                // Inserting at the front turns the upward walk into a root-first path, e.g.
                // [SERVER, SERVER_REPOSITORIES, repository].
                path.add(0, n);
            }
            return new TreePath(path.toArray());
        }

        List<Node<?>> getChildren() {
            // The first call creates an empty list and starts the read, so the tree sees zero
            // children until done replaces the list and fires a structure change. A leaf gets the
            // empty list and no read.
            if (children == null) {
                children = new ArrayList<>();
                if (!isLeaf()) {
                    load();
                }
            }
            return children;
        }

        /**
         * Reads the children again, if they were read before.
         */
        void refresh() {
            // A node never read stays unread, as the tree has not asked for it yet. A refresh
            // requested while a read is running is dropped rather than queued.
            if (children != null && !loading) {
                load();
            }
        }

        private void load() {
            loading = true;
            // Told later: the tree may be asking for the children right now.
            SwingUtilities.invokeLater(() -> fireNodeChanged(this));
            // doInBackground runs off the event thread and done runs on it, so children is only
            // swapped on the event thread.
            new SwingWorker<List<Node<?>>, Void>() {
                @Override
                protected List<Node<?>> doInBackground() {
                    return readChildren(Node.this);
                }

                @Override
                protected void done() {
                    loading = false;
                    try {
                        children = get();
                    } catch (Exception ex) {
                        // On failure the node gets an empty list, not null, so getChildren does
                        // not retry; a later refresh reads it again.
                        children = new ArrayList<>();
                        ExceptionHandler.show(ex);
                    }
                    // Fired after a failure too, so the tree asks again and finds the node empty.
                    fireStructureChanged(Node.this);
                }
            }.execute();
        }
    }

    private final MTStore store;
    private final EventListenerList listeners = new EventListenerList();
    private final Node<StaticNode> root;
    private final Node<StaticNode> serverUsers;
    private final Node<StaticNode> serverRepositories;
    /**
     * Read by readChildren on a worker thread and set by setShowDisabledUsers.
     */
    private boolean showDisabledUsers;

    public ServerUsersModel(MTStore store) {
        this.store = store;
        // The root and its two fixed children are built once and live as long as the model.
        root = new Node<>(null, StaticNode.SERVER);
        serverUsers = new Node<>(root, StaticNode.SERVER_USERS);
        serverRepositories = new Node<>(root, StaticNode.SERVER_REPOSITORIES);
        List<Node<?>> top = new ArrayList<>();
        // Only administrators see the server's users; every user sees the repositories.
        if (store.getCurrentUser().isAdmin()) {
            top.add(serverUsers);
        }
        top.add(serverRepositories);
        // Set directly, so the root never loads. Without admin rights SERVER_USERS is left out of
        // the tree, though the serverUsers node still exists.
        root.children = top;
    }

    /**
     * Reads the children of a node from the server; runs in the background.
     */
    private List<Node<?>> readChildren(Node<?> node) {
        // Chooses children by the node's content: the fixed list nodes by identity, the store
        // objects by type. Groups, roles, repositories and users are sorted by title or user name,
        // ignoring case. A user node gives an empty list.
        List<Node<?>> result = new ArrayList<>();
        Object content = node.getContent();
        if (content == StaticNode.SERVER_USERS) {
            for (MTUser user : sortUsers(store.getServer().findUsers())) {
                if (showDisabledUsers || user.isEnabled()) {
                    result.add(new Node<>(node, user));
                }
            }
        } else if (content == StaticNode.SERVER_REPOSITORIES) {
            for (MTRepository repository : findManagedRepositories()) {
                result.add(new Node<>(node, repository));
            }
        } else if (content instanceof MTRepository) {
            // A repository always gets these three fixed children, in this order, without asking
            // the server.
            result.add(new Node<>(node, StaticNode.REPOSITORY_USERS));
            result.add(new Node<>(node, StaticNode.REPOSITORY_GROUPS));
            result.add(new Node<>(node, StaticNode.REPOSITORY_ROLES));
        } else if (content == StaticNode.REPOSITORY_USERS) {
            // getRepository walks up to the repository node above this one.
            addUsers(node, node.getRepository().findUsers(), result);
        } else if (content == StaticNode.REPOSITORY_GROUPS) {
            List<MTGroup> groups = new ArrayList<>(node.getRepository().findGroups());
            groups.sort(Comparator.comparing(MTGroup::getTitle, String.CASE_INSENSITIVE_ORDER));
            for (MTGroup group : groups) {
                result.add(new Node<>(node, group));
            }
        } else if (content == StaticNode.REPOSITORY_ROLES) {
            List<MTRole> roles = new ArrayList<>(node.getRepository().findRoles());
            roles.sort(Comparator.comparing(MTRole::getTitle, String.CASE_INSENSITIVE_ORDER));
            for (MTRole role : roles) {
                result.add(new Node<>(node, role));
            }
        } else if (content instanceof MTGroup) {
            addUsers(node, ((MTGroup) content).findUsers(), result);
        } else if (content instanceof MTRole) {
            addUsers(node, ((MTRole) content).findUsers(), result);
        }
        return result;
    }

    private void addUsers(Node<?> parent, List<MTUser> users, List<Node<?>> result) {
        for (MTUser user : sortUsers(users)) {
            result.add(new Node<>(parent, user));
        }
    }

    private static List<MTUser> sortUsers(List<MTUser> users) {
        // The sort works on a copy, so the list the store returned keeps its order.
        List<MTUser> sorted = new ArrayList<>(users);
        sorted.sort(Comparator.comparing(MTUser::getUserName, String.CASE_INSENSITIVE_ORDER));
        return sorted;
    }

    /**
     * @return the repositories whose users the current user may manage: all of them for an
     *         administrator
     */
    private List<MTRepository> findManagedRepositories() {
        MTUser me = store.getCurrentUser();
        List<MTRepository> result = new ArrayList<>();
        for (MTRepository repository : store.getServer().findRepositories()) {
            // A user who is neither an administrator nor a holder of MANAGE_REPOSITORIES still
            // sees the repositories that list them as a user.
            if (me.isAdmin() || me.hasServerPrivileges(ServerPrivilege.MANAGE_REPOSITORIES)
                    || containsUser(repository.findUsers(), me)) {
                result.add(repository);
            }
        }
        result.sort(Comparator.comparing(MTRepository::getTitle, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private static boolean containsUser(List<MTUser> users, MTUser user) {
        for (MTUser u : users) {
            // Matched on user name, exactly and with case mattering.
            if (u.getUserName().equals(user.getUserName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the user logged in
     */
    public MTUser getCurrentUser() {
        return store.getCurrentUser();
    }

    /**
     * Shows, or hides, the disabled users among the server's users.
     */
    public void setShowDisabledUsers(boolean show) {
        // Only a real change reloads, and only the server's users, the one list this flag filters.
        if (showDisabledUsers != show) {
            showDisabledUsers = show;
            serverUsers.refresh();
        }
    }

    /**
     * @return the repositories of the server, read in the background
     */
    public Future<List<MTRepository>> getRepositories() {
        // The worker itself is the Future, and its get blocks until the list has been read. This
        // read fires no tree events.
        SwingWorker<List<MTRepository>, Void> worker = new SwingWorker<List<MTRepository>, Void>() {
            @Override
            protected List<MTRepository> doInBackground() {
                return findManagedRepositories();
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * @return true if the server has a user of that user name
     */
    public boolean hasUser(String userName) {
        for (MTUser user : store.getServer().findUsers()) {
            // Case is ignored, so "Anna" and "anna" count as the same name.
            if (user.getUserName().equalsIgnoreCase(userName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and stores a server user.
     */
    public void createUser(String userName, String firstName, String lastName, char[] password,
            boolean admin, boolean manageRepositories, boolean acceptDrafts, boolean enabled) {
        // Only the server's users are reloaded, as this method adds the new user to no repository,
        // group or role.
        MTUser user = store.getServer().createUser(userName);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPassword(password);
        user.setAdmin(admin);
        if (manageRepositories) {
            user.addPrivilege(ServerPrivilege.MANAGE_REPOSITORIES);
        }
        if (acceptDrafts) {
            user.addPrivilege(ServerPrivilege.ACCEPT_DRAFTS);
        }
        user.setEnabled(enabled);
        user.save();
        serverUsers.refresh();
    }

    /**
     * Stores users changed in place.
     */
    public void saveUsers(Collection<MTUser> users) {
        for (MTUser user : users) {
            user.save();
        }
        // A user can show under the server, repositories, groups and roles, so every node already
        // read is reloaded.
        refreshAll();
    }

    public void addUsers(MTRepository repository, Collection<MTUser> users) {
        for (MTUser user : users) {
            repository.addUser(user);
        }
        refreshAll();
    }

    public void addUsers(MTGroup group, Collection<MTUser> users) {
        for (MTUser user : users) {
            group.addUser(user);
        }
        refreshAll();
    }

    public void addUsers(MTRole role, Collection<MTUser> users) {
        for (MTUser user : users) {
            role.addUser(user);
        }
        refreshAll();
    }

    /**
     * Takes users out of a repository.
     *
     * @param users the users, as {@link MTUser}s
     */
    public void removeUsers(MTRepository repository, List<?> users) {
        for (Object user : users) {
            // Each element is cast to MTUser. Any other type throws ClassCastException partway
            // through, leaving earlier removals done and no refresh.
            repository.removeUser((MTUser) user);
        }
        refreshAll();
    }

    public void removeUsers(MTGroup group, List<?> users) {
        for (Object user : users) {
            group.removeUser((MTUser) user);
        }
        refreshAll();
    }

    public void removeUsers(MTRole role, List<?> users) {
        for (Object user : users) {
            role.removeUser((MTUser) user);
        }
        refreshAll();
    }

    /**
     * Creates a group in a repository.
     */
    public MTGroup createGroup(MTRepository repository, String title) {
        MTGroup group = repository.createGroup(title);
        refreshAll();
        return group;
    }

    /**
     * Stores a group changed in place.
     */
    public void saveGroup(MTGroup group) {
        group.save();
        refreshAll();
    }

    /**
     * Removes groups of a repository.
     *
     * @param groups the groups, as {@link MTGroup}s
     */
    public void removeGroups(MTRepository repository, List<?> groups) {
        for (Object group : groups) {
            ((MTGroup) group).remove();
        }
        refreshAll();
    }

    /**
     * Creates a role in a repository.
     */
    public MTRole createRole(MTRepository repository, String title) {
        MTRole role = repository.createRole(title);
        refreshAll();
        return role;
    }

    /**
     * Stores a role changed in place.
     */
    public void saveRole(MTRole role) {
        role.save();
        refreshAll();
    }

    /**
     * Removes roles of a repository.
     *
     * @param roles the roles, as {@link MTRole}s
     */
    public void removeRoles(MTRepository repository, List<?> roles) {
        for (Object role : roles) {
            ((MTRole) role).remove();
        }
        refreshAll();
    }

    /**
     * Reads every node that was opened again, as a change can show in several places (a user in
     * a repository, its groups and its roles).
     */
    private void refreshAll() {
        // Callable from any thread. The walk touches children lists that are only replaced on the
        // event thread, so it is moved there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refreshAll);
            return;
        }
        refresh(root);
    }

    private void refresh(Node<?> node) {
        // Leaves and nodes never read have nothing to reload.
        if (node.children == null || node.isLeaf()) {
            return;
        }
        if (node == root || node.getContent() instanceof MTRepository) {
            // Their children are fixed; only those below are read again.
            for (Node<?> child : node.children) {
                refresh(child);
            }
        } else {
            // Reloading replaces the children with new, unread nodes, so the walk does not go
            // below here. Those nodes read their own children when the tree asks for them.
            node.refresh();
        }
    }

    private void fireNodeChanged(Node<?> node) {
        // The root has no parent, so its event names the root path with no indices. Any other node
        // is given by its index in its parent's list, which has already been read because the node
        // exists.
        TreeModelEvent evt = node.parent == null
                ? new TreeModelEvent(this, node.getPath(), null, null)
                : new TreeModelEvent(this, node.parent.getPath(),
                        new int[]{node.parent.getChildren().indexOf(node)}, new Object[]{node});
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesChanged(evt);
        }
    }

    private void fireStructureChanged(Node<?> node) {
        TreeModelEvent evt = new TreeModelEvent(this, node.getPath());
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Asking for children may start the first read, as getChildCount and getIndexOfChild also
        // may.
        return ((Node<?>) parent).getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((Node<?>) parent).getChildren().size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return ((Node<?>) node).isLeaf();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Null arguments give -1, as the TreeModel contract requires.
        if (parent == null || child == null) {
            return -1;
        }
        return ((Node<?>) parent).getChildren().indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

}
