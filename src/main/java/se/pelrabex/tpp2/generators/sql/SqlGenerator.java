/*
 * Collects one select per filter as the interpreter hands over each filter's sequence, then
 * combines them into the final query while the show expression arrives in postfix order. Filter
 * selects are kept by name; each name in the show expression pushes an IN condition on the results
 * stack, and every or and and pops two conditions and pushes their join. The top of the stack is
 * therefore the whole condition when getResult runs. SQL text and parameter values travel together
 * in Fragment, and aliases come from one counter, so every nested subquery has its own table
 * names.
 */
package se.pelrabex.tpp2.generators.sql;

import com.truemesh.squiggle.SelectQuery;
import galvovan.language.Babel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

/**
 * Turns a list script into one SQL query on the store's schema that gives the ids of the objects
 * (symbols, models or documents) the list shows, in id order. Every value is a {@code ?}
 * parameter: {@link #getParameters()} gives them in order, with {@link Parameter#WORKSPACE} where
 * the id of the workspace goes and {@link Parameter#ACTION_OBJECT} where the id of the object the
 * list is run for goes.
 * <p>
 * A filter's sequence selects objects of a type in the workspace that meet its with-expression
 * and every part of its chain. A chain part is met when a relation of its type (from the owner to
 * the target, or back for {@code <<}) joins the owner to a target that meets the part's
 * with-expression and the parts of the sub-sequence it names; a {@code containing} part when the
 * owner model shows such a symbol. A model selection with a start symbol applies its chain to
 * that symbol. A document is contained in a model when it belongs to the model or to a symbol the
 * model shows.
 */
public class SqlGenerator implements Generator<List<SelectQuery>> {

    /**
     * A parameter whose value is known only when the list runs.
     */
    public enum Parameter {
        /** The id of the current workspace. */
        WORKSPACE,
        /** The id of the object the list is run for. */
        ACTION_OBJECT
    }

    /**
     * A piece of SQL with the values of its parameters.
     */
    private static class Fragment {

        private final StringBuilder sql = new StringBuilder();
        private final List<Object> params = new ArrayList<Object>();

        /**
         * Text and the values of its placeholders are added in one call, which keeps the i-th
         * value in params matched with the i-th ? in sql.
         */
        Fragment append(String text, Object... values) {
            sql.append(text);
            Collections.addAll(params, values);
            return this;
        }

        /**
         * Copies the other fragment's text and values after this one's; the other is only read, so
         * a filter's select can be appended into several conditions.
         */
        Fragment append(Fragment other) {
            sql.append(other.sql);
            params.addAll(other.params);
            return this;
        }
    }

    /**
     * The select of a filter and the kind of object it gives.
     */
    private static class FilterSelect {

        private final Fragment select;
        /**
         * The type the filter's sequence selects; kind() turns it into the table the outer query
         * reads.
         */
        private final DataType type;

        FilterSelect(Fragment select, DataType type) {
            this.select = select;
            this.type = type;
        }
    }

    /**
     * Filter selects by filter name, filled as each top-level sequence arrives and read when the
     * show expression names a filter.
     */
    private final Map<String, FilterSelect> filters = new HashMap<String, FilterSelect>();
    /**
     * Set by each filter declaration and used by the sequence that follows it.
     */
    private String currentFilter;
    /**
     * Kind of the first filter the show expression names; every later name must have the same kind
     * because the outer query reads a single table.
     */
    private DataType resultType;
    /**
     * The interpreter's stack, kept from the latest call so getResult can read the finished
     * condition from its top.
     */
    private Stack<Object> results;
    /**
     * Never reset, so alias numbers keep growing across the whole query and no two subqueries
     * share a name.
     */
    private int aliases;
    /**
     * Empty until getResult builds a query.
     */
    private List<Object> parameters = Collections.emptyList();

    /**
     * Notes the name the next sequence is selected under.
     */
    @Override
    public void generate(Stack<Object> results, FilterDeclaration exp) {
        this.results = results;
        currentFilter = exp.getName();
    }

