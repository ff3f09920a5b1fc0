/*
 * Models one node of a postfix with-expression: either an AND/OR operator with a null id, or a
 * condition kind with the id it tests. The nested enum maps condition kinds to and from the words
 * a script writes them with.
 */
package se.pelrabex.tpp2.interpreter.generation;

/**
 * One node of a with-expression: a condition on the selected objects (a type and an id, such as
 * {@code status:UUID}) or an and/or that joins the two operands before it.
 */
public class WithExpressionNode {

    /**
     * What a node is: an operator, or the kind of condition, named as the list editor's with
     * types.
     */
    public enum WithExpressionType {

        AND,
        OR,
        /** The object has the status of that UUID ({@code status:UUID}). */
        STATUS,
        /** The object has the category of that UUID ({@code category:UUID}). */
        CATEGORY,
        /** The object is the one of that UUID ({@code id:UUID}). */
        SPECIFIC,
        /** The symbol appears in a model of that type ({@code habitat:m@TYPE}). */
        HABITAT,
        /** The document has the document type of that UUID ({@code documenttype:UUID}). */
        DOCUMENTTYPE;

        /**
         * @return the word a script writes a condition of this kind with, or null for an operator
         */
        public String toScript() {
            // AND and OR reach the default branch and get null, which is how a script word is told
            // apart from an operator.
            switch (this) {
                case STATUS:
                    return "status";
                case CATEGORY:
                    return "category";
                case SPECIFIC:
                    return "id";
                case HABITAT:
                    return "habitat";
                case DOCUMENTTYPE:
                    return "documenttype";
                default:
                    return null;
            }
        }

        /**
         * @param word a word of a script, in any case
         * @return the kind of condition it names, or null
         */
        public static WithExpressionType fromScript(String word) {
            // Tries each constant in declaration order. For AND and OR, toScript() is null and
            // equalsIgnoreCase(null) is false, so "and" or "or" never match here. For example,
            // "Status" returns STATUS and "foo" returns null. A null word throws
            // NullPointerException.
            for (WithExpressionType t : values()) {
                if (word.equalsIgnoreCase(t.toScript())) {
                    return t;
                }
            }
            return null;
        }
    }

    private final WithExpressionType type;
    private final String id;

    /**
     * @param type the kind of node
     * @param id   the id a condition is on; null for an operator
     */
    public WithExpressionNode(WithExpressionType type, String id) {
        this.type = type;
        // Both values are stored as given; the constructor does not check that operators have a
        // null id or that conditions have one.
        this.id = id;
    }

    public WithExpressionType getType() {
        return type;
    }

    /**
     * @return the id as the script writes it, or null for an operator
     */
    public String getID() {
        return id;
    }

    /**
     * @return true for an and/or node
     */
    public boolean isOperator() {
        // Operators are told apart by type alone; the id plays no part in this check.
        return type == WithExpressionType.AND || type == WithExpressionType.OR;
    }
}
