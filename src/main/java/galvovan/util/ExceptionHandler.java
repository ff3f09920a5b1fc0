/*
 * Logs a throwable and, when a window program is running, shows it in a modal error dialog on the
 * event dispatch thread. The static field shown is touched only on that thread and blocks a second
 * dialog while one is open.
 */
package galvovan.util;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Shows an exception that the program could not deal with to the user: it logs the exception and
 * opens the error dialog ({@link Toby}), from which the user can report the error, go on or exit.
 * Without a window program (the command line, a headless JVM) it only logs.
 */
public final class ExceptionHandler {

    /**
     * The error dialog on screen, if any: while it is open, further exceptions are only logged, so
     * an error that repeats (e.g. while painting) does not stack dialogs.
     */
    private static Toby shown;

    private ExceptionHandler() {
    }

    /**
     * Logs the exception and shows it in the error dialog. Can be called on any thread; the dialog
     * opens on the event dispatch thread.
     *
     * @param throwable the exception to show.
     */
    public static void show(final Throwable throwable) {
        // Logged before any check, so the record exists even when no dialog follows.
        Logger.getLogger(ExceptionHandler.class.getName()).log(Level.SEVERE, null, throwable);
        // A dialog needs a display, the system property 2c8.gui set to true, and
        // Application.isTerminating() returning false.
        if (GraphicsEnvironment.isHeadless() || !Boolean.getBoolean("2c8.gui")
                || Application.isTerminating()) {
            return;
        }
        // The dialog must be built and shown on the event dispatch thread: on that thread it opens
        // at once, from any other it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            showDialog(throwable);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showDialog(throwable);
                }
            });
        }
    }

    private static void showDialog(Throwable throwable) {
        if (shown != null) {
            return;
        }
        Toby toby = new Toby(Application.getMainFrame(), true, throwable,
                Babel.getInstance().getLanguageBundle().getString("Close"));
        shown = toby;
        toby.setLocationRelativeTo(Application.getMainFrame());
        // The dialog is modal: setVisible returns once it is closed.
        toby.setVisible(true);
        // Cleared once the modal dialog closes, so the next exception can open a new one.
        shown = null;
    }
}
