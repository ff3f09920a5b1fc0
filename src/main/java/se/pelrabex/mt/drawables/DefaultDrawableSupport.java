/*
 * Supplies, through the DrawableSupport interface, a new NullDrawable on every call to
 * createNullDrawable instead of a shared instance.
 */
package se.pelrabex.mt.drawables;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableSupport;

/**
 * The drawable module's common drawables: a drawable that paints nothing for what no factory
 * draws.
 */
public class DefaultDrawableSupport implements DrawableSupport {

    @Override
    public Drawable createNullDrawable() {
        return new NullDrawable();
    }
}
