/*
 * Gives lane symbols in swimlane models their placing behaviour. applyTo limits it to swimlane
 * model types. getPlaceAction returns an action only for a vertex of a lane type in such a model,
 * and null otherwise. The action stacks the new lane under the existing ones, marks it as a holder
 * with a centred label, and sends it behind every other symbol.
 */
package se.pelrabex.swimlane;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * Places the symbols of the swimlane types in a swimlane model as lanes: a symbol placed becomes
 * a holder, a band across the model under the lanes it has, with its title in its header. It
 * comes before the core look and feel and answers for those symbols only.
 */
public class SwimlaneLookAndFeel implements ModelingLookAndFeel {

    @Override
    public boolean applyTo(ModelType modelType) {
        return Swimlanes.hasLanes(modelType);
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public Runnable getPlaceAction(MTCompleteVertex vertex) {
        MTCompleteModel model = vertex.getModel();
        // Null for a vertex without a model, in a model without lanes, or of a type not set as a
        // lane type.
        if (model == null || !Swimlanes.hasLanes(model.getType()) || !Swimlanes.isLaneType(vertex.getType())) {
            return null;
        }
        return () -> {
            // nextLaneBounds leaves this vertex out, so the lane goes under the lanes already
            // there.
            vertex.setBounds(Swimlanes.nextLaneBounds(model, vertex));
            vertex.setHolder(true);
            vertex.setCenterLabel(true);
            // Behind the symbols it holds.
            int back = 0;
            // back starts at 0 and only goes down, so the lane ends at least one below every other
            // symbol and never above -1. Example: others at 3 and -2 give back -2 and the lane -3;
            // with no others the lane gets -1.
            for (MTCompleteVertex other : model.getVertices()) {
                if (other != vertex) {
                    back = Math.min(back, other.getZOrder());
                }
            }
            vertex.setZOrder(back - 1);
        };
    }
}
