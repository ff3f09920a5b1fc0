package se.pelrabex.tpp2.interpreter.generation;

/**
 * An {@code &} in the show expression of a list script: only what both of the two operands given
 * before it match.
 */
public class AndSequenceExpression {
}
