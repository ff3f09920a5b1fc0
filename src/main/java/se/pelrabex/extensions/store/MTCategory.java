package se.pelrabex.extensions.store;

/**
 * A category that symbols and models can be sorted into, with its stored properties.
 */
public interface MTCategory extends MTCategoryHeader {
}
