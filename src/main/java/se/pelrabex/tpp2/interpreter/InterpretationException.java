/*
 * An unchecked exception carrying a readable message; TppInterpreter records that message with the
 * script's errors before letting it propagate from interpret.
 */
package se.pelrabex.tpp2.interpreter;

/**
 * Thrown when a list script can't be turned into what a generator builds from it, such as SQL
 * for a construct the store can't run. Unchecked: syntax errors are not thrown but kept by the
 * {@link TppInterpreter}.
 */
public class InterpretationException extends RuntimeException {

    public InterpretationException(String message) {
        super(message);
    }

    public InterpretationException(String message, Throwable cause) {
        super(message, cause);
    }
}
