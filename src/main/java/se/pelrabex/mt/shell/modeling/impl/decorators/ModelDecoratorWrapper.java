/*
 * Adapts an extension's ModelDecorator to the ViewDecorator interface, so it can sit in the view
 * settings next to the editor's own decorators. The identity, name and icon are passed through
 * from the wrapped decorator. Every drawing and input method is empty or declines, so the wrapper
 * never takes a press, a key or the cursor from the editor.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Shows an extension's model decorator in the view settings as a view decorator, so that the user
 * can hide it like the editor's own. The renderer draws the model decorator; as a view decorator
 * it draws nothing and takes no input.
 */
public class ModelDecoratorWrapper implements ViewDecorator {

    /**
     * Its UUID is the wrapper's UUID, so hiding the wrapper in ViewDecoratorFilter also makes
     * isEnabled(ModelDecorator) false for the wrapped decorator.
     */
    private final ModelDecorator decorator;

    public ModelDecoratorWrapper(ModelDecorator decorator) {
        this.decorator = decorator;
    }

    @Override
    public UUID getUUID() {
        return decorator.getUUID();
    }

    @Override
    public String getName() {
        return decorator.getName();
    }

    @Override
    public Icon getIcon() {
        return decorator.getIcon();
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // The renderer's model decorator has no use for the look and feels.
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        // The model decorator brings its own icons.
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        // The model decorator has no use for the rules.
    }

    @Override
    public void paint(Graphics2D g) {
        // The renderer draws the model decorator with the model.
    }

    @Override
    public boolean isActive() {
        // Never active, so it never claims the mouse.
        return false;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        // Returns false for every vertex, so other decorators never see this one as hovering.
        return false;
    }

    @Override
    public void stopHover() {
        // Nothing is shown on hover.
    }

    @Override
    public boolean mousePressed(Point p) {
        // Declines every press, so mouseReleased is never owed a call.
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        // Never takes a press, so never gets its release.
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        // Nothing is shown on hover.
    }

    @Override
    public Cursor getCursor(Point p) {
        // Null leaves the cursor to the editor.
        return null;
    }
}
