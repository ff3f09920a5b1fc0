/*
 * Gives all three binder events empty bodies, so a subclass overrides only the events it handles.
 */
package se.pelrabex.extensions.ui;

/**
 * A {@link BinderListener} that ignores every event; subclasses override only the events they
 * want.
 */
public abstract class BinderAdapter implements BinderListener {

    @Override
    public void pageOpened(BinderEvent evt) {
    }

    @Override
    public void pageClosed(BinderEvent evt) {
    }

    @Override
    public void pageSelected(BinderEvent evt) {
    }
}
