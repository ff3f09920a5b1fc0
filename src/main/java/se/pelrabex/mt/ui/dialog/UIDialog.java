package se.pelrabex.mt.ui.dialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.UIWorkingGlassPane;

/**
 * The application's dialog: a JDialog that is disposed when closed, closes on Escape the way its
 * close button does, and can be marked busy, which blocks its input under a working glass pane.
 */
public class UIDialog extends JDialog {

    private UIWorkingGlassPane busyPane;

    public UIDialog(Frame owner) {
        this(owner, false);
    }

    public UIDialog(Frame owner, boolean modal) {
        super(owner, modal);
        init();
    }

    public UIDialog(Dialog owner) {
        this(owner, false);
    }

    public UIDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        init();
    }

    private void init() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uidialog.close");
        getRootPane().getActionMap().put("uidialog.close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes through the window's closing, so listeners and the close operation apply.
                dispatchEvent(new WindowEvent(UIDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }

    /**
     * Marks the dialog busy: while busy a working glass pane covers it, shows a wait cursor and
     * swallows mouse and key input.
     */
    public void setBusy(boolean busy) {
        if (busy) {
            if (busyPane == null || getGlassPane() != busyPane) {
                busyPane = new UIWorkingGlassPane();
                setGlassPane(busyPane);
            }
            busyPane.setVisible(true);
        } else if (busyPane != null) {
            busyPane.setVisible(false);
        }
    }
}
