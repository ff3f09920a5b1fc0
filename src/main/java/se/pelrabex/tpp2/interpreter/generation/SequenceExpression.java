/*
 * Holds one parsed sequence as a builder. The id, name, action object and selected type are fixed
 * at construction; the type conditions, start symbol, document container and chain are filled in
 * afterwards through setters and addChainNode. Chain nodes may point to further sequences, so
 * sub-sequences form a tree below a filter's sequence. Optional parts stay null until set, and the
 * has and is methods answer from those nulls and from the selected type's kind.
 */
package se.pelrabex.tpp2.interpreter.generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sequence of a list script: what a filter selects ({@code sequence selecting ...}) or a named
 * sub-sequence a chain part refers to ({@code subsequence NAME selecting ...}). It selects objects
 * of a type; a model selection may name a symbol the models contain (its start symbol), a
 * document selection a model the documents are contained in. The chain holds the relations the
 * selected symbol (or the start symbol) must have, each a condition of its own.
 */
public class SequenceExpression {

    private final long id;
    /**
     * Null marks a filter's own sequence, and isSubsequence is derived only from this field.
     */
    private final String name;
    private final DataType actionObject;
    private final DataType type;
    /**
     * Grows only through addChainNode. getChain hands out a read-only view of this same list, so a
     * view obtained earlier also shows later additions.
     */
    private final List<ChainNode> chain = new ArrayList<ChainNode>();
    /**
     * This field and the optional parts below start as null and stay null unless their setter is
     * called.
     */
    private WithExpression typeWith;
    private DataType startSymbol;
    private WithExpression startSymbolWith;
    private String documentContainedIn;

    /**
     * @param id           the number of the sequence in its script
     * @param name         the name of a sub-sequence; null for the sequence of a filter
     * @param actionObject the action object of the list
     * @param type         the type selected
     */
    public SequenceExpression(long id, String name, DataType actionObject, DataType type) {
        // Values are stored unchecked; a null type makes isModelSelection and isDocumentSelection
        // throw.
        this.id = id;
        this.name = name;
        this.actionObject = actionObject;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    /**
     * @return the name of a sub-sequence, or null for the sequence of a filter
     */
    public String getName() {
        return name;
    }

    public boolean isSubsequence() {
        return name != null;
    }

    /**
     * @return the action object of the list the sequence is part of
     */
    public DataType getActionObject() {
        return actionObject;
    }

    /**
     * @return the type selected
     */
    public DataType getType() {
        return type;
    }

    public boolean isModelSelection() {
        // True for GENERAL_MODEL and for any specific model type, since both are of kind MODEL;
        // every other kind gives false.
        return type.isModel();
    }

    public boolean isDocumentSelection() {
        // Only the DOCUMENT constant has this kind.
        return type.isDocument();
    }

    /**
     * @return the conditions on the type selected, or null
     */
    public WithExpression getTypeWithExpression() {
        return typeWith;
    }

    public void setTypeWithExpression(WithExpression with) {
        this.typeWith = with;
    }

    /**
     * @return the type of symbol the selected models contain, or null
     */
    public DataType getStartSymbol() {
        return startSymbol;
    }

    /**
     * @param startSymbol the type of symbol the selected models contain
     * @param with        the conditions on that symbol, or null
     */
    public void setStartSymbol(DataType startSymbol, WithExpression with) {
        // The type and its conditions are always replaced together, so a second call with a null
        // with drops any conditions set earlier.
        this.startSymbol = startSymbol;
        this.startSymbolWith = with;
    }

    /**
     * @return the conditions on the start symbol, or null
     */
    public WithExpression getStartSymbolWithExpression() {
        return startSymbolWith;
    }

    public boolean hasDocumentContainedInExpression() {
        // Any non-null string counts here, including the actionobject word; the value is not
        // parsed.
        return documentContainedIn != null;
    }

    /**
     * @return the UUID of the model the selected documents are contained in, as the script writes
     *         it, or {@code "actionobject"} for the model the list is run for; null when none
     */
    public String getDocumentContainedIn() {
        return documentContainedIn;
    }

    public void setDocumentContainedIn(String model) {
        this.documentContainedIn = model;
    }

    /**
     * @return the parts of the chain, in script order
     */
    public List<ChainNode> getChain() {
        return Collections.unmodifiableList(chain);
    }

    public void addChainNode(ChainNode node) {
        // Appends at the end, so the order of calls becomes the chain order; duplicates are kept.
        chain.add(node);
    }

    /**
     * One part of a chain: a relation (or the containment in a model) to a target of a type, with
     * conditions on the target, and perhaps a sub-sequence the target must also match.
     */
    public static class ChainNode {

        /**
         * Null for a containment step; the other fields still describe the target.
         */
        private final RelationType relation;
        private final boolean direction;
        private final boolean containing;
        private final DataType symbol;
        /**
         * Kept as written after in; the matching sequence is attached separately through
         * setSubsequence and is null until then.
         */
        private final String subsequenceName;
        /**
         * This field and subsequence are the only ones that can change after construction.
         */
        private WithExpression with;
        private SequenceExpression subsequence;

        /**
         * @param relation        the relation followed; null for a containment
         * @param direction       true when the relation goes from the chain's owner to the target
         * @param containing      true for the symbols a model contains
         * @param symbol          the type of the target
         * @param subsequenceName the name after {@code in}, or null
         */
        public ChainNode(RelationType relation, boolean direction, boolean containing, DataType symbol,
                String subsequenceName) {
            this.relation = relation;
            this.direction = direction;
            this.containing = containing;
            this.symbol = symbol;
            this.subsequenceName = subsequenceName;
        }

        public RelationType getRelation() {
            return relation;
        }

        /**
         * @return true for a relation from the chain's owner to the target, false for the reverse
         */
        public boolean isDirection() {
            return direction;
        }

        public boolean isContaining() {
            return containing;
        }

        /**
         * @return the type of the target
         */
        public DataType getSymbol() {
            return symbol;
        }

        public String getSubsequenceName() {
            return subsequenceName;
        }

        /**
         * @return the conditions on the target, or null
         */
        public WithExpression getWithExpression() {
            return with;
        }

        public void setWithExpression(WithExpression with) {
            this.with = with;
        }

        /**
         * @return the sub-sequence the target must also match, or null
         */
        public SequenceExpression getSubsequence() {
            return subsequence;
        }

        public void setSubsequence(SequenceExpression subsequence) {
            this.subsequence = subsequence;
        }
    }
}
