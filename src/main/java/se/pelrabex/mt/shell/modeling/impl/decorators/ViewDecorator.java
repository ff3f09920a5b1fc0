/*
 * Interface through which the model editor draws overlays and routes input to them. The decorators
 * get the first chance at mouse presses and keys, and the editor handles what they decline. Its
 * UUID, name and icon identify it in the view settings, where ViewDecoratorFilter records whether
 * it is hidden. The three setters pass in the editor's look and feels, icon factory and rules,
 * which an implementation may ignore.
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
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Something the model editor draws over the model, such as icons around the vertex under the
 * mouse, that may take mouse presses and keys before the editor does. The user can hide it in the
 * view settings.
 */
public interface ViewDecorator {

    /**
     * @return the decorator's UUID, by which the view settings remember it
     */
    UUID getUUID();

    /**
     * @return the decorator's name, shown in the view settings
     */
    String getName();

    /**
     * @return the decorator's icon, shown in the view settings
     */
    Icon getIcon();

    /**
     * ModelDecoratorWrapper and QuickDrawDecorator both ignore these.
     */
    void setLookAndFeels(List<ModelingLookAndFeel> lafs);

    /**
     * QuickDrawDecorator keeps the factory for choosing a relation's type; ModelDecoratorWrapper
     * ignores it.
     */
    void setIconFactory(DrawableIconFactory iconFactory);

    void setModelingRules(List<ModelingRules> modelingRules);

    /**
     * Draws the decorator, in model coordinates.
     */
    void paint(Graphics2D g);

    /**
     * @return true while the decorator shows something that takes the mouse
     */
    boolean isActive();

    /**
     * @return true if the decorator shows itself for that vertex
     */
    boolean isHovering(MTCompleteVertex vertex);

    /**
     * Hides what the decorator shows until the mouse moves on.
     */
    void stopHover();

    /**
     * @return true if the decorator took the press; the release then goes to it too
     */
    boolean mousePressed(Point p);

    /**
     * Owed only after mousePressed returned true. Implementations that never take a press may
     * leave it empty.
     */
    void mouseReleased(Point p);

    /**
     * @return true if the decorator took the key
     */
    boolean keyPressed(KeyEvent e);

    /**
     * Takes no return value. QuickDrawDecorator picks its vertex here, so it needs these calls
     * even while it is not active.
     */
    void mouseMoved(Point p);

    /**
     * @return the cursor over a point, or null to leave it to the editor
     */
    Cursor getCursor(Point p);
}