    /**
     * Read with the sequence it belongs to.
     */
    @Override
    public void generate(Stack<Object> results, WithExpression exp) {
        // Nothing is built here: select reads the with-expression from the sequence itself.
        this.results = results;
    }

    /**
     * Builds the select of a filter's sequence, with the sub-sequences its chain names.
     */
    @Override
    public void generate(Stack<Object> results, SequenceExpression exp) {
        this.results = results;
        // Sub-sequences are not stored on their own: select reaches each through the chain part
        // that names it, so only a filter's top-level sequence is kept.
        if (!exp.isSubsequence()) {
            filters.put(currentFilter, new FilterSelect(select(exp), exp.getType()));
        }
    }

    /**
     * Read with the chain part it belongs to.
     */
    @Override
    public void generate(Stack<Object> results, InExpression exp) {
        // Nothing to build: chain reads the sub-sequence straight from the chain part.
        this.results = results;
    }

    /**
     * Puts the condition that an object is one the filter selects on the stack.
     */
    @Override
    public void generate(Stack<Object> results, FilterExpression exp) {
        this.results = results;
        FilterSelect filter = filters.get(exp.getName());
        if (filter == null) {
            throw new InterpretationException(text("tpp.sql.unknownFilter", exp.getName()));
        }
        // Example: a filter over a model type and one over a document type give GENERAL_MODEL and
        // DOCUMENT, so naming both in the show expression throws mixedKinds with the second name.
        DataType kind = kind(filter.type);
        if (resultType == null) {
            resultType = kind;
        } else if (resultType != kind) {
            throw new InterpretationException(text("tpp.sql.mixedKinds", exp.getName()));
        }
        // The filter's whole select, with its parameters, is copied into the condition; naming a
        // filter twice copies it twice.
        results.push(new Fragment().append("R.ID IN (").append(filter.select).append(")"));
    }

    @Override
    public void generate(Stack<Object> results, OrSequenceExpression exp) {
        this.results = results;
        join(results, " OR ");
    }

    @Override
    public void generate(Stack<Object> results, AndSequenceExpression exp) {
        this.results = results;
        join(results, " AND ");
    }

    /**
     * @return the query, in a list of one; its text holds {@code ?} for each of
     *         {@link #getParameters()}
     */
    @Override
    public List<SelectQuery> getResult() {
        Fragment condition = null;
        // The stack is empty or was never seen when the show expression was empty or was skipped
        // because the script had errors.
        if (results != null && !results.isEmpty()) {
            condition = (Fragment) results.peek();
        }
        DataType kind = resultType;
        if (kind == null) {
            // With no filter named in the show expression, the table comes from whichever filter
            // the map gives first, or the symbol table when there are none; the condition below is
            // then always false, so the table only shapes an empty result.
            kind = filters.isEmpty() ? DataType.PROCESS : kind(filters.values().iterator().next().type);
        }
        Fragment query = new Fragment().append("SELECT R.ID FROM " + table(kind) + " R WHERE R.WORKSPACE_ID = ?",
                Parameter.WORKSPACE);
        if (condition == null) {
            // 1 = 0 makes the query give no rows instead of every object in the workspace.
            query.append(" AND 1 = 0");
        } else {
            query.append(" AND (").append(condition).append(")");
        }
        query.append(" ORDER BY R.ID");
        // The workspace parameter comes first, then the values of the condition in the order their
        // placeholders appear.
        parameters = query.params;
        List<SelectQuery> result = new ArrayList<SelectQuery>();
        result.add(new SelectQuery(query.sql.toString()));
        return result;
    }

    /**
     * @return the values of the parameters of the query {@link #getResult()} gave last, in order
     */
    public List<Object> getParameters() {
        // A read-only view; it changes only when getResult runs again.
        return Collections.unmodifiableList(parameters);
    }

    private static String text(String key, Object... args) {
        return MessageFormat.format(Babel.getInstance().getLanguageBundle().getString(key), args);
    }

