package se.pelrabex.extensions.store;

/**
 * A group of users with its stored properties.
 */
public interface MTGroup extends MTGroupHeader {
}
