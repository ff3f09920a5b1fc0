/*
 * Implements every generate method as a no-op and returns null, so interpreting a script with it
 * only runs the interpreter's own parsing and checks. None of the methods reads or changes the
 * results stack, which stays empty throughout.
 */
package se.pelrabex.tpp2.generators.adapter;

import java.util.Stack;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;

/**
 * A generator that builds nothing: interpreting a script with it only checks the script, and
 * its parts are ignored. Extend it to handle only some of the parts.
 */
public class GeneratorAdapter implements Generator<Object> {

    @Override
    public void generate(Stack<Object> results, FilterDeclaration exp) {
        // Builds nothing from a declaration.
    }

    @Override
    public void generate(Stack<Object> results, WithExpression exp) {
        // Builds nothing from a with-expression.
    }

    @Override
    public void generate(Stack<Object> results, SequenceExpression exp) {
        // Builds nothing from a sequence.
    }

    @Override
    public void generate(Stack<Object> results, InExpression exp) {
        // Builds nothing from an in-expression.
    }

    @Override
    public void generate(Stack<Object> results, FilterExpression exp) {
        // Builds nothing from a filter name.
    }

    /**
     * Leaves the stack alone; a subclass that pushes a value for filter names must also override
     * this method and the and-method to pop their two operands, or the stack will not match the
     * expression.
     */
    @Override
    public void generate(Stack<Object> results, OrSequenceExpression exp) {
        // Builds nothing from an or.
    }

    @Override
    public void generate(Stack<Object> results, AndSequenceExpression exp) {
        // Builds nothing from an and.
    }

    /**
     * @return null: nothing is built
     */
    @Override
    public Object getResult() {
        return null;
    }
}
