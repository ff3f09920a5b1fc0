package se.pelrabex.extensions.store;

/**
 * A status that symbols and models can be set to, with its stored properties.
 */
public interface MTStatus extends MTStatusHeader {
}