    private static void join(Stack<Object> results, String operator) {
        // Right is popped first because postfix order pushes the left operand first. Example: a &
        // (b | c) arrives as a, b, c, or, and: or joins b and c into (b OR c), then and joins a
        // with it into (a AND (b OR c)).
        Fragment right = (Fragment) results.pop();
        Fragment left = (Fragment) results.pop();
        results.push(new Fragment().append("(").append(left).append(operator).append(right).append(")"));
    }

    /**
     * @return the kind a type's objects are kept as: any symbol type as PROCESS, models as
     *         GENERAL_MODEL, documents as DOCUMENT
     */
    private static DataType kind(DataType type) {
        if (type.isModel()) {
            return DataType.GENERAL_MODEL;
        }
        return type.isDocument() ? DataType.DOCUMENT : DataType.PROCESS;
    }

    private static String table(DataType kind) {
        if (kind.isModel()) {
            return "MT_MODEL";
        }
        return kind.isDocument() ? "MT_DOCUMENT" : "MT_SYMBOL";
    }

    private String alias() {
        // Example: the first call gives T1, the next T2.
        return "T" + (++aliases);
    }

    /**
     * The select of the ids of the objects a filter's sequence gives.
     */
    private Fragment select(SequenceExpression seq) {
        DataType type = seq.getType();
        String a = alias();
        // Every select starts by limiting its own alias to the workspace, so each nested select
        // adds one more WORKSPACE parameter.
        Fragment f = new Fragment().append("SELECT " + a + ".ID FROM " + table(kind(type)) + " " + a
                + " WHERE " + a + ".WORKSPACE_ID = ?", Parameter.WORKSPACE);
        if (type.isDocument()) {
            // Documents take only a with-expression and a contained_in_model condition; any chain
            // part throws documentChain.
            with(f, a, seq.getTypeWithExpression(), type);
            if (seq.hasDocumentContainedInExpression()) {
                containedInModel(f, a, seq.getDocumentContainedIn());
            }
            if (!seq.getChain().isEmpty()) {
                throw new InterpretationException(text("tpp.sql.documentChain"));
            }
        } else if (type.isModel()) {
            // An any-model type selects models of every type, so no type condition is added.
            if (!type.isAnyModel()) {
                f.append(" AND UPPER(" + a + ".TYPE_ID) = ?", type.name());
            }
            with(f, a, seq.getTypeWithExpression(), type);
            if (seq.getStartSymbol() != null) {
                String v = alias();
                String s = alias();
                // With a start symbol, the model must show, through a vertex with the model's id,
                // at least one symbol that meets the start symbol's type, with-expression and the
                // chain; the chain is then applied to that symbol and not to the model.
                f.append(" AND EXISTS (SELECT 1 FROM MT_VERTEX " + v + " WHERE " + v + ".MODEL_ID = " + a
                        + ".ID AND " + v + ".SYMBOL_ID IN (SELECT " + s + ".ID FROM MT_SYMBOL " + s + " WHERE "
                        + s + ".WORKSPACE_ID = ?", Parameter.WORKSPACE);
                symbolConditions(f, s, seq.getStartSymbol(), seq.getStartSymbolWithExpression(), seq.getChain());
                f.append("))");
            } else {
                // Without a start symbol the chain applies to the model itself, so chain accepts
                // only containing parts here.
                chain(f, a, true, seq.getChain());
            }
        } else {
            // Any other type is treated as a symbol type; symbolConditions throws for a type that
            // is neither a symbol nor the action object.
            symbolConditions(f, a, type, seq.getTypeWithExpression(), seq.getChain());
        }
        return f;
    }

    /**
     * The conditions on a symbol: its type (or being the action object), its with-expression and
     * its chain.
     */
    private void symbolConditions(Fragment f, String a, DataType type, WithExpression with,
            List<SequenceExpression.ChainNode> chain) {
        if (type == DataType.ACTION_OBJECT) {
            // The action object stands for one symbol whose id is filled in when the list runs,
            // not for a type.
            f.append(" AND " + a + ".ID = ?", Parameter.ACTION_OBJECT);
        } else if (type.isSymbol()) {
            f.append(" AND UPPER(" + a + ".TYPE_ID) = ?", type.name());
        } else {
            throw new InterpretationException(text("tpp.sql.notSymbol", type.toScript()));
        }
        with(f, a, with, type);
        chain(f, a, false, chain);
    }

