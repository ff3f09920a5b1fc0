/*
 * Resolves stored type ids to type objects by searching the installed model extensions in order,
 * where the first match wins. When nothing matches, it returns a placeholder that keeps the id, so
 * a model whose extension is missing can still be loaded and saved with its ids intact.
 * Placeholders are new objects on each call but compare equal by class and id, so two lookups of
 * the same missing id still match in sets and maps.
 */
package se.pelrabex.mt.store;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Finds the model, symbol and edge types that the store keeps only the ids of, among the model
 * extensions it is given. An id that no installed extension defines gets an unknown type that
 * stands in for it and keeps the id.
 */
public class TypeLookup {

    /** The name of the stand-in for a model type that is not installed. */
    public static final String UNKNOWN_MODEL_TYPE = "Unknown model type";

    /**
     * The list is replaced as a whole rather than changed, and it is volatile, so a lookup on
     * another thread iterates either the old list or the new one.
     */
    private volatile List<ModelExtension> extensions = Collections.emptyList();

    public void setModelExtensions(List<ModelExtension> extensions) {
        // The copy keeps later changes to the caller's list from reaching lookups. Passing null
        // clears all extensions, after which every lookup gives a placeholder.
        this.extensions = extensions == null ? Collections.<ModelExtension>emptyList() : new ArrayList<>(extensions);
    }

    /**
     * A linear search over every type of every extension; an id defined by two extensions resolves
     * to the one in the earlier extension.
     */
    public ModelType modelType(String id) {
        for (ModelExtension ext : extensions) {
            for (ModelType t : ext.getModelTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownModelType(id);
    }

    public SymbolType symbolType(String id) {
        for (ModelExtension ext : extensions) {
            for (SymbolType t : ext.getSymbolTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownSymbolType(id);
    }

    public SymbolVariant variant(String typeID, String variantID) {
        // An unknown symbol type has no variants, so any variant of a missing type always comes
        // back as an UnknownVariant that holds that placeholder type.
        SymbolType type = symbolType(typeID);
        for (SymbolVariant v : type.getVariants()) {
            if (v.getID().equals(variantID)) {
                return v;
            }
        }
        return new UnknownVariant(variantID, type);
    }

    public EdgeType edgeType(String id) {
        for (ModelExtension ext : extensions) {
            for (EdgeType t : ext.getEdgeTypes()) {
                if (t.getID().equals(id)) {
                    return t;
                }
            }
        }
        return new UnknownEdgeType(id);
    }

    /**
     * A type whose id no installed extension defines.
     */
    private abstract static class UnknownType implements se.pelrabex.extensions.type.Type {
        private final String id;
        private final String name;

        UnknownType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ModelExtension definedBy() {
            // Null marks that no extension defines this type.
            return null;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing classes keeps an unknown model type and an unknown edge type with the same
            // id from being equal.
            return o != null && o.getClass() == getClass() && ((UnknownType) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Stands in for a model type that is not installed.
     */
    static class UnknownModelType extends UnknownType implements ModelType {
        UnknownModelType(String id) {
            super(id, UNKNOWN_MODEL_TYPE);
        }
    }

    /**
     * Stands in for a symbol type that is not installed.
     */
    static class UnknownSymbolType extends UnknownType implements SymbolType {
        UnknownSymbolType(String id) {
            super(id, "Unknown symbol type");
        }

        @Override
        public List<SymbolVariant> getVariants() {
            return Collections.emptyList();
        }

        @Override
        public SymbolType getGroupParent() {
            return null;
        }
    }

    /**
     * Stands in for an edge type that is not installed.
     */
    static class UnknownEdgeType extends UnknownType implements EdgeType {
        UnknownEdgeType(String id) {
            super(id, "Unknown edge type");
        }

        @Override
        public String getForwardName() {
            // Both directions show the unknown edge type's name, since no other names are known.
            return getName();
        }

        @Override
        public String getReverseName() {
            return getName();
        }
    }

    /**
     * Stands in for a symbol variant that is not installed.
     */
    static class UnknownVariant implements SymbolVariant {
        private final String id;
        private final SymbolType type;

        UnknownVariant(String id, SymbolType type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return "Unknown symbol";
        }

        @Override
        public SymbolType getType() {
            return type;
        }

        @Override
        public Dimension getDefaultSize() {
            // A fixed 100 by 50 size, built new on each call, so a caller may change the returned
            // Dimension.
            return new Dimension(100, 50);
        }

        @Override
        public boolean isDefaultSizeEditable() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only the variant id, not its type, so the same variant id under two
            // missing symbol types compares equal.
            return o instanceof UnknownVariant && ((UnknownVariant) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
