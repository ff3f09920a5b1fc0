/*
 * Describes one variant of a core symbol type: the id that CoreDrawableFactory looks its figure up
 * by, a name key looked up in the language bundle, and a default size with a flag saying whether
 * that size may be edited. All fields are set once in the constructor and never change afterwards.
 */
package se.pelrabex.mt.coremodels;

import galvovan.language.Babel;

import java.awt.Dimension;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A variant of a core symbol type: the id the drawables draw it by, its name and its default
 * size. Two variants are equal when they have the same id and belong to equal symbol types.
 */
final class CoreSymbolVariant implements SymbolVariant {

    private final CoreSymbolType type;
    private final String id;
    private final String nameKey;
    private final int width;
    private final int height;
    private final boolean sizeEditable;

    CoreSymbolVariant(CoreSymbolType type, String id, String nameKey, int width, int height,
            boolean sizeEditable) {
        this.type = type;
        this.id = id;
        this.nameKey = nameKey;
        this.width = width;
        this.height = height;
        this.sizeEditable = sizeEditable;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        // The name is looked up on every call rather than stored, so it follows whatever bundle
        // Babel gives at that moment.
        return Babel.getInstance().getLanguageBundle().getString(nameKey);
    }

    @Override
    public SymbolType getType() {
        return type;
    }

    /**
     * @return a new Dimension each time, so a caller may change the one it gets
     */
    @Override
    public Dimension getDefaultSize() {
        return new Dimension(width, height);
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return sizeEditable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoreSymbolVariant)) {
            return false;
        }
        CoreSymbolVariant other = (CoreSymbolVariant) obj;
        // Name and size play no part, so two variants with the same id under equal types are equal
        // even when their sizes differ. type.equals compares class, id and extension UUID.
        return id.equals(other.id) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal variants hash alike; for example, an
        // id hashing to 7 and a type hashing to 3 give 7 * 31 + 3 = 220.
        return id.hashCode() * 31 + type.hashCode();
    }

    /**
     * The name, so that lists without a renderer of their own show it.
     */
    @Override
    public String toString() {
        return getName();
    }
}
