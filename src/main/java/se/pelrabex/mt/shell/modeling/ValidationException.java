/*
 * Signals that a change to a model was refused, either with a plain message or with the result of
 * the modeling rules, from which the message is taken.
 */
package se.pelrabex.mt.shell.modeling;

import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Thrown when a change to a model breaks a modeling rule; carries the rule's result when there
 * is one.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: a deserialized exception returns null from getResult, just as one built from
     * a message does.
     */
    private final transient ModelingRules.Result result;

    public ValidationException(String message) {
        super(message);
        this.result = null;
    }

    /**
     * @param result the refusal of the modeling rules
     */
    public ValidationException(ModelingRules.Result result) {
        super(result.getFailMessage());
        this.result = result;
    }

    /**
     * @return the refusal of the modeling rules, or null
     */
    public ModelingRules.Result getResult() {
        return result;
    }
}
