/*
 * Polls every CHECK_INTERVAL on a java.util.Timer while a remote repository is open. The timer
 * exists only between startChecking and stopChecking. A repository opening on a remote store
 * starts it, closing or dispose cancels it, and check cancels it once it has found a reason to
 * close. check runs on the timer thread: it asks the message service and the connection, then
 * hands the dialog and the workspace close to the event dispatch thread. Timer changes happen
 * under the object's lock, so the callbacks and check never create two timers.
 */
package se.pelrabex.mt.osgi;

import galvovan.Application;
import galvovan.language.Babel;

import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * Watches the open server repository: when an administrator locks it, or the connection to the
 * server's messaging is lost, the user is told and the repository is closed.
 */
public class RepositoryLockListener implements MTRepositoryStateListener {

    /**
     * How often the open repository is checked, in milliseconds.
     */
    private static final long CHECK_INTERVAL = 30000;
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * May be null. The constructor then never registers the listener, so the callbacks that
     * dereference the store are not reached through it.
     */
    private final MTStore store;
    private final MessageService messageService;
    private Timer timer;
    /**
     * Set once by dispose and never cleared. It keeps a late repositoryOpened from starting a new
     * timer.
     */
    private boolean disposed;

    /**
     * @param store the store whose repositories are watched; null watches nothing
     * @param messageService the server's messaging
     */
    public RepositoryLockListener(MTStore store, MessageService messageService) {
        this.store = store;
        this.messageService = messageService;
        if (store != null) {
            store.addRepositoryStateListener(this);
            // A repository may already be open when the listener is created, so checking starts
            // here without waiting for repositoryOpened.
            if (store.isRemote() && store.getRepositoryConnection() != null) {
                startChecking();
            }
        }
    }

    @Override
    public synchronized void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        if (store.isRemote()) {
            startChecking();
        }
    }

    @Override
    public synchronized void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        stopChecking();
    }

    /**
     * Stops watching; the listener is not used again.
     */
    public synchronized void dispose() {
        disposed = true;
        stopChecking();
        if (store != null) {
            store.removeRepositoryStateListener(this);
        }
    }

    private synchronized void startChecking() {
        // Calling this again while a timer runs, or at any time after dispose, does nothing.
        if (disposed || timer != null) {
            return;
        }
        // A daemon timer, so the checks do not keep the JVM alive; the server is asked off the
        // event dispatch thread.
        timer = new Timer("RepositoryLockListener", true);
        // The first check runs after one interval and then every interval: with 30000 ms, at 30 s,
        // 60 s and so on.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, CHECK_INTERVAL, CHECK_INTERVAL);
    }

    private synchronized void stopChecking() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void check() {
        final String message;
        try {
            MTRepositoryConnection connection = store.getRepositoryConnection();
            // A lost messaging connection takes precedence over a lock. If neither applies,
            // nothing happens and the timer keeps going.
            if (messageService.isConnectionLost()) {
                message = langBundle.getString("RepositoryLockListener.connectionLost");
            } else if (connection instanceof MTServerRepositoryConnection
                    && ((MTServerRepositoryConnection) connection).isLocked()) {
                message = langBundle.getString("[This_repository_is_locked_by_an_administrator.Please_check_back_later.]");
            } else {
                return;
            }
        } catch (RuntimeException ex) {
            Logger.getLogger(RepositoryLockListener.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // Told once: the checks stop until another repository is opened.
        stopChecking();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(Application.getMainFrame(), message,
                        langBundle.getString("RepositoryLockListener.title"), JOptionPane.WARNING_MESSAGE);
                Application.closeWorkspace(true, false);
            }
        });
    }
}
