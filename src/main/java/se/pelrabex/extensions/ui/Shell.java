package se.pelrabex.extensions.ui;

import java.beans.PropertyChangeListener;
import java.util.concurrent.Future;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * The application's window shell as a service: it knows the current frame and state, opens
 * models and editors, and shows that work is going on. Its methods are called on the event
 * dispatch thread.
 */
public interface Shell {

    /**
     * Whether the shell shows the repository manager or a repository's main window.
     */
    enum ShellState {
        /** The repository manager is shown; no repository is open for modeling. */
        REPOSITORY_BROWSING,
        /** A repository's main window is shown, with its models. */
        MODELING
    }

    /**
     * A piece of work whose progress the status bar shows. It fires property changes while it
     * goes on; "complete" is fired once it has ended.
     */
    interface StatusProgress {

        /**
         * Returns the text shown next to the progress bar.
         */
        String getText();

        /**
         * Returns the progress in percent, or -1 when it is unknown.
         */
        int getProgress();

        /**
         * Adds a listener told when the progress, the text or the completion change.
         */
        void addPropertyChangeListener(PropertyChangeListener l);

        /**
         * Removes a listener added by {@link #addPropertyChangeListener(PropertyChangeListener)}.
         */
        void removePropertyChangeListener(PropertyChangeListener l);
    }

    /**
     * Returns the frame the shell shows now.
     */
    JFrame getShellFrame() throws IllegalStateException;

    /**
     * Returns whether the shell is browsing repositories or modeling.
     */
    ShellState getState();

    /**
     * Marks the shell busy or no longer busy; while any busy mark is unbalanced, user input is
     * blocked.
     */
    void setBusy(boolean isBusy);

    /**
     * Shows the progress of the given work in the status bar until it is done.
     */
    void showProgress(Future f, String text);

    /**
     * Opens an editor for the object at the given screen position (-1, -1 for none); the
     * requested context names the part to edit, or is null or empty for the default.
     */
    void edit(Object toEdit, int x, int y, String requestedContext);

    /**
     * Opens an editor for the object; see {@link #edit(Object, int, int, String)}.
     */
    void edit(Object toEdit, String requestedContext);

    /**
     * Opens the model in a page of the main window, or selects its page when already open.
     */
    void open(MTModelHeader model) throws IllegalStateException;
}
