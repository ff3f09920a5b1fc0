/*
 * A factory plays two roles. It creates drawables, and createDrawable is only meant for the
 * variants and edge types that supportsSymbolVariant or supportsEdgeType accept. It also
 * transforms the icons and prototype drawables of vertices in models whose type passes
 * supportsVertexTransform. When several factories transform the same vertex, getTransformPriority
 * places each in the order, and a null priority counts as DEFAULT. The transform methods receive
 * the current colour scheme, which may be null, so they must cope with its absence.
 */
package se.pelrabex.extensions.drawable;

import javax.swing.Icon;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Makes the drawables of the symbol variants and edge types it supports, and may transform the
 * drawables and icons of the other symbols of the model types it supports.
 */
public interface DrawableFactory {

    /**
     * In which order the factories that transform a vertex do so; lower first.
     */
    enum TransformPriority {
        /**
         * The declaration order is the transform order, read as lower first: FIRST transforms
         * before DEFAULT, and DEFAULT before LAST. Inserting or reordering constants therefore
         * changes when factories that already return them take their turn.
         */
        FIRST,
        DEFAULT,
        LAST
    }

    /**
     * @param variant a symbol variant
     * @return whether this factory makes drawables of the variant
     */
    boolean supportsSymbolVariant(SymbolVariant variant);

    /**
     * @param edgeType an edge type
     * @return whether this factory makes drawables of the edge type
     */
    boolean supportsEdgeType(EdgeType edgeType);

    /**
     * @param modelType a model type
     * @return whether this factory transforms the vertices of models of that type
     */
    boolean supportsVertexTransform(ModelType modelType);

    /**
     * @param variant a supported symbol variant
     * @return a new drawable of the variant
     */
    Drawable createDrawable(SymbolVariant variant);

    /**
     * @param edgeType a supported edge type
     * @return a new drawable of the edge type
     */
    Drawable createDrawable(EdgeType edgeType);

    /**
     * @param model the model
     * @param variant the variant of the vertex transformed
     * @return this factory's place in the order of transforms, or null for
     *         {@link TransformPriority#DEFAULT}
     */
    TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant);

    /**
     * @param icon a symbol variant's icon
     * @param variant the variant
     * @param model the model the icon is shown for
     * @param colorScheme the current colour scheme, or null
     * @return the icon as this factory shows it in the model
     */
    Icon transformIcon(Icon icon, SymbolVariant variant, MTCompleteModel model, MTColorScheme colorScheme);

    /**
     * @param drawable the drawable of a symbol about to be placed
     * @param variant the symbol's variant
     * @param model the model it is placed in
     * @param renderer the renderer that paints the drawable
     * @param colorScheme the current colour scheme, or null
     * @return the drawable as this factory shows it in the model
     */
    Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant, MTCompleteModel model,
            DrawableRenderer renderer, MTColorScheme colorScheme);
}
