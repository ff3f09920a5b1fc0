/*
 * Wraps a Swing timer that, on each tick on the event dispatch thread, calls the subclass's
 * nextFrame and repaints every registered target component. start adds targets and starts the
 * timer, stop clears both at once, and the delayed stop arms a one-shot timer that a later start
 * cancels. Timer and stop-list changes are funnelled onto the event dispatch thread through
 * runOnEDT. Targets may be added from any thread, since both collections are copy-on-write.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * An icon that animates itself: while running, a Swing timer advances its frame and repaints the
 * components it is shown on.
 */
public abstract class UIRunnableIcon implements Icon {

    private final Timer timer;
    private final Set<Component> targets = new CopyOnWriteArraySet<>();
    private final List<Timer> stopTimers = new CopyOnWriteArrayList<>();

    /**
     * @param delay the milliseconds between two frames.
     */
    protected UIRunnableIcon(int delay) {
        timer = new Timer(delay, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                nextFrame();
                for (Component c : targets) {
                    c.repaint();
                }
            }
        });
    }

    /**
     * Advances the animation by one frame.
     */
    protected abstract void nextFrame();

    /**
     * Starts the animation; the components it is painted on through a {@link UIAnimatedIcon} are
     * repainted on each frame.
     */
    public void start() {
        start(new Component[0]);
    }

    /**
     * Starts the animation and repaints the given components on each frame.
     */
    public void start(Component... components) {
        // Targets are added at once on the calling thread; the timer change below waits for the
        // event dispatch thread.
        targets.addAll(Arrays.asList(components));
        runOnEDT(() -> {
            // Cancels any pending delayed stop, so its listener is never called and the animation
            // keeps running.
            for (Timer t : stopTimers) {
                t.stop();
            }
            stopTimers.clear();
            // A second start keeps the running timer as it is instead of restarting it.
            if (!timer.isRunning()) {
                timer.start();
            }
        });
    }

    /**
     * Stops the animation at once.
     */
    public void stop() {
        runOnEDT(() -> {
            timer.stop();
            // Targets are dropped, so a later start must name its components again.
            targets.clear();
        });
    }

    /**
     * Lets the animation run for the given milliseconds more, then stops it and calls the
     * listener.
     */
    public void stop(int delay, final ActionListener whenStopped) {
        runOnEDT(() -> {
            Timer t = new Timer(delay, null);
            t.setRepeats(false);
            t.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The one-shot timer forgets itself. If several delayed stops are pending, the
                    // first to fire stops the animation, and the others stop it again and still
                    // call their listeners.
                    stopTimers.remove(t);
                    timer.stop();
                    targets.clear();
                    if (whenStopped != null) {
                        whenStopped.actionPerformed(e);
                    }
                }
            });
            stopTimers.add(t);
            t.start();
        });
    }

    /**
     * @return whether the animation runs.
     */
    public boolean isRunning() {
        // Stays true while a delayed stop is waiting. A start called off the event dispatch thread
        // may not show here until its queued task has run.
        return timer.isRunning();
    }

    /**
     * Adds a component that is repainted on each frame.
     */
    void addTarget(Component c) {
        if (c != null) {
            targets.add(c);
        }
    }

    private static void runOnEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