    private void chain(Fragment f, String owner, boolean ownerIsModel, List<SequenceExpression.ChainNode> chain) {
        for (SequenceExpression.ChainNode node : chain) {
            // A model owner takes only containing parts and a symbol owner only relation parts;
            // either mismatch throws with the message of the owner's side.
            if (node.isContaining() != ownerIsModel) {
                throw new InterpretationException(text(ownerIsModel ? "tpp.sql.modelRelation" : "tpp.sql.symbolContaining"));
            }
            String t = alias();
            // The target select picks the part's target symbols in the workspace; only the
            // sub-sequence's chain is added to them, the target's type coming from the part
            // itself.
            Fragment target = new Fragment().append("SELECT " + t + ".ID FROM MT_SYMBOL " + t + " WHERE " + t
                    + ".WORKSPACE_ID = ?", Parameter.WORKSPACE);
            SequenceExpression sub = node.getSubsequence();
            symbolConditions(target, t, node.getSymbol(), node.getWithExpression(),
                    sub == null ? Collections.<SequenceExpression.ChainNode>emptyList() : sub.getChain());
            String e = alias();
            if (node.isContaining()) {
                // A containing part holds when the owner model has a vertex whose symbol is one of
                // the targets.
                f.append(" AND EXISTS (SELECT 1 FROM MT_VERTEX " + e + " WHERE " + e + ".MODEL_ID = " + owner
                        + ".ID AND " + e + ".SYMBOL_ID IN (").append(target).append("))");
            } else {
                // A forward part needs an edge from the owner to a target; << swaps the columns,
                // so the edge runs from a target to the owner.
                String from = node.isDirection() ? "FROM_SYMBOL_ID" : "TO_SYMBOL_ID";
                String to = node.isDirection() ? "TO_SYMBOL_ID" : "FROM_SYMBOL_ID";
                // The edge's model must lie in the workspace. The values follow the placeholders:
                // the relation's name, then the workspace, then the target select's own values.
                f.append(" AND EXISTS (SELECT 1 FROM MT_EDGE " + e + " WHERE " + e + "." + from + " = " + owner
                        + ".ID AND UPPER(" + e + ".TYPE_ID) = ? AND " + e + ".MODEL_ID IN (SELECT ID FROM MT_MODEL"
                        + " WHERE WORKSPACE_ID = ?) AND " + e + "." + to + " IN (",
                        node.getRelation().name(), Parameter.WORKSPACE).append(target).append("))");
            }
        }
    }

