/*
 * Backs a tree table of repositories grouped in folders. A subclass supplies storage through the
 * abstract load, create, rename, move and remove methods, and this class keeps an in-memory tree
 * of FolderNode and RepositoryNode objects that answers the TreeTableModel queries. Content
 * arrives through reload, which runs loadContent on a SwingWorker and rebuilds the tree in done.
 * Later edits run the subclass operation in the background, then patch the tree and fire tree
 * events on the event thread. Two views share the same nodes: with folders shown, each folder
 * lists its subfolders and then its repositories; otherwise the root lists the flat
 * allRepositories list. Sort column and direction are model state that every repository comparison
 * reads, so changing them re-sorts the whole tree.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * The column order is fixed at five columns, with column 0 holding the tree. A single
 * EventListenerList holds both tree listeners and repository listeners, keyed by their listener
 * class.
 */
public abstract class RepositorySourceModel implements TreeTableModel {

	/**
	 * Folder handle supplied by the subclass. Folder nodes and sorting use only its name, and
	 * isRoot lets moveFolders refuse to move the root.
	 */
	public interface RepositoryFolder {
		public boolean isRoot();
		public String getName();
	}

	/**
	 * Outcome of createFolderImpl; createFolder reads the folder only when the message is OK.
	 */
	static class CreateFolderResult {

		static enum Message {
			EXISTING_FOLDER,
			EXISTING_REPOSITORY,
			ILLEGAL_CHARACTERS,
			OK,
			;
		}

		private RepositoryFolder folder;
		private Message message;

		public CreateFolderResult(RepositoryFolder folder,
				Message message) {
			this.folder = folder;
			this.message = message;
		}

		public RepositoryFolder getFolder() {
			return folder;
		}

		public Message getMessage() {
			return message;
		}

	}

	/**
	 * Outcome of createRepositoryImpl; on OK, createRepository writes initial properties to the
	 * returned connection and inserts a node for it.
	 */
	static class CreateRepositoryResult {

		static enum Message {
			INCOMPATIBLE_VERSION, NAME_RESERVED, DUPLICATE, ILLEGAL_CHARACTERS,
			FOLDER_EXISTS, UNKNOWN_ERROR, ERROR_IMPORT_FILE, OK;
		}

		private MTRepositoryConnection repository;
		private Message message;

		public CreateRepositoryResult(MTRepositoryConnection repository, Message message) {
			this.repository = repository;
			this.message = message;
		}

		public MTRepositoryConnection getRepository() {
			return repository;
		}

		public Message getMessage() {
			return message;
		}
	}

	/**
	 * Tree node for one folder. Subfolders and repositories are kept sorted in separate lists, and
	 * when folders are shown, child indices place all subfolders first, then repositories. Each
	 * mutation method fires its own TreeModelEvent to the model's tree listeners.
	 */
	class FolderNode {

		/**
		 * Not final: the add methods reassign it to the receiving folder, and the remove methods
		 * set it to null, which the removal worker checks to skip nodes already taken out.
		 */
		private FolderNode parent;
		private final RepositoryFolder folder;
		private final List<FolderNode> subFolders;
		private final List<RepositoryNode> repositories;

		public FolderNode(FolderNode parent, RepositoryFolder folder) {
			this.parent = parent;
			this.folder = folder;
			subFolders = new ArrayList<>();
			repositories = new ArrayList<>();
		}

		FolderNode getParent() {
			return parent;
		}

		void addSubFolder(FolderNode subFolder) {

			// The list is sorted before the index is read, so the event carries the child's final
			// position after insertion.
			subFolder.parent = this;
			subFolders.add(subFolder);
			sortFolderNodes(subFolders);

            int index = getIndexOfChild(subFolder);
			TreeModelEvent evt = new TreeModelEvent(
					RepositorySourceModel.this,
					getPath(),
					new int[]{index},
					new Object[] {subFolder});

			for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
				l.treeNodesInserted(evt);
			}
		}

