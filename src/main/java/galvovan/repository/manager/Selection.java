package galvovan.repository.manager;

import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import galvovan.repository.manager.RepositorySourceModel.RepositoryNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What is selected in a repository source view: folder nodes and repository nodes, in the order
 * of their rows. A selection never changes; the view makes a new one when its selection changes.
 */
public class Selection {

    private final List<FolderNode> folders;
    private final List<RepositoryNode> repositories;

    /**
     * An empty selection.
     */
    Selection() {
        this(Collections.emptyList());
    }

    /**
     * @param nodes the selected nodes; entries that are neither folder nor repository nodes are
     *              left out
     */
    Selection(List<?> nodes) {
        List<FolderNode> f = new ArrayList<>();
        List<RepositoryNode> r = new ArrayList<>();
        for (Object node : nodes) {
            if (node instanceof FolderNode) {
                f.add((FolderNode) node);
            } else if (node instanceof RepositoryNode) {
                r.add((RepositoryNode) node);
            }
        }
        folders = Collections.unmodifiableList(f);
        repositories = Collections.unmodifiableList(r);
    }

    public boolean isEmpty() {
        return folders.isEmpty() && repositories.isEmpty();
    }

    /**
     * @return true if exactly one folder and nothing else is selected
     */
    public boolean isSingleFolder() {
        return folders.size() == 1 && repositories.isEmpty();
    }

    /**
     * @return true if exactly one repository and nothing else is selected
     */
    public boolean isSingleRepository() {
        return repositories.size() == 1 && folders.isEmpty();
    }

    /**
     * @return true if one or more repositories and no folder are selected
     */
    public boolean isRepositories() {
        return !repositories.isEmpty() && folders.isEmpty();
    }

    /**
     * @return true if one or more folders and no repository are selected
     */
    public boolean isFolders() {
        return !folders.isEmpty() && repositories.isEmpty();
    }

    public List<FolderNode> getFolders() {
        return folders;
    }

    public List<RepositoryNode> getRepositories() {
        return repositories;
    }
}
