/*
 * Holds just four constants, listed clockwise from north, with no fields or methods.
 */
package se.pelrabex.mt.server;

/**
 * A compass direction in the plane of a model: north is up, east is right. The modeling view
 * scrolls towards it and the controller looks for the next symbol along it.
 */
public enum Direction {
    N,
    E,
    S,
    W
}
