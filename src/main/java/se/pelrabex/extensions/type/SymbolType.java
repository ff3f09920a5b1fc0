package se.pelrabex.extensions.type;

import java.util.List;

/**
 * A type of symbol (process, activity, role, ...), drawn in one of its variants.
 */
public interface SymbolType extends Type {

    /**
     * @return the ways symbols of this type can be drawn, the default first
     */
    List<SymbolVariant> getVariants();

    /**
     * @return the type this type is grouped under, or this type itself
     */
    SymbolType getGroupParent();
}
