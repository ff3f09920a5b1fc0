/*
 * Forwards each call to the dialog that ProgressBarDialog.createDialog hands in, and answers both
 * OK and Cancel by hiding that dialog without disposing it, so it can be shown again.
 */
package galvovan.util.progressbar;

/**
 * A mediator that only passes its settings on to its dialog, for callers that show a progress
 * dialog around a task of their own. OK and Cancel hide the dialog.
 */
public class DefaultProgressBarMediator implements IProgressBarMediator {

    /**
     * Null until setProgressBarDialog runs; every other method uses it, so none of them may be
     * called before.
     */
    private IProgressBarDialog dialog;

    @Override
    public void setProgressBarDialog(IProgressBarDialog aDialog) {
        dialog = aDialog;
    }

    @Override
    public void doOk() {
        dialog.hideDialog(false);
    }

    @Override
    public void doCancel() {
        // Cancel only hides the dialog, as OK does; no task is stopped here.
        dialog.hideDialog(false);
    }

    public void setDialogTitle(String title) {
        dialog.setDialogTitle(title);
    }

    public void setProgressText(String text) {
        dialog.setProgressText(text);
    }

    public void setIndeterminate(boolean indeterminate) {
        dialog.setIndeterminate(indeterminate);
    }

    public void setOkButtonVisible(boolean visible) {
        dialog.setOkButtonVisible(visible);
    }

    public void setCancelButtonVisible(boolean visible) {
        dialog.setCancelButtonVisible(visible);
    }

    public void showDialog() {
        dialog.showDialog();
    }

    public void hideDialog(boolean dispose) {
        dialog.hideDialog(dispose);
    }
}
