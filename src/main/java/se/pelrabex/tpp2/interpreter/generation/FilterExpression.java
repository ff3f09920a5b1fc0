/*
 * Holds just a referenced filter's name, handed to the generator as an operand before the show
 * expression's postfix and/or.
 */
package se.pelrabex.tpp2.interpreter.generation;

/**
 * A filter named in the show expression of a list script ({@code show all matching ...}).
 */
public class FilterExpression {

    private final String name;

    public FilterExpression(String name) {
        this.name = name;
    }

    /**
     * @return the name of the filter
     */
    public String getName() {
        return name;
    }
}
