/*
 * Maps the id of each core symbol variant to a figure and fill colour, and makes a
 * CoreSymbolDrawable from them. supportsSymbolVariant is the gate: only variants whose type is
 * defined by CoreModelExtension and whose id has an entry pass. createDrawable checks the gate
 * again before building. Edges and vertex transforms are refused, and icons and prototype
 * drawables are returned unchanged.
 */
package se.pelrabex.mt.drawables;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.coremodels.CoreModelExtension;
import se.pelrabex.mt.drawables.CoreSymbolDrawable.Figure;

/**
 * Makes the drawables of the symbol variants of the core model types, one plain figure and fill
 * colour per variant. It draws no edges (the renderer lays them along their router's shape) and
 * transforms no other factory's symbols.
 */
public class CoreDrawableFactory implements DrawableFactory {

    /**
     * The look of one variant: its figure and fill colour.
     */
    private static final class Look {

        private final Figure figure;
        private final Color fill;

        Look(Figure figure, Color fill) {
            this.figure = figure;
            this.fill = fill;
        }
    }

    /**
     * Passed to every drawable, but only WINDOW figures paint it, as their title band.
     */
    private static final Color WINDOW_BAND = new Color(176, 190, 197);
    /**
     * Filled once in the static block and only read afterwards; its keys are the variant ids this
     * factory supports.
     */
    private static final Map<String, Look> LOOKS = new HashMap<>();

    static {
        LOOKS.put("PROCESS", new Look(Figure.CHEVRON, new Color(255, 236, 179)));
        LOOKS.put("ACTIVITY", new Look(Figure.ROUNDED_RECTANGLE, new Color(200, 228, 255)));
        LOOKS.put("PROJECT", new Look(Figure.HEXAGON, new Color(220, 237, 200)));
        LOOKS.put("BUSINESS_OBJECT", new Look(Figure.RECTANGLE, new Color(255, 249, 196)));
        LOOKS.put("ROLE", new Look(Figure.ELLIPSE, new Color(255, 224, 178)));
        LOOKS.put("PRODUCT", new Look(Figure.PARALLELOGRAM, new Color(225, 210, 240)));
        LOOKS.put("CONCEPT", new Look(Figure.STADIUM, new Color(207, 236, 232)));
        // TEXT gets no fill. CoreSymbolDrawable paints neither fill nor border for that figure, so
        // the null is never painted.
        LOOKS.put("TEXT", new Look(Figure.TEXT, null));
        LOOKS.put("WEB_COMPONENT", new Look(Figure.WINDOW, new Color(236, 239, 241)));
    }

    @Override
    public boolean supportsSymbolVariant(SymbolVariant variant) {
        // Each check guards the next. A variant with id "ROLE" from another extension is refused,
        // as is a core variant whose id has no entry.
        return variant != null && variant.getType() != null
                && variant.getType().definedBy() instanceof CoreModelExtension
                && LOOKS.containsKey(variant.getID());
    }

    @Override
    public boolean supportsEdgeType(EdgeType edgeType) {
        return false;
    }

    @Override
    public boolean supportsVertexTransform(ModelType modelType) {
        return false;
    }

    /**
     * @throws IllegalArgumentException if the variant is not a core variant
     */
    @Override
    public Drawable createDrawable(SymbolVariant variant) {
        if (!supportsSymbolVariant(variant)) {
            throw new IllegalArgumentException("Not a core symbol variant: " + variant);
        }
        // Never null here, since supportsSymbolVariant has just checked the key.
        Look look = LOOKS.get(variant.getID());
        return new CoreSymbolDrawable(look.figure, look.fill, WINDOW_BAND);
    }

    /**
     * @throws IllegalArgumentException always, as this factory supports no edge type
     */
    @Override
    public Drawable createDrawable(EdgeType edgeType) {
        throw new IllegalArgumentException("No drawable for the edge type " + edgeType);
    }

    @Override
    public TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant) {
        // Every core variant gets the default priority, whatever the model.
        return TransformPriority.DEFAULT;
    }

    /**
     * @return the icon as it is: the core symbols show their icons unchanged
     */
    @Override
    public Icon transformIcon(Icon icon, SymbolVariant variant, MTCompleteModel model, MTColorScheme colorScheme) {
        return icon;
    }

    /**
     * @return the drawable as it is: the core symbols are placed as they are drawn
     */
    @Override
    public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant, MTCompleteModel model,
            DrawableRenderer renderer, MTColorScheme colorScheme) {
        return drawable;
    }
}
