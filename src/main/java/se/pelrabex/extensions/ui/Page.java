package se.pelrabex.extensions.ui;

import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A page shown as a tab in the {@link Binder}: a model, a list or any other content that the user
 * opens, edits, saves and closes.
 *
 * @param <T> the type of the content the page shows
 */
public interface Page<T> {

    /**
     * Returns the content this page shows; the binder finds pages by it.
     */
    T getContent();

    /**
     * Returns the component placed in the page's tab.
     */
    JComponent getComponent();

    /**
     * Returns whether the page may be closed now.
     */
    boolean canClose();

    /**
     * Returns whether the page holds no unsaved changes.
     */
    boolean isSaved();

    /**
     * Returns the code that saves the page, run off the event dispatch thread; its result tells
     * whether the save succeeded.
     */
    Callable<Boolean> getSaveCallable();

    /**
     * Releases what the page holds; called once the page is closed.
     */
    void dispose();

    /**
     * Returns the title shown on the page's tab.
     */
    String getTitle();

    /**
     * Returns the page's icon at the given size in pixels.
     */
    Icon getIcon(int dimension);

    /**
     * Tells the page the language its texts are shown in.
     */
    void setLanguage(MTLanguage language);

    /**
     * Adds a listener told, with the page as source, when the title, icon or saved state change.
     */
    void addChangeListener(ChangeListener cl);

    /**
     * Removes a listener added by {@link #addChangeListener(ChangeListener)}.
     */
    void removeChangeListener(ChangeListener cl);
}
