/*
 * Parses a list script at most once, on the first call of any public method, into an action
 * object, a postfix show expression and a list of filters. Syntax errors are kept as messages
 * instead of being thrown. Parser tokenizes the whole script up front, then reads it by recursive
 * descent, writing into the interpreter's fields. interpret walks the filters and hands each
 * sequence's parts to the generator through emit, so a generator sees a sequence's sub-sequences
 * and with-expressions before the sequence itself. Only when no error was found does it feed the
 * show expression.
 */
package se.pelrabex.tpp2.interpreter;

import galvovan.language.Babel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode.WithExpressionType;

/**
 * Reads a script of the list language and hands its parts to a {@link Generator}. A script is
 * <pre>
 * list {
 *     actionobject is TYPE;
 *     show all matching EXPRESSION;
 *     filter NAME {
 *         sequence selecting [any] TYPE [with(...)] [containing TYPE [with(...)]]
 *                 [contained_in_model (actionobject | :UUID)] [: [PART, ...]]
 *         subsequence NAME selecting TYPE: [PART, ...]
 *     }
 * }
 * </pre>
 * where EXPRESSION joins filter names with {@code &}, {@code |} and parentheses, a PART is
 * {@code [[<<]RELATION, TYPE [with(...)] [in NAME]]} or {@code [[<<] containing TYPE ...]}, and
 * a with-expression joins {@code status:}, {@code category:}, {@code id:}, {@code habitat:} and
 * {@code documenttype:} conditions. Syntax errors are kept, not thrown: the filters read before
 * the first one are still given to the generator.
 */
public class TppInterpreter {

    private final String script;
    /**
     * Messages with their position, in the order found; a SyntaxError stops parsing, so at most
     * one of them is a syntax error, though checkShow and interpret can add more.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * Set before parsing starts, so a script with errors is never read twice and every accessor
     * sees the same result.
     */
    private boolean parsed;
    private DataType actionObject;
    /**
     * The show expression in postfix order: FilterExpression operands followed by And and Or
     * operators.
     */
    private final List<Object> show = new ArrayList<Object>();
    /**
     * Only filters whose whole body was read are added, in script order.
     */
    private final List<Filter> filters = new ArrayList<Filter>();

    /**
     * @param script the script; null reads as an empty one
     */
    public TppInterpreter(String script) {
        this.script = script == null ? "" : script;
    }

    /**
     * Reads the script without generating anything.
     *
     * @return true when the script has no errors
     */
    public boolean tryParse() {
        parse();
        return errors.isEmpty();
    }

    /**
     * Reads the script and gives its parts to a generator: for each filter read without errors its
     * declaration, sub-sequences, in- and with-expressions and sequence; then, when the script has
     * no errors at all, the show expression in postfix order.
     *
     * @param generator what to build from the script
     * @return the generator's result
     * @throws InterpretationException when the generator can't build from the script; its message
     *                                 is kept with the errors as well
     */
    public <T> T interpret(Generator<T> generator) {
        parse();
        Stack<Object> results = new Stack<Object>();
        try {
            for (Filter filter : filters) {
                // Filters read before a syntax error are still generated, even though the show
                // expression below is then skipped.
                generator.generate(results, new FilterDeclaration(filter.name));
                emit(generator, results, filter.sequence);
            }
            // The show expression is given only when parsing found nothing wrong, including
            // unknown filter names from checkShow.
            if (errors.isEmpty()) {
                for (Object o : show) {
                    if (o instanceof FilterExpression) {
                        generator.generate(results, (FilterExpression) o);
                    } else if (o instanceof AndSequenceExpression) {
                        generator.generate(results, (AndSequenceExpression) o);
                    } else {
                        generator.generate(results, (OrSequenceExpression) o);
                    }
                }
            }
        } catch (InterpretationException ex) {
            // The message is kept so hasErrors and getErrorsAsString report it after the exception
            // has been handled.
            errors.add(ex.getMessage());
            throw ex;
        }
        // A generator given no show expression still returns its result; SqlGenerator then builds
        // a query with no rows.
        return generator.getResult();
    }

    /**
     * @return the action object the script names, or null when it names none (or can't be read
     *         that far)
     */
    public DataType getActionObject() {
        parse();
        return actionObject;
    }

    public boolean hasErrors() {
        parse();
        return !errors.isEmpty();
    }

