/*
 * Narrows MTQuery to models. A chain selects models and then narrows them with the two filters
 * before execute from MTQuery runs it. Every step returns MTModelQuery, so no casts are needed
 * between steps. For example, models().selectAll().withLockedRevisions(true).execute() finds the
 * models whose current revision is open.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * A query on the models of a workspace: it selects all models, the models with given ids or the
 * result of a list, and narrows them by workflow state and revision lock.
 */
public interface MTModelQuery extends MTQuery {

    /**
     * Covariant override of selectAll, so the chain stays typed as a model query and the filters
     * below stay reachable.
     */
    @Override
    MTModelQuery selectAll();

    /**
     * Selects the models with the given ids.
     *
     * @param ids the model ids
     * @return the query to go on with
     */
    MTModelQuery select(List<Long> ids);

    /**
     * Selects the models that a list (a stored query with models as its result) gives.
     *
     * @param list the list
     * @return the query to go on with
     */
    MTModelQuery select(MTList list);

    /**
     * Keeps only the models in one of the given workflow states.
     *
     * @param states the workflow states
     * @return the query to go on with
     */
    MTModelQuery withWorkflowStates(WorkflowState... states);

    /**
     * Keeps only the models whose current revision is locked, or only those whose current
     * revision is open.
     *
     * @param negate false to keep the models with a locked revision, true to keep the others
     * @return the query to go on with
     */
    MTModelQuery withLockedRevisions(boolean negate);
}
