/*
 * Answers the editor's modeling questions for core model types from the extension's definition. A
 * symbol or relation is accepted only when it is a core type listed for the model type. A copy is
 * refused when it holds a swimlane or frame. For any other model type every answer is OK.
 */
package se.pelrabex.mt.coremodels;

import galvovan.language.Babel;

import java.util.List;
import java.util.ResourceBundle;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * The rules of the core modeling method: a core model takes the symbol and edge types that the
 * definition file lists for its model type, and its swimlanes and frames are not copied. For
 * model types of other extensions these rules have no objection.
 */
public class CoreModelingRules implements ModelingRules {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Shared for every acceptance; refusals get a new Result with their message.
     */
    private static final Result OK = new Result(true, null);

    private final CoreModelExtension extension;

    /**
     * @param extension the core extension whose model types the rules govern
     */
    public CoreModelingRules(CoreModelExtension extension) {
        this.extension = extension;
    }

    @Override
    public boolean applyTo(ModelType modelType) {
        return extension.find(modelType) != null;
    }

    @Override
    public Result acceptSymbol(ModelType modelType, SymbolType symbolType) {
        CoreModelType core = extension.find(modelType);
        // Model types of other extensions are not judged here; in a core model, a symbol type of
        // another extension, or null, is refused just like an unlisted core type.
        if (core == null || (extension.defines(symbolType) && core.takes(symbolType))) {
            return OK;
        }
        // The bundle text is a format taking the symbol type's name and then the model type's
        // name.
        return new Result(false, String.format(langBundle.getString("coremodels.rules.symbol.refused"),
                nameOf(symbolType), core.getName()));
    }

    @Override
    public Result acceptRelation(ModelType modelType, EdgeType edgeType) {
        CoreModelType core = extension.find(modelType);
        // Same rule as for symbols: a relation is accepted only when the edge type is a core type
        // and is listed for the model type.
        if (core == null || (extension.defines(edgeType) && core.takes(edgeType))) {
            return OK;
        }
        return new Result(false, String.format(langBundle.getString("coremodels.rules.relation.refused"),
                nameOf(edgeType), core.getName()));
    }

    /**
     * Refuses the copy if a vertex to copy is a swimlane or a frame (a holder of other
     * vertices): a swimlane belongs to its model's swimlane settings, and the vertices it holds
     * are copied by selecting them.
     */
    @Override
    public Result acceptMakingCopiesOf(MTCompleteModel model, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        // Only copies within core models are checked.
        if (extension.find(model.getType()) == null) {
            return OK;
        }
        for (MTCompleteVertex vertex : vertices) {
            // A single holder among the vertices refuses the whole copy; the edges are never
            // examined.
            if (vertex.isHolder()) {
                return new Result(false, langBundle.getString("coremodels.rules.copy.holder"));
            }
        }
        return OK;
    }

    private static String nameOf(Type type) {
        // Gives an empty name for null, so a refusal for a null type still formats.
        return type == null ? "" : type.getName();
    }
}