    /**
     * A document belongs to the model, or to a symbol the model shows; the model is the action
     * object or the one of a UUID.
     */
    private void containedInModel(Fragment f, String a, String model) {
        String od = alias();
        String m = alias();
        String v = alias();
        String s = alias();
        // The document's object link must point either at the model itself or at a symbol the
        // model shows through a vertex.
        f.append(" AND EXISTS (SELECT 1 FROM MT_OBJECT_DOCUMENT " + od + ", MT_MODEL " + m + " WHERE " + od
                + ".DOCUMENT_ID = " + a + ".ID AND (" + od + ".OBJECT_UUID = " + m + ".UUID OR " + od
                + ".OBJECT_UUID IN (SELECT " + s + ".UUID FROM MT_VERTEX " + v + ", MT_SYMBOL " + s + " WHERE "
                + v + ".SYMBOL_ID = " + s + ".ID AND " + v + ".MODEL_ID = " + m + ".ID)) AND ");
        // The word actionobject in any case picks the action object's id; any other value is
        // compared as a UUID in upper case with the English locale, so the result does not depend
        // on the default locale.
        if ("actionobject".equalsIgnoreCase(model)) {
            f.append(m + ".ID = ?)", Parameter.ACTION_OBJECT);
        } else {
            f.append("UPPER(" + m + ".UUID) = ?)", model.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Adds the conditions of a with-expression, read in postfix order.
     */
    private void with(Fragment f, String a, WithExpression with, DataType type) {
        // A missing or empty with-expression, as with() gives, adds no condition.
        if (with == null || with.getNodes().isEmpty()) {
            return;
        }
        Stack<Fragment> stack = new Stack<Fragment>();
        // The nodes are postfix: an operand pushes its condition and an operator pops two and
        // pushes their join. Example: status:A & (category:B | id:C) arrives as status, category,
        // id, or, and, and leaves one fragment, (status AND (category OR id)).
        for (WithExpressionNode node : with.getNodes()) {
            if (node.isOperator()) {
                Fragment right = stack.pop();
                Fragment left = stack.pop();
                String op = node.getType() == WithExpressionNode.WithExpressionType.AND ? " AND " : " OR ";
                stack.push(new Fragment().append("(").append(left).append(op).append(right).append(")"));
            } else {
                stack.push(condition(a, node, type));
            }
        }
        // After a well-formed postfix list exactly one fragment is left, the whole condition.
        f.append(" AND ").append(stack.pop());
    }

    private Fragment condition(String a, WithExpressionNode node, DataType type) {
        // The value is upper-cased once here and every column is compared through UPPER, so ids
        // match without regard to case.
        String id = node.getID().toUpperCase(Locale.ENGLISH);
        // Two aliases are drawn for every condition even when it uses one or none; they only need
        // to be unique.
        String x = alias();
        String y = alias();
        switch (node.getType()) {
            case STATUS:
                // Status is refused for documents: the break falls through to the exception below.
                if (type.isDocument()) {
                    break;
                }
                return new Fragment().append(a + ".STATUS_ID IN (SELECT " + x + ".ID FROM MT_STATUS " + x
                        + " WHERE UPPER(" + x + ".UUID) = ?)", id);
            case CATEGORY:
                return new Fragment().append("EXISTS (SELECT 1 FROM MT_OBJECT_CATEGORY " + x + ", MT_CATEGORY "
                        + y + " WHERE " + x + ".CATEGORY_ID = " + y + ".ID AND " + x + ".OBJECT_UUID = " + a
                        + ".UUID AND UPPER(" + y + ".UUID) = ?)", id);
            case SPECIFIC:
                return new Fragment().append("UPPER(" + a + ".UUID) = ?", id);
            case HABITAT:
                if (!type.isSymbol() && type != DataType.ACTION_OBJECT) {
                    break;
                }
                // Habitat holds when the symbol is shown in a model of the given type in the
                // workspace; a leading M@ is dropped first, in either case since the id is already
                // upper-cased. Example: m@X becomes X.
                return new Fragment().append("EXISTS (SELECT 1 FROM MT_VERTEX " + x + ", MT_MODEL " + y
                        + " WHERE " + x + ".MODEL_ID = " + y + ".ID AND " + x + ".SYMBOL_ID = " + a
                        + ".ID AND UPPER(" + y + ".TYPE_ID) = ? AND " + y + ".WORKSPACE_ID = ?)",
                        id.startsWith("M@") ? id.substring(2) : id, Parameter.WORKSPACE);
            case DOCUMENTTYPE:
                // Document types apply only to documents.
                if (!type.isDocument()) {
                    break;
                }
                return new Fragment().append("EXISTS (SELECT 1 FROM MT_DOCUMENT_DOCUMENT_TYPE " + x
                        + ", MT_DOCUMENT_TYPE " + y + " WHERE " + x + ".DOCUMENT_TYPE_ID = " + y + ".ID AND " + x
                        + ".DOCUMENT_ID = " + a + ".ID AND UPPER(" + y + ".UUID) = ?)", id);
            default:
                break;
        }
        // Every case that breaks, and any kind the switch does not list, ends here with the
        // condition's kind and the type it was used on.
        throw new InterpretationException(text("tpp.sql.condition", node.getType().toScript(), type.toScript()));
    }
}
