/*
 * Carries only a filter's name; the generator receives it first, before that filter's
 * sub-sequences and sequence, marking where a new filter begins.
 */
package se.pelrabex.tpp2.interpreter.generation;

/**
 * The declaration of a named filter of a list script ({@code filter NAME { ... }}); the filter's
 * sequence is given after it.
 */
public class FilterDeclaration {

    private final String name;

    public FilterDeclaration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
