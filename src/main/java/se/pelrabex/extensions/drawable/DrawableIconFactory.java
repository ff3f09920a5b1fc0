package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Makes icons of model types and symbol variants from their drawables.
 */
public interface DrawableIconFactory {

    /**
     * @param modelType a model type
     * @param size the icon's size
     * @return the model type's icon
     */
    Icon createDrawableIcon(ModelType modelType, Dimension size);

    /**
     * @param variant a symbol variant
     * @param size the icon's size
     * @return the variant's icon
     */
    Icon createDrawableIcon(SymbolVariant variant, Dimension size);
}
