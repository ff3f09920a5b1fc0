/*
 * Adapts KeyListener to three abstract methods: each key callback passes its event unchanged to
 * pressed, released or typed. A subclass must therefore implement all three, even with empty
 * bodies.
 */
package se.pelrabex.mt.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A key listener whose subclasses handle key presses, releases and typed keys in
 * {@link #pressed(KeyEvent)}, {@link #released(KeyEvent)} and {@link #typed(KeyEvent)}.
 */
public abstract class UIKeyListener implements KeyListener {

    /** Called for each key press. */
    public abstract void pressed(KeyEvent e);

    /** Called for each key release. */
    public abstract void released(KeyEvent e);

    /** Called for each typed key. */
    public abstract void typed(KeyEvent e);

    @Override
    public void keyPressed(KeyEvent e) {
        pressed(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        released(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        typed(e);
    }
}
