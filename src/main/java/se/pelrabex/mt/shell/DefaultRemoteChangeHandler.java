/*
 * Turns a store's remote-change exception into a localized title and message and shows them in a
 * dialog over the parent component. The key pair is chosen from the cause (out of date, or
 * otherwise locked) and from whether a model or a symbol is concerned. The texts are formatted on
 * the reporting thread, while the dialog itself is always shown on the event dispatch thread
 * through showError, which subclasses may replace.
 */
package se.pelrabex.mt.shell;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Tells the user that a change could not be stored because another user changed or locked the
 * model or symbol, in a message over the given component. Subclasses may show the message their
 * own way by overriding {@link #showError(String, String)}.
 */
public class DefaultRemoteChangeHandler implements MTRemoteChangeHandler {

    /**
     * Shared by all handlers; it must hold every title and message key built below, or getString
     * throws a MissingResourceException.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final Component parent;

    /**
     * A handler whose messages belong to no component.
     */
    public DefaultRemoteChangeHandler() {
        this(null);
    }

    /**
     * @param parent the component the messages are shown over, or null
     */
    public DefaultRemoteChangeHandler(Component parent) {
        this.parent = parent;
    }

    @Override
    public void remoteChangeException(MTRemoteChangeException exception) {
        String dataName = exception.getDataObjectName();
        // Built as the login name followed by the full name in brackets; it becomes the second
        // argument of the message format.
        String user = exception.getUserName() + " (" + exception.getUserFullName() + ")";
        // Any cause other than OUT_OF_DATE is treated as a lock, e.g. an out-of-date symbol gives
        // the title key remote.change.exception.title.ood.symbol.
        String kind = exception.getChangeCause() == MTRemoteChangeException.OUT_OF_DATE ? "ood" : "locked";
        String object = exception.isModel() ? "model" : "symbol";
        // The keys are e.g. remote.change.exception.title.locked.model and
        // remote.change.exception.message.locked.model.
        String titleKey = "remote.change.exception.title." + kind + "." + object;
        String messageKey = "remote.change.exception.message." + kind + "." + object;
        // The title format gets only the object's name, while the message format gets the name as
        // first argument and the user as second.
        final String title = String.format(langBundle.getString(titleKey), dataName);
        final String message = String.format(langBundle.getString(messageKey), dataName, user);
        // Stores may report from a worker thread; the message is always shown on the event
        // dispatch thread.
        if (SwingUtilities.isEventDispatchThread()) {
            showError(title, message);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showError(title, message);
                }
            });
        }
    }

    /**
     * Shows the message; called on the event dispatch thread.
     *
     * @param title the title, naming the object
     * @param message the message, naming the object and the other user
     */
    public void showError(String title, String message) {
        // With a null parent JOptionPane centres the dialog over its default frame.
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
