package galvovan.repository.manager;

import java.util.EventListener;

/**
 * Listener of events from {@link RepositorySourceModel}
 */
public interface RepositorySourceModelListener extends EventListener {

    /**
     * Invoked when the repository has been renamed
     */
    void repositoryRenamed(RepositorySourceModelEvent evt);
    
    /**
     * Invoked when the repository has been removed
     */
    void repositoryRemoved(RepositorySourceModelEvent evt);

}
