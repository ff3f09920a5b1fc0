package galvovan.util.progressbar;

/**
 * The party that runs a task behind a progress dialog: it receives the dialog once it is created
 * and answers the dialog's OK and Cancel buttons.
 */
public interface IProgressBarMediator {

    /**
     * Called once, by {@link ProgressBarDialog#createDialog}, with the new dialog.
     *
     * @param aDialog the dialog that this mediator drives.
     */
    void setProgressBarDialog(IProgressBarDialog aDialog);

    /**
     * The user pressed OK.
     */
    void doOk();

    /**
     * The user pressed Cancel, or closed the dialog while Cancel was shown.
     */
    void doCancel();
}
