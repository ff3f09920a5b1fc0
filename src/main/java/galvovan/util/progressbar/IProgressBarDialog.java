/*
 * Implemented by ProgressBarDialog, which queues every call on the event dispatch thread except
 * showMessage, whose caller waits until the user closes the message.
 */
package galvovan.util.progressbar;

/**
 * The progress dialog as its mediator sees it: a title, a progress text, a bar (0 to 100, or
 * indeterminate) and an OK and a Cancel button that the mediator shows, names and enables. Every
 * method may be called on any thread; the calls take effect on the event dispatch thread in the
 * order they were made.
 */
public interface IProgressBarDialog {

    void setDialogTitle(String title);

    /**
     * In ProgressBarDialog, null or empty text shows as a single space, which keeps the label's
     * height.
     */
    void setProgressText(String text);

    /**
     * @param progress the progress in percent, 0 to 100.
     */
    void setProgress(int progress);

    void setIndeterminate(boolean indeterminate);

    void setOkButtonVisible(boolean visible);

    void setOkButtonEnabled(boolean enabled);

    void setOKButtonText(String text);

    /**
     * In ProgressBarDialog, closing the window counts as Cancel only while the Cancel button is
     * visible, so hiding the button also makes the close box do nothing.
     */
    void setCancelButtonVisible(boolean visible);

    void setCancelButtonText(String text);

    /**
     * Shows the dialog without waiting for it to close.
     */
    void showDialog();

    /**
     * Hides the dialog.
     *
     * @param dispose true to also release its window resources; it can still be shown again.
     */
    void hideDialog(boolean dispose);

    /**
     * Shows a message over the dialog and returns when the user has closed it.
     *
     * @param message the message.
     * @param title the title of the message.
     * @param messageType a JOptionPane message type, e.g. JOptionPane.ERROR_MESSAGE.
     */
    void showMessage(String message, String title, int messageType);
}
