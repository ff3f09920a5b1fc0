/*
 * A JDialog base class with four constructors, for a Frame or a Dialog owner, modal or not. All of
 * them run init, which sets the dialog to be disposed on close and binds Escape to a
 * window-closing event. setBusy creates a UIWorkingGlassPane when needed and shows or hides it.
 * Subclasses build their layout with setContentWithButtons and createDisposeButton.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.UIWorkingGlassPane;

/**
 * The application's dialog: a JDialog that is disposed when closed, closes on Escape the way its
 * close button does, and can be marked busy, which blocks its input under a working glass pane.
 */
public class UIDialog extends JDialog {

    /**
     * The glass pane made by setBusy, kept so that setBusy(false) can hide it again.
     */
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
        // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is inside the dialog.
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
            // A new pane is made when none exists yet, or when another glass pane has replaced it
            // since. This way setBusy(true) always ends with this dialog's own pane showing.
            if (busyPane == null || getGlassPane() != busyPane) {
                busyPane = new UIWorkingGlassPane();
                setGlassPane(busyPane);
            }
            busyPane.setVisible(true);
        } else if (busyPane != null) {
            busyPane.setVisible(false);
        }
    }

    /**
     * Creates a button that disposes the dialog, such as its Close or Cancel button.
     *
     * @param text the button's text
     */
    protected JButton createDisposeButton(String text) {
        return new JButton(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This calls dispose directly. Unlike Escape, it skips the window-closing
                // listeners.
                dispose();
            }
        });
    }

    /**
     * Lays the dialog out as the content above a right-aligned row of the buttons, and makes the
     * first button the default button.
     *
     * @param content the dialog's content
     * @param buttons the buttons, at least one, in the order they stand
     */
    protected void setContentWithButtons(Component content, JButton... buttons) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : buttons) {
            row.add(button);
        }
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(row, BorderLayout.SOUTH);
        // Pressing Enter presses the first button. An empty buttons array throws
        // ArrayIndexOutOfBoundsException here, after the content has already been added.
        getRootPane().setDefaultButton(buttons[0]);
    }
}
