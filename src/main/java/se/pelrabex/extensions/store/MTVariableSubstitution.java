/*
 * Turns a text holding repository variable keys into one holding their values.
 */
package se.pelrabex.extensions.store;

/**
 * Replaces the variables of a repository in a text with their values.
 */
public interface MTVariableSubstitution {

    String substituteVariables(String text);
}
