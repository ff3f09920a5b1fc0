/*
 * A drawable factory that creates nothing itself and only transforms. For model types that
 * Swimlanes.hasLanes accepts, it offers a vertex transform. For symbols whose type
 * Swimlanes.isLaneType accepts, it swaps the prototype drawable for a new SwimlaneDrawable and the
 * palette icon for a small picture of a lane. Both transforms share isLane, so icon and drawable
 * always change together; any other symbol's icon and drawable are returned unchanged. Its
 * transform priority is last for every model and variant.
 */
package se.pelrabex.core.drawables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.swimlane.Swimlanes;

/**
 * Turns the symbols of the swimlane types into lanes in swimlane models: their drawable becomes
 * a {@link SwimlaneDrawable} and their icon in the palette a lane's. It makes no drawables of its
 * own and leaves every other symbol as it is.
 */
public class SwimlaneDrawableFactory implements DrawableFactory {

    @Override
    public boolean supportsSymbolVariant(SymbolVariant variant) {
        // Supports no variant and no edge type; the createDrawable methods match this by throwing.
        return false;
    }

    @Override
    public boolean supportsEdgeType(EdgeType edgeType) {
        return false;
    }

    @Override
    public boolean supportsVertexTransform(ModelType modelType) {
        // Decides per model type; isLane makes the per-symbol choice again.
        return Swimlanes.hasLanes(modelType);
    }

    /**
     * @throws IllegalArgumentException always, as this factory makes no drawables of its own
     */
    @Override
    public Drawable createDrawable(SymbolVariant variant) {
        throw new IllegalArgumentException("No drawable for the variant " + variant);
    }

    /**
     * @throws IllegalArgumentException always, as this factory makes no drawables of its own
     */
    @Override
    public Drawable createDrawable(EdgeType edgeType) {
        throw new IllegalArgumentException("No drawable for the edge type " + edgeType);
    }

    /**
     * @return last, so that the lane replaces what the other transforms made of the symbol
     */
    @Override
    public TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant) {
        return TransformPriority.LAST;
    }

    @Override
    public Icon transformIcon(Icon icon, SymbolVariant variant, MTCompleteModel model, MTColorScheme colorScheme) {
        if (!isLane(variant, model)) {
            return icon;
        }
        // The lane icon keeps the size of the icon it replaces, or 16 by 16 when there is none.
        int width = icon == null ? 16 : icon.getIconWidth();
        int height = icon == null ? 16 : icon.getIconHeight();
        return new LaneIcon(width, height);
    }

    @Override
    public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant, MTCompleteModel model,
            DrawableRenderer renderer, MTColorScheme colorScheme) {
        // A new SwimlaneDrawable on every call; the incoming drawable is dropped, not wrapped.
        return isLane(variant, model) ? new SwimlaneDrawable() : drawable;
    }

    private static boolean isLane(SymbolVariant variant, MTCompleteModel model) {
        // False for a null variant or model, so those fall back to the incoming icon or drawable.
        return variant != null && model != null && Swimlanes.hasLanes(model.getType())
                && Swimlanes.isLaneType(variant.getType());
    }

    /**
     * A lane in small: a band with its header at the left.
     */
    private static final class LaneIcon implements Icon {

        private final int width;
        private final int height;

        LaneIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy of the graphics so colour changes don't reach the caller; the copy
            // is disposed in finally even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // The band takes the middle half of the height: for 16 by 16 it starts 4 below y
                // and is 8 high, with a header 4 wide.
                int top = y + height / 4;
                int h = height / 2;
                // The same three colours as SwimlaneDrawable's band, header and border.
                g2.setColor(new Color(250, 251, 253));
                g2.fillRect(x, top, width - 1, h);
                g2.setColor(new Color(222, 230, 240));
                g2.fillRect(x, top, width / 4, h);
                g2.setColor(new Color(96, 110, 128));
                // drawRect covers one pixel more than its width, so width - 1 keeps the outline
                // inside the icon's width.
                g2.drawRect(x, top, width - 1, h);
                g2.drawLine(x + width / 4, top, x + width / 4, top + h);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
