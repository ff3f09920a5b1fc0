/*
 * A square icon of fixed size whose picture comes from the DrawableIconFactory service the first
 * time it is painted, and is then kept. While there is no factory, or nothing to draw, it still
 * takes up its square but paints nothing, and it looks up the factory again on each paint.
 */
package se.pelrabex.mt.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A square icon of a model type, a symbol type (its first variant) or a symbol variant, drawn by
 * the registered {@link DrawableIconFactory} when first painted; empty while there is none.
 */
public class _DrawableIcon implements Icon {

    private final ModelType modelType;
    private final SymbolVariant variant;
    private final int size;
    private Icon icon;

    public _DrawableIcon(ModelType modelType, int size) {
        this.modelType = modelType;
        this.variant = null;
        this.size = size;
    }

    public _DrawableIcon(SymbolType symbolType, int size) {
        this.modelType = null;
        // A null symbol type, or one with no variants, leaves variant null, and the icon then
        // stays empty forever.
        this.variant = symbolType == null || symbolType.getVariants().isEmpty() ? null
                : symbolType.getVariants().get(0);
        this.size = size;
    }

    public _DrawableIcon(SymbolVariant variant, int size) {
        this.modelType = null;
        this.variant = variant;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = getIcon();
        if (i != null) {
            // Centres the created icon in the square. With size 16 and a 12-pixel icon, both
            // offsets are 2; a larger icon gets negative offsets and overhangs evenly on each
            // side.
            i.paintIcon(c, g, x + (size - i.getIconWidth()) / 2, y + (size - i.getIconHeight()) / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    private Icon getIcon() {
        if (icon == null) {
            DrawableIconFactory factory = ExtensionFramework.getService(DrawableIconFactory.class);
            if (factory != null) {
                Dimension d = new Dimension(size, size);
                // A model type takes priority over a variant, but each constructor sets only one
                // of them.
                if (modelType != null) {
                    icon = factory.createDrawableIcon(modelType, d);
                } else if (variant != null) {
                    icon = factory.createDrawableIcon(variant, d);
                }
            }
        }
        return icon;
    }
}
