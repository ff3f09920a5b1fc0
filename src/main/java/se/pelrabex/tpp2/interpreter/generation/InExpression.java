/*
 * Wraps the chain part that names a sub-sequence, so a generator receiving it can attach the
 * result just built for that sub-sequence to that part.
 */
package se.pelrabex.tpp2.interpreter.generation;

/**
 * The {@code in NAME} of a chain part: the part's target must also match the named sub-sequence,
 * which is given just before this expression.
 */
public class InExpression {

    private final SequenceExpression.ChainNode node;

    /**
     * @param node the chain part whose sub-sequence was given just before
     */
    public InExpression(SequenceExpression.ChainNode node) {
        this.node = node;
    }

    /**
     * @return the chain part that refers to the sub-sequence
     */
    public SequenceExpression.ChainNode containedIn() {
        // The node is returned as stored; its getSubsequenceName gives the name written after in.
        return node;
    }
}
