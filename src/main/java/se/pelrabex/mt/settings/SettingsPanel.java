/*
 * Base for a page of the settings dialog: the dialog drives each page through load, activate,
 * deactivate, vetoSave and save, and the page reports back through the dialog's loadCompleted. The
 * only state is the owning dialog and a flag that load sets, which decides whether the page is
 * saved on OK. The defaults suit a page that fills its fields when built and stores every change
 * at once.
 */
package se.pelrabex.mt.settings;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * One page of the settings dialog. The dialog names its button through
 * {@link #initButtonAction(Action)}, loads the page the first time it is shown, activates and
 * deactivates it as the user moves between pages, and on OK asks every page for a veto before it
 * saves the loaded ones.
 */
public abstract class SettingsPanel extends JPanel {

    /**
     * Owner that receives the page's loadCompleted call; held for the page's whole life.
     */
    private final ApplicationSettingsDialog dialog;
    /**
     * False until load() runs and never reset in this class, so a page stays loaded for as long as
     * it exists.
     */
    private boolean loaded;

    /**
     * @param dialog the settings dialog the page belongs to
     */
    protected SettingsPanel(ApplicationSettingsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Gives the page's button its name, tooltip and icon ("iconName").
     */
    public abstract void initButtonAction(Action aAction);

    /**
     * Stores the page's settings. A page that stores each change as the user makes it has
     * nothing left to store here.
     */
    public void save() {
        // Nothing is held back: the page's changes are already stored.
    }

    /**
     * @return whether {@link #load()} has run, so the page is shown as loaded and is saved on OK
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Fills the page from the stored settings; called once, before the page is first shown. A page
     * whose fields are filled when it is built only marks itself loaded.
     */
    public void load() {
        // This is the only place the flag is set, so an override of load() must call super.load()
        // or the page is never counted as loaded and never saved.
        loaded = true;
    }

    /**
     * The page is now shown. It tells the dialog it is ready, which puts back the cursor; a page
     * that gets ready later calls {@link #loadCompleted()} itself.
     */
    public void activate() {
        // An override that skips super.activate() must call loadCompleted() itself later, or the
        // dialog is never told the page is ready.
        loadCompleted();
    }

    /**
     * The page is no longer shown, because another page was chosen or the dialog closed. A page
     * that holds nothing while hidden keeps its state.
     */
    public void deactivate() {
        // The page keeps its edits while hidden; they are saved or dropped with the dialog.
    }

    /**
     * @return true to keep the dialog open and save no page, for example when a value is invalid
     *         (the page then tells the user why)
     */
    protected boolean vetoSave() {
        return false;
    }

    /**
     * Tells the dialog the page is ready, so the wait cursor goes.
     */
    protected void loadCompleted() {
        dialog.loadCompleted();
    }
}
