/*
 * Holds one parsed with-expression as a private copy of its postfix node list plus what it
 * targets: a chain part, or a flag for the selected model or document. Both accessors hand out
 * unmodifiable views, so the node list fixed at construction cannot change afterwards.
 */
package se.pelrabex.tpp2.interpreter.generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The conditions after {@code with} on a selected type: its nodes in postfix order (operands,
 * then the and/or that joins them), and what they apply to: a chain part, the model or document
 * a sequence selects, or else the sequence's start symbol.
 */
public class WithExpression {

    private final List<WithExpressionNode> nodes;
    private final SequenceExpression.ChainNode chainNode;
    private final boolean model;
    private final boolean document;

    /**
     * @param nodes     the nodes in postfix order
     * @param chainNode the chain part the conditions apply to, or null
     * @param model     true when they apply to the model a sequence selects
     * @param document  true when they apply to the document a sequence selects
     */
    public WithExpression(List<WithExpressionNode> nodes, SequenceExpression.ChainNode chainNode,
            boolean model, boolean document) {
        // Copies the caller's list, so later changes to that list do not reach this expression; a
        // null list throws NullPointerException here.
        this.nodes = new ArrayList<WithExpressionNode>(nodes);
        this.chainNode = chainNode;
        this.model = model;
        this.document = document;
    }

    /**
     * @return the nodes in postfix order
     */
    public Iterator<WithExpressionNode> getIterator() {
        // The iterator comes from an unmodifiable view, so calling remove() on it throws
        // UnsupportedOperationException instead of changing the nodes.
        return Collections.unmodifiableList(nodes).iterator();
    }

    /**
     * @return the nodes in postfix order
     */
    public List<WithExpressionNode> getNodes() {
        // A new read-only view on each call; it reflects the copied list, which nothing here
        // changes after construction.
        return Collections.unmodifiableList(nodes);
    }

    /**
     * @return the chain part the conditions apply to, or null when they apply to what a sequence
     *         selects
     */
    public SequenceExpression.ChainNode containedIn() {
        return chainNode;
    }

    public boolean belongsToModel() {
        return model;
    }

    public boolean belongsToDocument() {
        return document;
    }
}
