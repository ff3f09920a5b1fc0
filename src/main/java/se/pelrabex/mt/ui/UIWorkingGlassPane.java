/*
 * Sets up a transparent, focusable pane whose empty mouse, wheel and key listeners make it the
 * target of input that would otherwise reach the window below. setVisible ties the load indicator
 * to visibility: showing starts it and takes focus, hiding stops it. Each paint draws a white veil
 * and the indicator centred in the pane.
 */
package se.pelrabex.mt.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * The glass pane of a window that is working: while visible it dims the window, shows a wait
 * cursor and a running load indicator in its middle, and swallows mouse and key input.
 */
public class UIWorkingGlassPane extends JComponent {

    private static final Color VEIL = new Color(255, 255, 255, 90);

    /**
     * The indicator animates only between start and stop, which setVisible calls.
     */
    private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(32, 32), 3);

    public UIWorkingGlassPane() {
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Listeners make the pane the target of mouse and key events, so nothing below gets them.
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        addMouseWheelListener(new MouseAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        // Ensures key events are delivered to this component.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Focus is taken so typed keys land on this pane's empty key listener rather than the
            // component that held focus.
            ticker.start(this);
            requestFocusInWindow();
        } else {
            ticker.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics, so the colour set here does not carry over to the
        // caller. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(VEIL);
        g2.fillRect(0, 0, getWidth(), getHeight());
        // Centres the indicator: in a 400 pixel wide pane, an icon reporting a width of 32 is
        // drawn at x = 184.
        ticker.paintIcon(this, g2, (getWidth() - ticker.getIconWidth()) / 2,
                (getHeight() - ticker.getIconHeight()) / 2);
        g2.dispose();
    }
}
