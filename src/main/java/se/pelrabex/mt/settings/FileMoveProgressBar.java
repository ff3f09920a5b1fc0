/*
 * Wraps a progress dialog handed over by the progress bar framework, sets it up once, and then
 * drives it with show, setProgress and hide. setProgressBarDialog must run first, since every
 * other method uses the dialog it stores.
 */
package se.pelrabex.mt.settings;

import galvovan.language.Babel;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;

import java.util.ResourceBundle;

/**
 * The progress dialog shown while the local repositories move to a new folder: a bar in percent
 * and no buttons, since a move can't be stopped half way. Its methods may be called from the
 * thread that moves the files.
 */
public class FileMoveProgressBar implements IProgressBarMediator {

    /**
     * Read once when the class loads, so the texts follow the language active at that time.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private IProgressBarDialog dialog;

    @Override
    public void setProgressBarDialog(IProgressBarDialog aDialog) {
        dialog = aDialog;
        dialog.setDialogTitle(langBundle.getString("FileMoveProgressBar.title"));
        dialog.setProgressText(langBundle.getString("FileMoveProgressBar.text"));
        dialog.setOkButtonVisible(false);
        dialog.setCancelButtonVisible(false);
    }

    /**
     * Shows the dialog at 0 percent.
     */
    public void show() {
        // The bar is made determinate and set to 0 before showing, so a dialog reused for a second
        // move doesn't start at the last value.
        dialog.setIndeterminate(false);
        dialog.setProgress(0);
        dialog.showDialog();
    }

    /**
     * Hides the dialog; it can be shown again for a later move.
     */
    public void hide() {
        dialog.hideDialog(false);
    }

    /**
     * @param progress the part of the repositories moved, 0 to 100
     */
    public void setProgress(int progress) {
        // The value is passed on unchanged, with no clamping here.
        dialog.setProgress(progress);
    }

    @Override
    public void doOk() {
        // The dialog offers no OK button.
        dialog.hideDialog(false);
    }

    @Override
    public void doCancel() {
        // The dialog offers no Cancel button, and closing its window is ignored while it is
        // hidden; should it come, only the dialog goes, the move goes on.
        dialog.hideDialog(false);
    }
}
