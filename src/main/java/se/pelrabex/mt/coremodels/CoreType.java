/*
 * Gives the core model, symbol and edge types their shared identity: an id and name key fixed at
 * construction, a name looked up in the language bundle on each call, and the defining extension.
 * Equality and hashing for all subclasses are built here.
 */
package se.pelrabex.mt.coremodels;

import galvovan.language.Babel;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.Type;

/**
 * What the core model, symbol and edge types share: an id, a name looked up in the language
 * bundle, and the extension that defines them. Two types are equal when they are of the same kind,
 * have the same id and come from extensions of the same UUID.
 */
abstract class CoreType implements Type {

    private final CoreModelExtension extension;
    private final String id;
    private final String nameKey;

    CoreType(CoreModelExtension extension, String id, String nameKey) {
        this.extension = extension;
        this.id = id;
        this.nameKey = nameKey;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString(nameKey);
    }

    @Override
    public ModelExtension definedBy() {
        return extension;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means a symbol type and an edge
        // type with the same id are never equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CoreType other = (CoreType) obj;
        // Extensions count as the same when their UUIDs match, even when they are different
        // objects.
        return id.equals(other.id) && extension.getUUID().equals(other.extension.getUUID());
    }

    @Override
    public int hashCode() {
        // The UUID is left out of the hash. Equal types still share class and id, so they hash
        // alike, while same-id types of different extensions only collide.
        return getClass().hashCode() * 31 + id.hashCode();
    }

    /**
     * The name, so that lists and combo boxes without a renderer of their own show it.
     */
    @Override
    public String toString() {
        return getName();
    }
}
