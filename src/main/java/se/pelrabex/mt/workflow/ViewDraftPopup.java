/*
 * A modal 1200 by 600 dialog that hosts a DraftView and gives it callbacks to close the dialog and
 * to toggle its busy state.
 */
package se.pelrabex.mt.workflow;

import java.awt.BorderLayout;
import java.awt.Frame;

import se.pelrabex.mt.ui.dialog.UIDialog;

public class ViewDraftPopup extends UIDialog {

    private final DraftView draftView;

    public ViewDraftPopup(Frame parent, Draft draft, String code) {
        super(parent, true);
        setLayout(new BorderLayout());
        setSize(1200, 600);
        draftView = new DraftView(draft, code, 
            ()->dispose(), busy->setBusy(busy));
        add(draftView, BorderLayout.CENTER);
    }

    /**
     * Closing is deferred: the dialog shows busy, and only after DraftView finishes disposing is
     * busy cleared and the window really disposed.
     */
    @Override
    public final void dispose() {
        setBusy(true);
        draftView.dispose(()->{
            setBusy(false);
            super.dispose();
        });
    }
}
