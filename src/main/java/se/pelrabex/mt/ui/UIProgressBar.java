/*
 * The constructor builds, once, a translucent overlay that centres a white box holding the message
 * and a 0 to 100 bar. showProgress installs the overlay as the owner's glass pane, and
 * hideProgress hides it and puts back the pane it replaced. Both do their work through runOnEDT,
 * so every Swing change happens on the event dispatch thread in call order. previousGlassPane
 * links a show to the hide that follows it.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

/**
 * The progress of a long task in a frame: while shown, a box with a message and a progress bar
 * covers the middle of the frame and its input is blocked. It may be shown, updated and hidden
 * from any thread.
 */
public class UIProgressBar {

    private final JFrame owner;
    private final JLabel message = new JLabel();
    private final JProgressBar bar = new JProgressBar(0, 100);
    private final JPanel overlay;
    /**
     * Set only when the overlay is installed, so repeated showProgress calls keep the pane that
     * the first one replaced.
     */
    private Component previousGlassPane;

    /**
     * @param owner the frame the progress is shown in.
     */
    public UIProgressBar(JFrame owner) {
        this.owner = owner;

        JPanel box = new JPanel(new VerticalLayout(6));
        box.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));
        box.setBackground(Color.WHITE);
        // Widens the bar to 300 pixels and keeps its default height.
        bar.setPreferredSize(new Dimension(300, bar.getPreferredSize().height));
        box.add(message);
        box.add(bar);

        // A GridBagLayout with one child and default constraints centres the box.
        overlay = new JPanel(new GridBagLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints only a white veil with alpha 120 of 255 over the frame. The box is
                // painted as a child on top of it.
                g.setColor(new Color(255, 255, 255, 120));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // Not opaque, so the frame below is painted first and shows through the veil.
        overlay.setOpaque(false);
        overlay.add(box);
        overlay.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Listeners make the overlay the target of all input, so the frame below gets none.
        overlay.addMouseListener(new MouseAdapter() {
        });
        overlay.addMouseMotionListener(new MouseAdapter() {
        });
        overlay.addKeyListener(new KeyAdapter() {
        });
        // Focusable, so requestFocusInWindow can take key events away from the frame's components.
        overlay.setFocusable(true);
    }

    /**
     * Shows the progress, or updates it when shown.
     *
     * @param text the message shown above the bar.
     * @param percent how far the task has come, 0 to 100, or -1 when that is not known.
     */
    public void showProgress(final String text, final int percent) {
        runOnEDT(() -> {
            message.setText(text);
            // A negative percent gives an animated indeterminate bar. Values above 100 are
            // clamped, so 150 shows as 100.
            if (percent < 0) {
                bar.setIndeterminate(true);
            } else {
                bar.setIndeterminate(false);
                bar.setValue(Math.min(100, percent));
            }
            // Installing only when the overlay is not already the glass pane keeps an update from
            // saving the overlay as the pane to restore.
            if (owner.getGlassPane() != overlay) {
                previousGlassPane = owner.getGlassPane();
                owner.setGlassPane(overlay);
            }
            overlay.setVisible(true);
            // Moving focus to the overlay sends typed keys to its empty key listener instead of
            // the frame.
            overlay.requestFocusInWindow();
            overlay.revalidate();
            overlay.repaint();
        });
    }

    /**
     * Hides the progress and gives the frame its input back.
     */
    public void hideProgress() {
        runOnEDT(() -> {
            // Does nothing when the overlay is not the glass pane, for example on a hide without a
            // show.
            if (owner.getGlassPane() == overlay) {
                overlay.setVisible(false);
                // Stops the animation of an indeterminate bar while it is hidden.
                bar.setIndeterminate(false);
                if (previousGlassPane != null) {
                    owner.setGlassPane(previousGlassPane);
                    // The restored pane is hidden, as a glass pane normally is when no overlay is
                    // shown.
                    previousGlassPane.setVisible(false);
                }
            }
        });
    }

    /**
     * On the event dispatch thread the work runs before this returns. From any other thread it is
     * queued and runs later.
     */
    private static void runOnEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
