/*
 * Light view of a vertex: its UUID and the id of its symbol.
 */
package se.pelrabex.extensions.store;

/**
 * The light form of a vertex: one appearance of a symbol on a model.
 */
public interface MTVertexHeader {

    String getUUID();

    long getSymbolID();
}
