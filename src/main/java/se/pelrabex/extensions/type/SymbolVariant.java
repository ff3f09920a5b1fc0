package se.pelrabex.extensions.type;

import java.awt.Dimension;

/**
 * One way of drawing the symbols of a symbol type, with its own shape and default size.
 */
public interface SymbolVariant {

    /**
     * @return the variant's id
     */
    String getID();

    /**
     * @return the variant's name in the current language
     */
    String getName();

    /**
     * @return the symbol type the variant belongs to
     */
    SymbolType getType();

    /**
     * @return the size a new symbol of the variant gets
     */
    Dimension getDefaultSize();

    /**
     * @return whether the user may change the default size
     */
    boolean isDefaultSizeEditable();
}