    /**
     * @return the errors, one a line; empty when there are none
     */
    public String getErrorsAsString() {
        parse();
        StringBuilder sb = new StringBuilder();
        for (String e : errors) {
            // Example: two errors give their messages joined by one newline, with none at the end.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e);
        }
        return sb.toString();
    }

    /**
     * Sub-sequences before the in-expressions that refer to them, then the with-expressions of the
     * chain and of the selected type, then the sequence.
     */
    private <T> void emit(Generator<T> generator, Stack<Object> results, SequenceExpression seq) {
        // Each sub-sequence is emitted, with its own sub-sequences, right before the in-expression
        // of the part that names it; a sub-sequence named by two parts is emitted twice. The
        // recursion ends because resolve rejects cycles.
        for (SequenceExpression.ChainNode node : seq.getChain()) {
            if (node.getSubsequence() != null) {
                emit(generator, results, node.getSubsequence());
                generator.generate(results, new InExpression(node));
            }
        }
        // The chain's with-expressions come after all the sub-sequences, then the selected type's,
        // then the start symbol's.
        for (SequenceExpression.ChainNode node : seq.getChain()) {
            if (node.getWithExpression() != null) {
                generator.generate(results, node.getWithExpression());
            }
        }
        if (seq.getTypeWithExpression() != null) {
            generator.generate(results, seq.getTypeWithExpression());
        }
        if (seq.getStartSymbolWithExpression() != null) {
            generator.generate(results, seq.getStartSymbolWithExpression());
        }
        // The sequence itself is last, so by then everything it refers to has been given.
        generator.generate(results, seq);
    }

    private void parse() {
        // Every public method calls this; only the first call reads the script.
        if (parsed) {
            return;
        }
        parsed = true;
        try {
            // Building the Parser tokenizes the script, so an unexpected character is caught here
            // like any other syntax error.
            Parser parser = new Parser(script);
            parser.script();
            // checkShow runs only when the script was read without a syntax error.
            parser.checkShow();
        } catch (SyntaxError ex) {
            errors.add(ex.getMessage());
        }
    }

    private static String text(String key, Object... args) {
        return MessageFormat.format(Babel.getInstance().getLanguageBundle().getString(key), args);
    }

    /**
     * A filter read from the script.
     */
    private static class Filter {

        private final String name;
        private final SequenceExpression sequence;

        Filter(String name, SequenceExpression sequence) {
            this.name = name;
            this.sequence = sequence;
        }
    }

    /**
     * A syntax error at a place in the script.
     */
    private static class SyntaxError extends RuntimeException {

        /**
         * The message carries the 1-based line and column of the token where reading stopped.
         */
        SyntaxError(Token at, String message) {
            super(text("tpp.error.position", at.line, at.column, message));
        }
    }

    /**
     * A word, a mark or the end of the script, with where it starts.
     */
    private static class Token {

        private final String text;
        /**
         * True for names and keywords, false for marks and the end; word() accepts only true.
         */
        private final boolean word;
        private final int line;
        private final int column;

        Token(String text, boolean word, int line, int column) {
            this.text = text;
            this.word = word;
            this.line = line;
            this.column = column;
        }

        /**
         * The end token is the only one with no text.
         */
        boolean isEnd() {
            return text == null;
        }

        boolean is(String s) {
            // Keywords and marks are compared without regard to case, so LIST and list read alike.
            return text != null && text.equalsIgnoreCase(s);
        }

        String shown() {
            return text == null ? text("tpp.error.endOfScript") : "\"" + text + "\"";
        }
    }

    /**
     * A recursive-descent reader of the grammar above.
     */
    private class Parser {

        /**
         * All tokens, ending with one end token, which peek and next never move past.
         */
        private final List<Token> tokens = new ArrayList<Token>();
        private int pos;
        /**
         * Numbers every sequence and sub-sequence of the script, starting at 1 and going on across
         * filters.
         */
        private long sequenceCount;
        /**
         * Where the show expression starts, so errors about its names point there.
         */
        private Token showAt;

