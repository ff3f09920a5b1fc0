/*
 * Lets several look and feels compete for one model type: findPrio keeps those whose applyTo
 * accepts the type, orders them by getPriority from high to low, and asks each in turn until one
 * gives an answer that is not null. A null answer, such as a null place action, therefore passes
 * the question on to the next lower priority instead of ending it.
 */
package se.pelrabex.extensions.type.rule;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;

/**
 * How a modeling method's models behave in the editor, such as what happens when a symbol is
 * placed; several may apply to a model type, the one of highest priority wins.
 */
public interface ModelingLookAndFeel {

    /**
     * Asks the look and feels that apply to a model type, highest priority first, and gives the
     * first answer that is not null.
     * @param <T> the type of the answer
     * @param lafs the look and feels
     * @param modelType the model's type
     * @param question what is asked of each look and feel
     * @return the answer of highest priority, or empty if none answers
     */
    static <T> Optional<T> findPrio(List<ModelingLookAndFeel> lafs, ModelType modelType,
            Function<ModelingLookAndFeel, T> question) {
        // Stream sorting is stable, so look and feels of equal priority are asked in list order;
        // e.g. priorities 5, 10, 10 are asked as 10, 10, 5. Because findFirst short-circuits, the
        // rest are not asked once an answer is found.
        return lafs.stream()
                .filter(laf -> laf.applyTo(modelType))
                .sorted(Comparator.comparingInt(ModelingLookAndFeel::getPriority).reversed())
                .map(question)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * @param modelType a model type
     * @return whether this look and feel governs models of that type
     */
    boolean applyTo(ModelType modelType);

    /**
     * @return the priority; of the look and feels that answer, the highest wins
     */
    int getPriority();

    /**
     * @param vertex a vertex just placed in a model
     * @return what to do after the vertex is placed, or null for nothing
     */
    Runnable getPlaceAction(MTCompleteVertex vertex);
}
