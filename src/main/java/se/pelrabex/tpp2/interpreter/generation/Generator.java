/*
 * Declares one callback overload per kind of script part, all sharing a single results stack for
 * each interpretation. The interpreter emits the parts in a fixed, partly postfix order, so an
 * implementation can build its result by pushing and popping on that stack.
 */
package se.pelrabex.tpp2.interpreter.generation;

import java.util.Stack;

/**
 * Receives the parts of a list script from the interpreter, one call per part, and builds
 * something from them. For each filter the interpreter gives its declaration, then the
 * sub-sequences its chain refers to (each followed by the in-expression that refers to it), the
 * with-expressions of the chain and of the selected type, and last the filter's sequence. The
 * show expression follows the filters in postfix order: its filter names, then the and/or that
 * joins them.
 *
 * @param <T> what the generator builds
 */
public interface Generator<T> {

    /**
     * @param results the stack the generator may keep its partial results on, shared by all calls
     *                of one interpretation
     * @param exp     the declaration of a filter
     */
    void generate(Stack<Object> results, FilterDeclaration exp);

    void generate(Stack<Object> results, WithExpression exp);

    void generate(Stack<Object> results, SequenceExpression exp);

    void generate(Stack<Object> results, InExpression exp);

    void generate(Stack<Object> results, FilterExpression exp);

    /**
     * This arrives after both of its operands, so a stack-based generator can pop two results and
     * push their combination; the and-overload works the same way.
     */
    void generate(Stack<Object> results, OrSequenceExpression exp);

    void generate(Stack<Object> results, AndSequenceExpression exp);

    /**
     * @return what was built from the calls so far
     */
    T getResult();
}