        Parser(String source) {
            int line = 1;
            int column = 1;
            int i = 0;
            while (i < source.length()) {
                char c = source.charAt(i);
                // A word runs over letters, digits and _ - @ . so a UUID or M@TYPE is one token.
                if (isWordChar(c)) {
                    int start = i;
                    int startColumn = column;
                    while (i < source.length() && isWordChar(source.charAt(i))) {
                        i++;
                        column++;
                    }
                    tokens.add(new Token(source.substring(start, i), true, line, startColumn));
                    continue;
                }
                // Lines and columns start at 1; a newline resets the column, and every other
                // character, tabs included, counts as one column.
                if (c == '\n') {
                    line++;
                    column = 1;
                } else if (source.startsWith("<<", i)) {
                    tokens.add(new Token("<<", false, line, column));
                    i++;
                    column += 2;
                } else if ("{}()[];:,&|".indexOf(c) >= 0) {
                    tokens.add(new Token(String.valueOf(c), false, line, column));
                    column++;
                } else if (Character.isWhitespace(c)) {
                    column++;
                } else {
                    // Any other character stops tokenizing at once.
                    throw new SyntaxError(new Token(null, false, line, column),
                            text("tpp.error.unexpectedCharacter", String.valueOf(c)));
                }
                i++;
            }
            // The end token sits just after the last character, so errors at the end point past
            // the script.
            tokens.add(new Token(null, false, line, column));
        }

        private boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '@' || c == '.';
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token next() {
            Token t = tokens.get(pos);
            // next never moves past the end token, so peek always finds one.
            if (!t.isEnd()) {
                pos++;
            }
            return t;
        }

        private boolean accept(String s) {
            // is() is false for the end token, so a match can't happen there and pos never passes
            // it.
            if (peek().is(s)) {
                pos++;
                return true;
            }
            return false;
        }

        private Token expect(String s) {
            if (!peek().is(s)) {
                throw new SyntaxError(peek(), text("tpp.error.expected", "\"" + s + "\"", peek().shown()));
            }
            return next();
        }

        private Token word() {
            if (!peek().word) {
                throw new SyntaxError(peek(), text("tpp.error.expected", text("tpp.error.aName"), peek().shown()));
            }
            return next();
        }

        private DataType type() {
            return DataType.fromScript(word().text);
        }

        private DataType symbolType() {
            Token at = peek();
            DataType type = type();
            // Example: a model type after containing is refused with notSymbol at the type's
            // token.
            if (!type.isSymbol()) {
                throw new SyntaxError(at, text("tpp.error.notSymbol", at.text));
            }
            return type;
        }

        void script() {
            // An empty or whitespace-only script gives emptyScript instead of an expected-list
            // error.
            if (peek().isEnd()) {
                throw new SyntaxError(peek(), text("tpp.error.emptyScript"));
            }
            expect("list");
            expect("{");
            expect("actionobject");
            expect("is");
            Token at = peek();
            actionObject = type();
            // The action object must be STATIC, MODEL_SELECTION or a symbol type.
            if (actionObject != DataType.STATIC && actionObject != DataType.MODEL_SELECTION
                    && !actionObject.isSymbol()) {
                throw new SyntaxError(at, text("tpp.error.actionObject", at.text));
            }
            expect(";");
            expect("show");
            expect("all");
            expect("matching");
            showAt = peek();
            // An empty () is the only way to show nothing; it leaves show empty. pos + 1 exists
            // because a ( token is never the end token.
            if (peek().is("(") && tokens.get(pos + 1).is(")")) {
                pos += 2;
            } else {
                showOr();
            }
            expect(";");
            // Filter and sub-sequence names share this set, so a sub-sequence can't take a
            // filter's name or another sub-sequence's.
            Set<String> names = new HashSet<String>();
            while (peek().is("filter")) {
                next();
                Token name = word();
                if (!names.add(name.text)) {
                    throw new SyntaxError(name, text("tpp.error.duplicateName", name.text));
                }
                expect("{");
                // The filter is added only after its body parsed, so a syntax error inside it
                // leaves it out.
                filters.add(new Filter(name.text, filterBody(names)));
            }
            expect("}");
            // Anything after the closing brace of list is an error.
            if (!peek().isEnd()) {
                throw new SyntaxError(peek(), text("tpp.error.expected", text("tpp.error.endOfScript"), peek().shown()));
            }
        }

        private void showOr() {
            showAnd();
            while (accept("|")) {
                showAnd();
                // Operators are added after both operands, giving postfix order, and & binds
                // tighter than |. Example: a | b & c gives a, b, c, and, or.
                show.add(new OrSequenceExpression());
            }
        }

