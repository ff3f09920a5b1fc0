package se.pelrabex.tpp2.interpreter.generation;

/**
 * The {@code in NAME} of a chain part: the part's target must also match the named sub-sequence,
 * which is given just before this expression.
 */
public class InExpression {

    private final SequenceExpression.ChainNode node;
    private final SequenceExpression subsequence;

    public InExpression(SequenceExpression.ChainNode node, SequenceExpression subsequence) {
        this.node = node;
        this.subsequence = subsequence;
    }

    /**
     * @return the chain part that refers to the sub-sequence
     */
    public SequenceExpression.ChainNode containedIn() {
        return node;
    }

    /**
     * @return the sub-sequence referred to
     */
    public SequenceExpression getSubsequence() {
        return subsequence;
    }
}
