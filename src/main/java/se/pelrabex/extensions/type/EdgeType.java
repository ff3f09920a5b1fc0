package se.pelrabex.extensions.type;

/**
 * A type of edge (relation) between two symbols, named one way when read forward and another
 * when read in reverse.
 */
public interface EdgeType extends Type {

    /**
     * @return the relation's name read from the source symbol to the target symbol
     */
    String getForwardName();

    /**
     * @return the relation's name read from the target symbol to the source symbol
     */
    String getReverseName();
}