		void addRepository(RepositoryNode repository) {
			// A repository is also kept in the model-wide flat list, which is re-sorted too so the
			// flat view stays ordered. The index is read after both sorts, so it matches whichever
			// view is active.
			repository.parent = this;
			repositories.add(repository);
			sortRepositoryNodes(repositories);
			allRepositories.add(repository);
			sortRepositoryNodes(allRepositories);

            int index = getIndexOfChild(repository);
			TreeModelEvent evt = new TreeModelEvent(
					RepositorySourceModel.this,
					getPath(),
					new int[]{index},
					new Object[] {repository});

			for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
				l.treeNodesInserted(evt);
			}
		}

		/**
		 * Sorts depth first, so each child folder is ordered before its parent's lists. The
		 * structure event goes out for the root in both views, but for other folders only when
		 * folders are shown, because the flat view shows no folder under the root.
		 */
		public void sortContent() {

			for (FolderNode subFolder : subFolders) {
				subFolder.sortContent();
			}
			sortRepositoryNodes(repositories);
			// The flat list is re-sorted at every level of the recursion; each pass uses the same
			// comparator and gives the same order.
			sortRepositoryNodes(allRepositories);
			sortFolderNodes(subFolders);

			if (this == rootFolderNode || isShowFolders()) {
				fireStructureChanged(getPath());
			}
		}

		public RepositoryFolder getFolder() {
			return folder;
		}

		/**
		 * Re-sorting the parent, rather than this folder alone, moves a renamed folder to its new
		 * place among its siblings and fires the structure event for the parent's path.
		 */
		public void nodeChanged() {

			parent.sortContent();
		}

		/**
		 * In the flat view, any folder node answers from the model-wide list, whichever folder it
		 * is. Example with folders shown, 2 subfolders and 3 repositories: index 1 is the second
		 * subfolder, and index 3 is repositories.get(1).
		 */
		public Object getChild(int index) {

            if (isShowFolders()) {
                return index < subFolders.size() ?
                        subFolders.get(index) :
                        repositories.get(index - subFolders.size());
            }
            return allRepositories.get(index);
		}

        /**
         * Returns true for a descendant at any depth, compared by identity; a folder is not
         * reported as its own subfolder.
         */
        public boolean isSubFolder(FolderNode folderNode) {

            for (FolderNode subFolder : subFolders) {
                if (subFolder == folderNode || subFolder.isSubFolder(folderNode)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True if this folder or any descendant holds at least one repository; a chain of empty
         * folders gives false.
         */
        public boolean hasRepositories() {

            if (!repositories.isEmpty()) return true;

            for (FolderNode subFolder : subFolders) {
                if (subFolder.hasRepositories()) {
                    return true;
                }
            }

            return false;
        }

		public int getChildCount() {

            if (isShowFolders()){
                return subFolders.size() + repositories.size();
            }
            return allRepositories.size();
		}

        /**
         * Mirrors getChild. Folder indices are the same in both views. Repository indices are
         * shifted past the subfolders when folders are shown, and come from the model-wide list in
         * the flat view. Example: with 2 subfolders, a repository at repositories index 1 gives 3.
         * An unknown child gives -1.
         */
        public int getIndexOfChild(Object child) {

            if (child instanceof FolderNode) {
                return subFolders.indexOf((FolderNode) child);
            }
            if (child instanceof RepositoryNode) {
                if (isShowFolders()) {
                    int idx = repositories.indexOf((RepositoryNode) child);
                    return idx == -1 ? -1 : idx + subFolders.size();                    
                }
                return allRepositories.indexOf((RepositoryNode) child);
            }
            return -1;
        }

		/**
		 * In the flat view, a folder is a leaf when the model has no repositories at all.
		 */
		public boolean isLeaf() {

            if (isShowFolders()) {
                return subFolders.isEmpty() && repositories.isEmpty();
            }
            return allRepositories.isEmpty();
		}

		/**
		 * Walks the parent chain upward, inserting at the front so the root comes first; a
		 * detached node yields a path containing only itself.
		 */
		public TreePath getPath() {
            List<Object> path = new ArrayList<>();

            FolderNode node = this;

            do{
                path.add(0, node);
                node = node.parent;
            }while (node != null);

			return new TreePath(path.toArray());
		}

		public List<FolderNode> getSubFolders() {
			return subFolders;
		}

		/**
		 * The index is read before the lists change, because the removal event must carry the
		 * position the node had. A node that is not among this folder's children is ignored, and
		 * no event fires.
		 */
		public void removeRepository(RepositoryNode node) {

            int idx = getIndexOfChild(node);
            if (idx != -1) {

                node.parent = null;
                repositories.remove(node);
                // Removing it from the flat list keeps getRepositoryCount and the flat view in
                // step with the tree.
                allRepositories.remove(node);

                TreeModelEvent evt = new TreeModelEvent(
                        RepositorySourceModel.this,
                        getPath(),
                        new int[]{idx},
                        new Object[] {node});

                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
		}

		/**
		 * Follows the same order as removeRepository: read the index first, then detach, so the
		 * event reports the old position.
		 */
		public void removeFolder(FolderNode node) {

            int idx = getIndexOfChild(node);
            if (idx != -1) {
                node.parent = null;
                subFolders.remove(node);

                TreeModelEvent evt = new TreeModelEvent(
                        RepositorySourceModel.this,
                        getPath(),
                        new int[]{idx},
                        new Object[] {node});

                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesRemoved(evt);
                }
            }
		}

		/**
		 * Checks only this folder's direct repositories, by exact, case-sensitive name.
		 */
		public boolean hasRepository(String name) {
			for (RepositoryNode repoNode : repositories) {
				if (repoNode.getRepository().getName().equals(name)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Checks only direct subfolders, case-sensitive. Together with hasRepository, it forms the
		 * name check run before a move.
		 */
		public boolean hasFolder(String name) {
			for (FolderNode folderNode : subFolders) {
				if (folderNode.getFolder().getName().equals(name)) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Tree leaf wrapping one repository connection. Its parent is the folder that lists it, even
	 * when the flat view shows it under the root.
	 */
	class RepositoryNode {

		private FolderNode parent;
		private final MTRepositoryConnection repository;

		public RepositoryNode(FolderNode parent, MTRepositoryConnection repository) {
			this.parent = parent;
			this.repository = repository;
		}

		public MTRepositoryConnection getRepository() {
			return repository;
		}

		FolderNode getParent() {
			return parent;
		}

		/**
		 * The path follows the active view: the real folder chain when folders are shown,
		 * otherwise the root plus this node, since the flat view puts every repository directly
		 * under the root.
		 */
		public TreePath getPath() {
            if (isShowFolders()) {
                TreePath parentPath = getParent().getPath();
                return parentPath.pathByAddingChild(this);                
            }
			return new TreePath(new Object[] {rootFolderNode, this});
		}

		/**
		 * Removing and re-adding lets addRepository re-sort both lists and report the node at its
		 * new index. The parent is copied to a local first because removeRepository sets this
		 * node's parent to null.
		 */
		public void nodeChanged() {
			FolderNode theParent = parent;

			theParent.removeRepository(this);
			theParent.addRepository(this);
		}
	}

	/**
	 * Column indexes used by getColumnName, getValueAt and compareRepositories. The last-modified
	 * column is also the default branch for column names and values.
	 */
	private static final int COLUMN_TITLE = 0;
	private static final int COLUMN_VERSION = 1;
	private static final int COLUMN_MODEL_COUNT = 2;
	private static final int COLUMN_CREATED = 3;
	private static final int COLUMN_MODIFIED = 4;
	
	static final String PROGRESS_CALLER_ID = "repositoryManager";

	private final ResourceBundle langBundle;
	private final MTStore store;
	private final PropertyChangeSupport pcs;
	private final EventListenerList listeners;
	private final UIProgressBar progress;
	/**
	 * Replaced wholesale by each reload; until then, getRootNode lazily creates an empty root from
	 * getRootFolder.
	 */
	private FolderNode rootFolderNode;
	/**
	 * Flat list of every repository node in the tree, kept sorted by the current sort settings; it
	 * backs the flat view and getRepositoryCount.
	 */
	private final List<RepositoryNode> allRepositories;
    /**
     * User preference for the folder view, read from application properties at construction;
     * isShowFolders also requires the subclass to enable folders.
     */
    private boolean showFolders;
	/**
	 * Read by compareRepositories on every comparison, so it applies to both the tree lists and
	 * the flat list.
	 */
	private int sortColumn = COLUMN_TITLE;
	private boolean sortAscending = true;

	public RepositorySourceModel(MTStore store, UIProgressBar progress) {

		this.langBundle = Babel.getInstance().getLanguageBundle();
		this.store = store;
		this.pcs = new PropertyChangeSupport(this);
		this.listeners = new EventListenerList();
		this.progress = progress;
        // Defaults to false when the property is absent.
        this.showFolders = ApplicationProperties.getBoolean("repAdvancedView", false);
		this.allRepositories = new ArrayList<>();
	}

	abstract void dispose();

	abstract boolean isFoldersEnabled();
	abstract RepositoryFolder getRootFolder();

    abstract Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>> loadContent();
	abstract void openRepositoryConnection(MTRepositoryConnection repository,
			Runnable onOpened, Runnable onFailed);
	abstract Map<String, String> loadConfigurations();
	abstract String loadConfigurationContent(String configId);

	abstract CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, String configId);
	abstract CreateFolderResult createFolderImpl(FolderNode parent, String name);
	abstract void removeFolderImpl(FolderNode folder) throws Exception;
	abstract void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode folder) throws Exception;
	abstract void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) throws Exception;
	abstract void renameRepositoryImpl(RepositoryNode repositoryNode, String newName) throws Exception;
	abstract void renameFolderImpl(FolderNode folderNode, String newName) throws Exception;

	/**
	 * Only the sort fields change here; the re-sort and the structure events come from the
	 * recursive sortContent on the root.
	 */
	final void sortByColumn(int column, boolean ascending) {

		sortColumn = column;
		sortAscending = ascending;

		rootFolderNode.sortContent();
	}
	
	final int getSortColumn() {

		return sortColumn;
	}
	
	final boolean isSortAscending() {

		return sortAscending;
	}

	/**
	 * The effective view switch: the flag alone is not enough when the subclass has folders
	 * disabled.
	 */
	final boolean isShowFolders() {

        return showFolders && isFoldersEnabled();
    }

    /**
     * Returns the previous flag value. Listeners are notified only on a real change: first the
     * tree structure from the root, then a showFolders property event whose old value is the
     * inverse of the new one.
     */
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = this.showFolders;

        if (this.showFolders != showFolders) {
            this.showFolders = showFolders;
            fireStructureChanged(getRootNode().getPath());
            firePropertyChange("showFolders", !showFolders, showFolders);
        }

        return oldValue;    
    }

	public int getRepositoryCount() {
		return allRepositories.size();
	}

	/**
	 * Builds a fresh list of connections in flat-list order, so callers can change it without
	 * touching the model.
	 */
	public List<? extends MTRepositoryConnection> getAllRepositories() {
		List<MTRepositoryConnection> result = new ArrayList<>();
		for (RepositoryNode node : allRepositories) {
			result.add(node.getRepository());
		}
		return result;
	}

	/**
	 * Returns only repositories directly in the root folder, not those in subfolders.
	 */
	public List<? extends MTRepositoryConnection> getRootRepositories() {
		List<MTRepositoryConnection> result = new ArrayList<>();
		for (RepositoryNode node : rootFolderNode.repositories) {
			result.add(node.getRepository());
		}
		return result;
	}

	/**
	 * Stored in the same EventListenerList as the tree listeners, under their own class key, so
	 * the two kinds are notified separately.
	 */
	public void addRepositorySourceModelListener(RepositorySourceModelListener l) {
		listeners.add(RepositorySourceModelListener.class, l);
	}

	public void removeRepositorySourceModelListener(RepositorySourceModelListener l) {
		listeners.remove(RepositorySourceModelListener.class, l);
	}

	/**
	 * Loads on a background thread and rebuilds on the event thread. The worker shows the progress
	 * bar with -1 as its second argument, and done hides it. The root structure event fires in
	 * finally, so views refresh even when loading fails.
	 */
	void reload() {

		SwingWorker<Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>>, Void> workerDb =
				new SwingWorker<Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>>, Void>() {
			@Override
			protected Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>> doInBackground() throws Exception {
				RepositorySourceModel.this.getProgress().showProgress(
						langBundle.getString("RepositoryView.readingRepositories"),
						-1);

				return loadContent();
			}
			@Override
			protected void done() {
				try {
					// get rethrows any loadContent failure as an ExecutionException, which is
					// wrapped here; createContent is then skipped and the previous tree stays in
					// place.
					createContent(get());
				} catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				} finally {
					RepositorySourceModel.this.getProgress().hideProgress();
					fireStructureChanged(getRootNode().getPath());
				}
			}
		};
		workerDb.execute();
	}

	void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(propertyName, l);
	}

	void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.removePropertyChangeListener(propertyName, l);
	}

	void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	UIProgressBar getProgress() {
		return progress;
	}

	MTStore getStore() {
		return store;
	}

	/**
	 * Creates the root on first use, so the tree has a root before reload completes.
	 */
	FolderNode getRootNode() {
		if (rootFolderNode == null) {
			this.rootFolderNode = new FolderNode(null, getRootFolder());
		}
		return rootFolderNode;
	}

	/**
	 * This class always reports true; the method is public and non-final, so subclasses can
	 * override it.
	 */
	public boolean isConnected() {
		return true;
	}

	/**
	 * Depth-first search by exact name from the root. It checks a folder's own repositories before
	 * its subfolders and returns the first match, or null.
	 */
	RepositoryNode findRepository(String title) {
		return findRepository(rootFolderNode, title);
	}

	private RepositoryNode findRepository(FolderNode parent, String title) {

		for (RepositoryNode repo : parent.repositories) {
			if (title.equals(repo.getRepository().getName())) {
				return repo;
			}
		}

		for (FolderNode subFolder : parent.subFolders) {
			RepositoryNode repo = findRepository(subFolder, title);
			if (repo != null) return repo;
		}

		return null;
	}

	/**
	 * Runs synchronously. The subclass creates the repository; on OK, this method writes the
	 * initial properties on the calling thread, then queues the node insertion on the event
	 * thread. The result therefore returns before the tree shows the new node. Any other message
	 * leaves the tree untouched.
	 */
	CreateRepositoryResult createRepository(final FolderNode parent, String name, String configXML) {

		CreateRepositoryResult result = createRepositoryImpl(parent, name, configXML);

		if (result.getMessage() == RepositorySourceModel.CreateRepositoryResult.Message.OK) {

			// store extra information
			Map<String,String> props = new HashMap<>();
			// One Date is used for both timestamps, so created and lastModified match exactly.
			Date date = new Date();
			props.put("created", StringUtil.dateTime(date));
			props.put("lastModified", StringUtil.dateTime(date));
			// A new repository starts with zero models and records the data source version from
			// the DataSourceFactory service.
			props.put("modelCount", "0");
			final DataSourceFactory dsFactory = ExtensionFramework.getService(DataSourceFactory.class);
			props.put("databaseVersion", "" + dsFactory.getVersion());

			File defaultProfile = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
			// The color profile path is stored only when a default profile file exists on disk.
			if (defaultProfile != null && defaultProfile.exists()) {
			  props.put("defaultColorProfile", defaultProfile.getAbsolutePath());
			}
			result.getRepository().storePropertiesForNewRepository(props);

			// The tree change and its event run on the event thread, like the other edits in this
			// model.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					parent.addRepository(new RepositoryNode(parent, result.getRepository()));
				}
			});
		}

		return result;
	}

	/**
	 * Same pattern as createRepository: the subclass creates the folder synchronously, and the
	 * node is inserted later on the event thread, only for an OK result.
	 */
	CreateFolderResult createFolder(final FolderNode parent, String name) {

		final CreateFolderResult result = createFolderImpl(parent, name);

		if (result.getMessage() == CreateFolderResult.Message.OK) {

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					parent.addSubFolder(new FolderNode(parent, result.getFolder()));
				}
			});
		}

		return result;
	}

	/**
	 * The old name is captured before the background rename so the rename event can report it.
	 */
	void renameRepository(final RepositoryNode repositoryNode, final String newName) {

		final String oldName = repositoryNode.getRepository().getName();
		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				renameRepositoryImpl(repositoryNode, newName);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
					// Re-inserts the node at its sorted position, then notifies repository
					// listeners. Both steps run only if the background rename succeeded, since get
					// throws otherwise.
					repositoryNode.nodeChanged();
					fireRepositoryRenamed(repositoryNode, oldName);
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameRepositoriesError"),
						langBundle.getString("Cannot_rename_repository"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		task.execute();
	}

	/**
	 * The rename runs in the background. On success, the folder's parent is re-sorted; on failure,
	 * the error is logged and shown in a dialog, and the tree does not change.
	 */
	void renameFolder(FolderNode folderNode, String newName) {

		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				renameFolderImpl(folderNode, newName);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
					folderNode.nodeChanged();
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.renameFolderError"),
						langBundle.getString("Cannot_rename_folder"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		task.execute();
	}
	/**
	 * Deletes repositories one by one in the background, publishing each success so its node
	 * leaves the tree on the event thread while later deletions continue. The first failed delete
	 * throws and stops the loop; nodes already published stay removed, and done shows the error
	 * dialog.
	 */
	void removeRepositories(final Collection<RepositoryNode> nodes) {

		SwingWorker<Void,RepositoryNode> task = new SwingWorker<Void,RepositoryNode>() {
			@Override
			protected Void doInBackground() throws Exception {

				RepositorySourceModel.this.getProgress().showProgress(
					langBundle.getString("galvovan.repository.viewer.deletingRepository"),
					-1);

				for (RepositoryNode node : nodes) {

					if (node.getRepository().delete()) {

						publish(node);

					} else {
						throw new Exception("Could not delete repository: " + node.getRepository().getName());
					}
				}
				return null;
			}
			@Override
			protected void process(List<RepositoryNode> chunks) {

				// Only the deleted nodes published in this chunk are removed. removeRepository
				// clears parent, so the null test ensures each node is removed and reported at
				// most once across process calls.
				for (RepositoryNode node : chunks) {
					if (node.parent != null) {
						node.parent.removeRepository(node);
						fireRepositoryRemoved(node);
					}
				}
			}
			@Override
			protected void done() {
				// The progress bar is hidden before get, so it closes whether or not a deletion
				// failed.
				RepositorySourceModel.this.getProgress().hideProgress();
				try {
					get();
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.removeRepositoriesError"),
						langBundle.getString("Cannot_remove_repositories"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		task.execute();
	}

	/**
	 * The subclass removes the folder first; only after that succeeds is the node detached from
	 * its parent, which fires treeNodesRemoved.
	 */
	void removeFolder(FolderNode folder) {

		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				removeFolderImpl(folder);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
					folder.parent.removeFolder(folder);
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.removeFolderError"),
						langBundle.getString("Cannot_remove_folder"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		task.execute();
	}

	/**
	 * Names must be unique across a folder's subfolders and repositories combined. If any moved
	 * repository's name already exists in the target, the whole move is abandoned, with no message
	 * and no background work.
	 */
	void moveRepositories(final Collection<RepositoryNode> repositories, final FolderNode newParent) {

		for (RepositoryNode node : repositories) {

			String name = node.getRepository().getName();

			if (newParent.hasFolder(name) || newParent.hasRepository(name)) {
				return;
			}
		}

		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				moveRepositoriesImpl(repositories, newParent);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
					// Each node is removed from its current parent first, so removeRepository
					// fires its event with the old index. It is then added to the new folder,
					// which sorts it and fires an insertion.
					for (RepositoryNode node : repositories) {
						node.parent.removeRepository(node);
						newParent.addRepository(node);
					}
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.moveRepositoriesError"),
						langBundle.getString("Cannot_move_repository"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		task.execute();
	}

	/**
	 * Runs the same name checks as moveRepositories, and also refuses the whole collection if it
	 * contains the root folder.
	 */
	void moveFolders(final Collection<FolderNode> folders, final FolderNode newParent) {

		for (FolderNode node : folders) {

			if (node.getFolder().isRoot()) {
				return;
			}
			String name = node.getFolder().getName();
			if (newParent.hasFolder(name) || newParent.hasRepository(name)) {
				return;
			}
		}

		SwingWorker<Void, Void> task = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {

				moveFoldersImpl(folders, newParent);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
					// Detaches and then re-attaches each folder, so listeners receive a removal at
					// the old path and an insertion at the new one; the moved folder keeps its own
					// subtree.
					for (FolderNode node : folders) {
						node.parent.removeFolder(node);
						newParent.addSubFolder(node);
					}
				} catch (InterruptedException | ExecutionException ex) {
					Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.SEVERE, null, ex);
					JOptionPane.showMessageDialog(null,
						langBundle.getString("galvovan.repository.manager.RepositorySourceModel.moveFoldersError"),
						langBundle.getString("Cannot_move_folders"),
						JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		task.execute();
	}

	/**
	 * The event carries the connection and the name it had before the rename.
	 */
	private void fireRepositoryRenamed(RepositoryNode repository, String oldName) {

		RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this,
			RepositorySourceModelEvent.REPOSITORY_RENAMED,
			repository.getRepository(),
			oldName);

		for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
			l.repositoryRenamed(evt);
		}
	}

	private void fireRepositoryRemoved(RepositoryNode repository) {

		RepositorySourceModelEvent evt = new RepositorySourceModelEvent(this,
			RepositorySourceModelEvent.REPOSITORY_REMOVED,
			repository.getRepository());

		for (RepositorySourceModelListener l : listeners.getListeners(RepositorySourceModelListener.class)) {
			l.repositoryRemoved(evt);
		}
	}

	/**
	 * Every column reports Object as its class.
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		return Object.class;
	}

	@Override
	public int getColumnCount() {
		// Must match the five column constants above.
		return 5;
	}

	@Override
	public String getColumnName(int column) {
		// Any index outside 0 to 3 falls through to the last-modified title.
		switch (column) {
			case COLUMN_TITLE:
				return langBundle.getString("Name");

			case COLUMN_VERSION:
				return langBundle.getString("RepositorySourceModel.version");

			case COLUMN_MODEL_COUNT:
				return langBundle.getString("Model_count");

			case COLUMN_CREATED:
				return langBundle.getString("Created");

			default:
				return langBundle.getString("Last_modified");
		}
	}

	@Override
	public int getHierarchicalColumn() {
		// The tree is drawn in the name column.
		return 0;
	}

	@Override
	public Object getValueAt(Object object, int column) {

		// Folder rows show only a name; the other four columns are empty strings.
		if (object instanceof FolderNode) {
			return column == COLUMN_TITLE ? ((FolderNode) object).getFolder().getName() : "";
		}

		// Any object that is not a folder is cast to RepositoryNode.
		MTRepositoryConnection rep = ((RepositoryNode) object).getRepository();
		switch (column) {
			case COLUMN_TITLE:
				return rep.getName();

			case COLUMN_VERSION:
				// The version text comes from getVersion, which subclasses can override.
				return getVersion(rep);

			case COLUMN_MODEL_COUNT:
				return rep.getModelCount();

			case COLUMN_CREATED:
				return StringUtil.dateTime(rep.getCreated());

			default:
				return StringUtil.dateTime(rep.getLastModified());
		}
	}

	/**
	 * The table is read-only; renames go through renameRepository and renameFolder instead.
	 */
	@Override
	public boolean isCellEditable(Object node, int column) {
		return false;
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	/**
	 * Repository nodes have no children, so only folder nodes are delegated to.
	 */
	@Override
	public Object getChild(Object object, int index) {
		if (object instanceof FolderNode) {
			return ((FolderNode) object).getChild(index);
		}
		return null;
	}

	@Override
	public int getChildCount(Object object) {

		if (object instanceof FolderNode) {
			return ((FolderNode) object).getChildCount();
		} else {
			return 0;
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof FolderNode) {
			return ((FolderNode) parent).getIndexOfChild(child);
		}
		return -1;
	}

	@Override
	public Object getRoot() {
		return getRootNode();
	}

	@Override
	public boolean isLeaf(Object object) {

		if (object instanceof FolderNode) {
			return ((FolderNode) object).isLeaf();
		}
		return true;
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object value) {
	}

	/**
	 * Tells listeners that anything under the path may have changed, so they rebuild that subtree
	 * instead of patching it.
	 */
	private void fireStructureChanged(TreePath path) {

		TreeModelEvent evt = new TreeModelEvent(this, path);
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(evt);
		}
	}

	/**
	 * Builds the text from the application's major and minor versions, joined by a dot, whatever
	 * connection is passed.
	 */
	protected String getVersion(MTRepositoryConnection conn) {
		//XXX check version of repository
		return Application.getMajorVersion() + "." + Application.getMinorVersion();
	}

	/**
	 * The flat list is cleared before rebuilding because createContent appends to it. It is sorted
	 * once at the end because nodes are gathered folder by folder.
	 */
	private void createContent(Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>> content) {

		allRepositories.clear();

		rootFolderNode = createContent(null, getRootFolder(), content);
		sortRepositoryNodes(allRepositories);
	}

	/**
	 * Builds one folder node and, recursively, its subtree from the map, where each folder maps to
	 * its subfolders (key) and repositories (value). A folder absent from the map becomes an empty
	 * node. The subclass's lists are sorted in place before nodes are made, so children are
	 * created in display order, and no events fire during the build.
	 */
	private FolderNode createContent(FolderNode parent, RepositoryFolder folder,
			Map<RepositoryFolder,Entry<List<RepositoryFolder>,List<MTRepositoryConnection>>> content) {

		// A null folder yields no node.
		if (folder == null) {
			return null;
		}

		FolderNode node = new FolderNode(parent, folder);
		Entry<List<RepositoryFolder>,List<MTRepositoryConnection>> entry = content.get(folder);
		if (entry != null) {

			sortFolders(entry.getKey());
			sortRepositories(entry.getValue());

			for (RepositoryFolder subFolder : entry.getKey()) {
				node.subFolders.add(createContent(node, subFolder, content));
			}

			for (MTRepositoryConnection repo : entry.getValue()) {
				final RepositoryNode repoNode = new RepositoryNode(node, repo);
				node.repositories.add(repoNode);
				allRepositories.add(repoNode);
			}
		}

		return node;
	}

	private void sortRepositoryNodes(List<RepositoryNode> list) {
		Collections.sort(list, new Comparator<RepositoryNode>() {
			public int compare(RepositoryNode o1, RepositoryNode o2) {
				return RepositorySourceModel.this.compareRepositories(o1.getRepository(), o2.getRepository());
			}
		});
	}

	private void sortRepositories(List<MTRepositoryConnection> list) {
		Collections.sort(list, new Comparator<MTRepositoryConnection>() {
			public int compare(MTRepositoryConnection o1, MTRepositoryConnection o2) {
				return RepositorySourceModel.this.compareRepositories(o1, o2);
			}
		});
	}

	/**
	 * Descending order swaps the arguments instead of negating the result. Example by name:
	 * comparing alpha with Beta ignores case and gives a negative value when ascending; descending
	 * compares Beta with alpha and gives a positive one. A missing databaseVersion counts as -1,
	 * so it sorts before any stored version when ascending.
	 */
	private int compareRepositories(MTRepositoryConnection repo1, MTRepositoryConnection repo2) {

		if(!isSortAscending()){
			MTRepositoryConnection tmp = repo1;
			repo1 = repo2;
			repo2 = tmp;
		}

		switch (sortColumn) {
			case COLUMN_TITLE:
				return repo1.getName().compareToIgnoreCase(repo2.getName());

			case COLUMN_VERSION:
				Integer version1 = repo1.getIntegerProperty("databaseVersion", -1);
				Integer version2 = repo2.getIntegerProperty("databaseVersion", -1);
				return version1.compareTo(version2);

			case COLUMN_MODEL_COUNT:
				return Integer.compare(repo1.getModelCount(), repo2.getModelCount());

			case COLUMN_CREATED:
				return compareDates(repo1.getCreated(), repo2.getCreated());

			case COLUMN_MODIFIED:
				return compareDates(repo1.getLastModified(), repo2.getLastModified());

			// An unknown column treats all elements as equal, and Collections.sort is stable, so
			// their order is kept.
			default:
				return 0;
		}
	}

	/**
	 * A null date sorts before any real date, and two nulls are equal: null against a date gives
	 * -1, and a date against null gives 1.
	 */
	private int compareDates(Date date1, Date date2) {

		if (date1 == null) {
			return date2 == null ? 0 : -1;
		}
		if (date2 == null) {
			return 1;
		}

		return date1 == null ? -1 : date1.compareTo(date2);
	}

	/**
	 * Folders always sort by name, ascending and ignoring case, whatever the sort column or
	 * direction.
	 */
	private void sortFolderNodes(List<FolderNode> list) {
		Collections.sort(list, new Comparator<FolderNode>() {
			public int compare(FolderNode o1, FolderNode o2) {
				return o1.getFolder().getName().compareToIgnoreCase(o2.getFolder().getName());
			}
		});
	}

	/**
	 * Same ordering as sortFolderNodes, applied to the subclass's folder list before any nodes
	 * exist.
	 */
	private void sortFolders(List<RepositoryFolder> list) {
		Collections.sort(list, new Comparator<RepositoryFolder>() {
			public int compare(RepositoryFolder o1, RepositoryFolder o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}

}
