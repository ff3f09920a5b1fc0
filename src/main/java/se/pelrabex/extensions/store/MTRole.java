package se.pelrabex.extensions.store;

/**
 * A role on a server: a named set of repository privileges given to users.
 */
public interface MTRole {

    String getTitle();
}
