/*
 * Declares only a nested enum of the four sides a relation can leave a symbol from; it has no
 * methods.
 */
package se.pelrabex.extensions.type.rule;

/**
 * What the modeling tool offers a modeling method's rules and look and feel, such as the sides
 * of a symbol that a new relation can leave from.
 */
public interface MethodSupport {

    /**
     * The side of a symbol that a relation leaves from.
     */
    enum Direction {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }
}
