package se.pelrabex.mt.shell.modeling.impl;

/**
 * The render timing of a modeling view. The view holds one but asks nothing of it yet, so it has
 * no members.
 */
public class RenderTimeLogger {
}
