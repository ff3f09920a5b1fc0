package se.pelrabex.extensions.ui;

import java.util.List;

/**
 * The tabbed area of the main window that holds the open {@link Page}s: it opens, selects and
 * closes them and tells its {@link BinderListener}s about it.
 */
public interface Binder {

    /**
     * Adds a listener told when pages are opened, selected and closed.
     */
    void addBinderListener(BinderListener l);

    /**
     * Removes a listener added by {@link #addBinderListener(BinderListener)}.
     */
    void removeBinderListener(BinderListener l);

    /**
     * Returns every open page, in tab order.
     */
    List<Page> findAllPages();

    /**
     * Returns the selected page, or null when none is open.
     */
    Page getSelectedPage();

    /**
     * Returns the open page showing the given content, or null.
     */
    Page findPageByContent(Object content);

    /**
     * Opens the page as the last tab, or selects it when it is already open.
     */
    void openPage(Page page);

    /**
     * Opens the page at the given relative position, or selects it when it is already open. Tabs
     * are kept in ascending order of their positions.
     */
    void openPageAt(Page page, int position);

    /**
     * Closes the page, first offering to save unsaved changes when asked to; the callback, which
     * may be null, runs when done.
     */
    void closePage(Page page, boolean checkForUnsavedChanges, Runnable callback);

    /**
     * Closes the selected page; see {@link #closePage(Page, boolean, Runnable)}.
     */
    void closeCurrentPage(boolean checkForUnsavedChanges, Runnable callback);

    /**
     * Closes every page the user may close; see {@link #closePage(Page, boolean, Runnable)}.
     */
    void closeAllPages(boolean checkForUnsavedChanges, Runnable callback);

    /**
     * Closes every page but the selected one; see {@link #closePage(Page, boolean, Runnable)}.
     */
    void closeOtherPages(boolean checkForUnsavedChanges, Runnable callback);
}
