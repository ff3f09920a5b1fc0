/*
 * Rule checks return a Result rather than a boolean, so a refusal carries a message for the user.
 * applyTo picks the rules that govern a model type. The accept methods then judge a single symbol
 * type or edge type, or a whole copy of vertices and edges taken from a model.
 */
package se.pelrabex.extensions.type.rule;

import java.util.List;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The rules of a modeling method: which symbols and relations the models of its types accept.
 */
public interface ModelingRules {

    /**
     * The outcome of a rule check: ok, or failed with a message for the user.
     */
    final class Result {

        /**
         * True when the check passed; failMessage is then expected to be null.
         */
        private final boolean ok;
        private final String failMessage;

        /**
         * @param ok whether the check passed
         * @param failMessage why it failed, shown to the user; null if it passed
         */
        public Result(boolean ok, String failMessage) {
            this.ok = ok;
            // Stored as given: the constructor does not check that a passing result has no
            // message, or that a failing one has one.
            this.failMessage = failMessage;
        }

        /**
         * @return whether the check passed
         */
        public boolean isOk() {
            return ok;
        }

        /**
         * @return why the check failed, or null if it passed
         */
        public String getFailMessage() {
            // May be null even for a failed check, since the constructor accepts any combination
            // of its two values.
            return failMessage;
        }
    }

    /**
     * @param modelType a model type
     * @return whether these rules govern models of that type
     */
    boolean applyTo(ModelType modelType);

    /**
     * @param modelType the model's type
     * @param symbolType a symbol type
     * @return whether models of the type accept symbols of that type
     */
    Result acceptSymbol(ModelType modelType, SymbolType symbolType);

    /**
     * @param modelType the model's type
     * @param edgeType an edge type
     * @return whether models of the type accept relations of that type
     */
    Result acceptRelation(ModelType modelType, EdgeType edgeType);

    /**
     * @param model the model copied from
     * @param vertices the vertices to copy
     * @param edges the edges to copy
     * @return whether the vertices and edges may be copied
     */
    Result acceptMakingCopiesOf(MTCompleteModel model, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges);
}