        private void showAnd() {
            showPrimary();
            while (accept("&")) {
                showPrimary();
                show.add(new AndSequenceExpression());
            }
        }

        private void showPrimary() {
            if (accept("(")) {
                showOr();
                expect(")");
            } else {
                show.add(new FilterExpression(word().text));
            }
        }

        /**
         * Reports the show expression's names that no filter has.
         */
        void checkShow() {
            Set<String> names = new HashSet<String>();
            for (Filter f : filters) {
                names.add(f.name);
            }
            for (Object o : show) {
                // Only filter names count, so a sub-sequence name in the show expression is
                // reported as unknown; each unknown name adds its own error, all at showAt.
                if (o instanceof FilterExpression && !names.contains(((FilterExpression) o).getName())) {
                    errors.add(text("tpp.error.position", showAt.line, showAt.column,
                            text("tpp.error.unknownFilter", ((FilterExpression) o).getName())));
                }
            }
        }

        /**
         * The sequence and sub-sequences of a filter, up to its closing brace; the in-references
         * are resolved at the end.
         */
        private SequenceExpression filterBody(Set<String> names) {
            expect("sequence");
            expect("selecting");
            // any is read and dropped; the type word alone decides what is selected.
            accept("any");
            Token typeAt = peek();
            DataType type = type();
            // STATIC, MODEL_SELECTION and ACTION_OBJECT can't be selected by a sequence.
            if (type == DataType.STATIC || type == DataType.MODEL_SELECTION || type == DataType.ACTION_OBJECT) {
                throw new SyntaxError(typeAt, text("tpp.error.notSelectable", typeAt.text));
            }
            // The top-level sequence has no name; sub-sequences get theirs below.
            SequenceExpression seq = new SequenceExpression(++sequenceCount, null, actionObject, type);
            List<WithExpressionNode> with = optionalWith();
            if (with != null) {
                seq.setTypeWithExpression(new WithExpression(with, null, type.isModel(), type.isDocument()));
            }
            // containing follows only a model type and contained_in_model only a document type;
            // after any other type the word is left unread and fails at the closing brace.
            if (type.isModel() && accept("containing")) {
                DataType start = symbolType();
                List<WithExpressionNode> startWith = optionalWith();
                seq.setStartSymbol(start, startWith == null ? null : new WithExpression(startWith, null, false, false));
            }
            if (type.isDocument() && accept("contained_in_model")) {
                if (accept(":")) {
                    seq.setDocumentContainedIn(word().text);
                } else {
                    // Without a colon the word must be actionobject, stored in lower case; after a
                    // colon any word is taken as the model's UUID.
                    seq.setDocumentContainedIn(expect("actionobject").text.toLowerCase(Locale.ENGLISH));
                }
            }
            List<Token> references = new ArrayList<Token>();
            if (accept(":")) {
                chain(seq, references);
            }
            Map<String, SequenceExpression> subsequences = new LinkedHashMap<String, SequenceExpression>();
            while (accept("subsequence")) {
                Token name = word();
                if (!names.add(name.text)) {
                    throw new SyntaxError(name, text("tpp.error.duplicateName", name.text));
                }
                expect("selecting");
                // A sub-sequence's type is read without checks, and its chain is required, though
                // it may be [].
                SequenceExpression sub = new SequenceExpression(++sequenceCount, name.text, actionObject, type());
                expect(":");
                chain(sub, references);
                subsequences.put(name.text, sub);
            }
            // Resolving waits for the closing brace so a part may name a sub-sequence written
            // after it.
            Token end = expect("}");
            resolve(seq, subsequences, references, end);
            return seq;
        }

        /**
         * Ties every chain part's in-name to its sub-sequence and rejects a sub-sequence that
         * refers back to itself.
         */
        private void resolve(SequenceExpression seq, Map<String, SequenceExpression> subsequences,
                List<Token> references, Token end) {
            List<SequenceExpression> all = new ArrayList<SequenceExpression>(subsequences.values());
            all.add(seq);
            int r = 0;
            for (SequenceExpression s : all) {
                for (SequenceExpression.ChainNode node : s.getChain()) {
                    if (node.getSubsequenceName() != null) {
                        Token at = references.get(r++);
                        SequenceExpression sub = subsequences.get(node.getSubsequenceName());
                        // A name with no sub-sequence in this filter is an error; sub-sequences of
                        // other filters and the filter's own sequence can't be named.
                        if (sub == null) {
                            throw new SyntaxError(at, text("tpp.error.unknownSubsequence", at.text));
                        }
                        node.setSubsequence(sub);
                    }
                }
            }
            for (SequenceExpression sub : subsequences.values()) {
                // Each sub-sequence is walked as a start, so a cycle is found however it is
                // reached.
                checkCycle(sub, new HashSet<SequenceExpression>(), end);
            }
        }

