/*
 * Keeps a core symbol type's variants in the order they are added and hands them out as a
 * read-only view. Each such type answers itself as its group parent, so no two core symbol types
 * share a group.
 */
package se.pelrabex.mt.coremodels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol type of the core modeling method with the variants the definition file gives it, the
 * default variant first. Core symbol types are not grouped: each is its own group parent.
 */
final class CoreSymbolType extends CoreType implements SymbolType {

    private final List<SymbolVariant> variants = new ArrayList<SymbolVariant>();

    CoreSymbolType(CoreModelExtension extension, String id, String nameKey) {
        super(extension, id, nameKey);
    }

    /**
     * Adds a variant while the definition file is read.
     */
    void addVariant(CoreSymbolVariant variant) {
        variants.add(variant);
    }

    @Override
    public List<SymbolVariant> getVariants() {
        // The view wraps the list without copying it, so variants added later show in it, and a
        // caller can neither add nor remove any.
        return Collections.unmodifiableList(variants);
    }

    @Override
    public SymbolType getGroupParent() {
        return this;
    }
}
