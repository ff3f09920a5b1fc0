package galvovan.repository.manager;

import java.awt.AWTEvent;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * An event that is fired from the {@link RepositorySourceModel}
 */
@SuppressWarnings("serial")
public class RepositorySourceModelEvent extends AWTEvent {
    
    public static final int REPOSITORY_REMOVED = 0;
    public static final int REPOSITORY_RENAMED = 1;
    
    private MTRepositoryConnection repository;
    private String oldName;
    
    /**
     * Built this way, repository stays null and getNewName() throws.
     */
    RepositorySourceModelEvent(RepositorySourceModel source, int event) {
        super(source, event);
    }
    
    RepositorySourceModelEvent(RepositorySourceModel source, int event, MTRepositoryConnection repository) {
        this(source, event); 
        this.repository = repository;
    }

    RepositorySourceModelEvent(RepositorySourceModel source, int event, 
            MTRepositoryConnection repository, String oldName) {
        this(source, event, repository); 
        this.oldName = oldName;
    }

    public MTRepositoryConnection getRepository() {
        return repository;
    }
    
    /**
     * Gets the old name of the repository connection
     * @return may be null
     */
    public String getOldName() {
        // Set only by the constructor that takes an old name.
        return oldName;
    }
    
    /**
     * Gets the new name of the repository connection
     */
    public String getNewName() {
        // Read from the connection when called, so it reflects the name at that moment.
        return repository.getName();
    }

}
