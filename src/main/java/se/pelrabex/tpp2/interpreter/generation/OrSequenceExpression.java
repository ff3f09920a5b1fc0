package se.pelrabex.tpp2.interpreter.generation;

/**
 * A {@code |} in the show expression of a list script: what either of the two operands given
 * before it matches.
 */
public class OrSequenceExpression {
}
