/*
 * Passes each press, release, click, move and drag event unchanged to one Consumer, and neither
 * consumes nor alters it. Moves and drags arrive only if the forwarder is also registered with
 * addMouseMotionListener.
 */
package se.pelrabex.mt.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

/**
 * A mouse and mouse motion listener that hands every press, release, click, move and drag to one
 * target, such as a component whose parts have listeners of their own and would otherwise keep
 * these events from it. Entering, leaving and the wheel are not handed on.
 */
public class UIMouseForwarder extends MouseAdapter {

    /**
     * Must be non-null: every callback calls it directly.
     */
    private final Consumer<MouseEvent> target;

    /**
     * @param target receives the events
     */
    public UIMouseForwarder(Consumer<MouseEvent> target) {
        this.target = target;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        target.accept(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        target.accept(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        target.accept(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        target.accept(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        target.accept(e);
    }
}
