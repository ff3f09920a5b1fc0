package se.pelrabex.extensions.type;

/**
 * A type of model (process model, organisation model, ...): which symbols and edges a model of
 * it holds is set by its extension and its modeling rules.
 */
public interface ModelType extends Type {
}