        private void checkCycle(SequenceExpression seq, Set<SequenceExpression> path, Token end) {
            // path holds only the current walk and is emptied on the way back, so two parts naming
            // the same sub-sequence are not a cycle. Example: a in b and b in a: walking a adds a,
            // then b, then meets a again and throws.
            if (!path.add(seq)) {
                throw new SyntaxError(end, text("tpp.error.cycle", seq.getName()));
            }
            for (SequenceExpression.ChainNode node : seq.getChain()) {
                if (node.getSubsequence() != null) {
                    checkCycle(node.getSubsequence(), path, end);
                }
            }
            path.remove(seq);
        }

        /**
         * {@code [PART, ...]}; the tokens of the in-names are added to references, in order.
         */
        private void chain(SequenceExpression seq, List<Token> references) {
            expect("[");
            // [] is an empty chain.
            if (accept("]")) {
                return;
            }
            do {
                expect("[");
                // << turns the part backwards.
                boolean forward = !accept("<<");
                RelationType relation = null;
                boolean containing = accept("containing");
                DataType target;
                // A containing part takes a symbol type and no relation, which stays null.
                if (containing) {
                    target = symbolType();
                } else {
                    relation = RelationType.fromString(word().text);
                    expect(",");
                    Token at = peek();
                    target = type();
                    // The action object can be a relation's target only when the script's action
                    // object is not STATIC.
                    if (target == DataType.ACTION_OBJECT && actionObject == DataType.STATIC) {
                        throw new SyntaxError(at, text("tpp.error.noActionObject"));
                    }
                }
                List<WithExpressionNode> with = optionalWith();
                String in = null;
                // The in-name's token is kept for error positions; resolve ties the name to its
                // sub-sequence later.
                if (accept("in")) {
                    Token name = word();
                    references.add(name);
                    in = name.text;
                }
                expect("]");
                SequenceExpression.ChainNode node = new SequenceExpression.ChainNode(relation, forward, containing, target, in);
                if (with != null) {
                    node.setWithExpression(new WithExpression(with, node, false, false));
                }
                seq.addChainNode(node);
            } while (accept(","));
            expect("]");
        }

        /**
         * {@code with(...)} or {@code with CONDITION}, in postfix order; null when there is none.
         */
        private List<WithExpressionNode> optionalWith() {
            if (!accept("with")) {
                return null;
            }
            List<WithExpressionNode> nodes = new ArrayList<WithExpressionNode>();
            // with() gives an empty list, not null, which the SQL generator treats as no
            // condition.
            if (accept("(")) {
                if (!accept(")")) {
                    withOr(nodes);
                    expect(")");
                }
            } else {
                // Without parentheses only one condition is read.
                condition(nodes);
            }
            return nodes;
        }

        private void withOr(List<WithExpressionNode> nodes) {
            withAnd(nodes);
            while (accept("|")) {
                withAnd(nodes);
                // Operators carry no value and follow their two operands, as in the show
                // expression.
                nodes.add(new WithExpressionNode(WithExpressionType.OR, null));
            }
        }

        private void withAnd(List<WithExpressionNode> nodes) {
            withPrimary(nodes);
            while (accept("&")) {
                withPrimary(nodes);
                nodes.add(new WithExpressionNode(WithExpressionType.AND, null));
            }
        }

        private void withPrimary(List<WithExpressionNode> nodes) {
            if (accept("(")) {
                withOr(nodes);
                expect(")");
            } else {
                condition(nodes);
            }
        }

        private void condition(List<WithExpressionNode> nodes) {
            Token kind = word();
            WithExpressionType type = WithExpressionType.fromScript(kind.text);
            // An unknown condition kind is a syntax error at its word.
            if (type == null) {
                throw new SyntaxError(kind, text("tpp.error.withType", kind.text));
            }
            expect(":");
            nodes.add(new WithExpressionNode(type, word().text));
        }
    }
}
