/*
 * The full, editable form of a model without its diagram: title and prefix per language, type,
 * reference id, revision, workflow state, maintainers, reviewer, categories and status. Setters
 * change the object. save stores it and throws MTRemoteChangeException when another user changed
 * or locked the model in the meantime. remove deletes the model, its diagram and what is stored on
 * it. findRevisions lists the revisions, and the revision changes come back as MTRevisionOperation
 * objects.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;

/**
 * A model of the repository with its stored properties, without its diagram content.
 */
public interface MTModel extends MTModelHeader, MTDataObject {

    /**
     * @return the id that ties this model to the symbol it breaks down
     */
    String getReferenceID();

    void setReferenceID(String referenceID);

    /**
     * @param prefix the prefix shown before the title, null for none
     */
    void setPrefix(String prefix);

    void setTitle(String title);

    void setTitle(MTLanguage language, String title);

    void setType(ModelType type);

    int getRevision();

    List<MTRevisionInfo> findRevisions();

    /**
     * Both revision changes return an operation object that carries out the change, not a finished
     * result.
     */
    MTRevisionOperation revertToRevision(MTRevisionInfo revision);

    MTRevisionOperation changeRevision();

    WorkflowState getWorkflowState();

    void setWorkflowState(WorkflowState state);

    /**
     * Maintainers come as a set, so each user appears once.
     */
    Set<MTUserHeader> getMaintainers();

    void setMaintainers(Set<MTUserHeader> maintainers);

    /**
     * @return the user who reviews this model, or null
     */
    MTUserHeader getReviewer();

    /**
     * @param reviewer the user who reviews this model, null for none
     */
    void setReviewer(MTUserHeader reviewer);

    List<MTCategoryHeader> getCategories();

    /**
     * @return the status of this model, or null
     */
    MTStatusHeader getStatus();

    void setStatus(MTStatusHeader status);

    /**
     * Stores the changes made to this model.
     *
     * @throws MTRemoteChangeException if another user changed or locked it meanwhile
     */
    void save() throws MTRemoteChangeException;
    /**
     * Removes this model and its diagram from the repository with everything stored on it;
     * the model store listeners are told.
     */
    void remove();
}
