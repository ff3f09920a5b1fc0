package se.pelrabex.extensions.drawable;

/**
 * Common drawables that the drawable module offers to others, such as the drawable of an edge
 * whose type no factory supports.
 */
public interface DrawableSupport {

    /**
     * @return a drawable for something no factory draws
     */
    Drawable createNullDrawable();
}
