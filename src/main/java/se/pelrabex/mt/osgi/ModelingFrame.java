package se.pelrabex.mt.osgi;

import java.awt.Component;

import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * The main window of an open repository as the shell sees it: it takes the binder that holds the
 * pages, and its glass pane carries the busy ticker.
 */
public interface ModelingFrame {

    /**
     * Puts the binder, the component that holds the open pages, into this frame.
     *
     * @param binder the shell's binder
     */
    void setBinder(BinderImpl binder);

    /**
     * @return the glass pane of this frame
     */
    Component getGlassPane();
}
