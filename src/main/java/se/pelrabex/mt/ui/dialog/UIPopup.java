/*
 * An undecorated, modeless popup. Its root pane carries an ArrowBorder, and subclass content goes
 * into body through the overridden getContentPane. show converts the point to screen coordinates,
 * stores it as anchor, packs, and places the popup with locationFor. The OK and Cancel buttons,
 * Enter, Escape, focus loss and window closing all lead to close or hidePopup. Both methods share
 * the closed flag, so exactly one of onConfirm, onCancel or onHide runs, and then the popup is
 * disposed.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;

import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * A small undecorated window shown next to a point of a component, with an arrow pointing at
 * that point. It ends in one of three ways, each reported to the subclass: confirmed
 * ({@link #onConfirm()}, through {@code close(true)}, the OK button or Enter), cancelled
 * ({@link #onCancel()}, through {@code close(false)}, the Cancel button or Escape) or hidden
 * ({@link #onHide()}, when it loses the focus or its window is closed otherwise).
 */
public abstract class UIPopup extends JDialog {

    /** Width of the arrow's base and its depth, in pixels. */
    private static final int ARROW = 8;
    /**
     * Colour of the border line and of the arrow's legs.
     */
    private static final Color BORDER_COLOR = new Color(120, 120, 120);

    /**
     * Fixed when the popup is made. Focus loss hides the popup only while both this and hideable
     * are true.
     */
    private final boolean hideOnFocusLost;
    private final JPanel body = new JPanel(new BorderLayout());
    /**
     * Null when the popup has no buttons.
     */
    private final JButton confirmButton;
    private boolean hideable = true;
    /**
     * Once true, close and hidePopup return at once.
     */
    private boolean closed = false;
    /**
     * Any value other than LEFT is treated as TOP, both by locationFor and by the border.
     */
    private ShapeTools.Direction arrowDirection = ShapeTools.Direction.TOP;
    /**
     * A point in screen coordinates, null until show is first called.
     */
    private Point anchor;

    /**
     * The popup belongs to the window that is active when it is made.
     *
     * @param showButtons whether OK and Cancel buttons are shown below the content.
     * @param hideOnFocusLost whether the popup hides (and reports {@link #onHide()}) as soon as it
     *        loses the focus.
     */
    public UIPopup(boolean showButtons, boolean hideOnFocusLost) {
        // activeWindow returns null when none of the application's windows is active, and the
        // popup then has no owner.
        this(activeWindow(), showButtons, hideOnFocusLost, false);
    }

    /**
     * @param showButtons whether buttons are shown below the content.
     * @param hideOnFocusLost whether the popup hides as soon as it loses the focus.
     * @param closeButtonOnly whether the buttons are a single close button that confirms, instead
     *        of OK and Cancel.
     */
    public UIPopup(boolean showButtons, boolean hideOnFocusLost, boolean closeButtonOnly) {
        this(activeWindow(), showButtons, hideOnFocusLost, closeButtonOnly);
    }

    /**
     * @param parent the window that owns the popup.
     * @param showButtons whether OK and Cancel buttons are shown below the content.
     * @param hideOnFocusLost whether the popup hides as soon as it loses the focus.
     */
    public UIPopup(Window parent, boolean showButtons, boolean hideOnFocusLost) {
        this(parent, showButtons, hideOnFocusLost, false);
    }

    private UIPopup(Window parent, boolean showButtons, boolean hideOnFocusLost, boolean closeButtonOnly) {
        // Modeless, so the owner window stays usable while the popup is open.
        super(parent, ModalityType.MODELESS);
        this.hideOnFocusLost = hideOnFocusLost;
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel outer = new JPanel(new BorderLayout());
        outer.add(body, BorderLayout.CENTER);
        if (showButtons) {
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.setOpaque(false);
            confirmButton = new JButton(new AbstractAction(UIManager.getString(
                    closeButtonOnly ? "InternalFrameTitlePane.closeButtonText" : "OptionPane.okButtonText")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Even the close-only button confirms, so isInputValid can keep it open.
                    close(true);
                }
            });
            buttons.add(confirmButton);
            if (!closeButtonOnly) {
                buttons.add(new JButton(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close(false);
                    }
                }));
            }
            outer.add(buttons, BorderLayout.SOUTH);
        } else {
            confirmButton = null;
        }
        // Set on the root pane directly. outer is the real content pane and holds both body and
        // the button row, while getContentPane hands out only body.
        getRootPane().setContentPane(outer);
        // The border sits on the root pane, so the arrow lies outside the content.
        getRootPane().setBorder(new ArrowBorder());

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uipopup.cancel");
        getRootPane().getActionMap().put("uipopup.cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        // Enter confirms wherever the focus is, even without buttons, and is still subject to
        // isInputValid.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "uipopup.confirm");
        getRootPane().getActionMap().put("uipopup.confirm", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                // A window the popup owns (a colour chooser, a message) takes the focus without
                // hiding the popup.
                Window opposite = e.getOppositeWindow();
                // A null opposite window, such as when the focus goes to another application,
                // falls through and can hide the popup.
                if (opposite != null && SwingUtilities.isDescendingFrom(opposite, UIPopup.this)) {
                    return;
                }
                // The isVisible check skips deactivations that come after the popup has already
                // been hidden.
                if (UIPopup.this.hideOnFocusLost && hideable && isVisible()) {
                    hidePopup();
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window by the platform's close request counts as hidden, not as
                // cancelled.
                hidePopup();
            }
        });
    }

    /**
     * A popup made without a parent belongs to the window active when it is made, so it stays
     * above that window.
     */
    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * The content of the popup, which {@code add}, {@code remove} and {@code setLayout} act on; the
     * buttons are not part of it.
     */
    @Override
    public Container getContentPane() {
        // Overridden methods can run while the superclass constructor is still running, before
        // body is assigned. The null check then falls back to the real content pane.
        return body != null ? body : super.getContentPane();
    }

    /**
     * Shows the popup with its arrow pointing at the point (x, y) of the invoker.
     */
    public void show(Component invoker, int x, int y) {
        Point p = new Point(x, y);
        // When the invoker is missing or not showing, (x, y) is taken as already in screen
        // coordinates.
        if (invoker != null && invoker.isShowing()) {
            SwingUtilities.convertPointToScreen(p, invoker);
        }
        anchor = p;
        // pack comes first, because locationFor needs the final size.
        pack();
        setLocation(locationFor(getWidth(), getHeight()));
        setVisible(true);
        toFront();
        // The popup is brought to the front and given the focus, so its key bindings apply and a
        // later deactivation can hide it.
        requestFocus();
    }

    /**
     * Places the popup after its size changed: its arrow keeps pointing at the same point, or,
     * when it was never shown at a point, its top left corner stays where the old bounds had it.
     */
    public void reposition(Rectangle oldBounds) {
        // The caller is expected to have resized the popup already. oldBounds is used only when
        // show was never called.
        if (anchor != null) {
            setLocation(locationFor(getWidth(), getHeight()));
        } else {
            setLocation(oldBounds.getLocation());
        }
    }

    /**
     * Ends the popup: confirmed (when {@link #isInputValid()} allows it) or cancelled, then hides
     * and disposes it.
     */
    public void close(boolean confirm) {
        // Later calls are ignored. For example, Enter after OK does nothing.
        if (closed) {
            return;
        }
        // A refused confirm leaves closed false, so the user can correct the input and confirm
        // again.
        if (confirm && !isInputValid()) {
            return;
        }
        // closed is set before hiding. Hiding can deactivate the window and reach hidePopup, which
        // then returns without also calling onHide.
        closed = true;
        setVisible(false);
        if (confirm) {
            onConfirm();
        } else {
            onCancel();
        }
        dispose();
    }

    private void hidePopup() {
        if (closed) {
            return;
        }
        // Same order as in close, so a deactivation caused by this setVisible(false) cannot run
        // onHide twice.
        closed = true;
        setVisible(false);
        onHide();
        dispose();
    }

    /**
     * While false, losing the focus does not hide the popup.
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /**
     * Enables or disables the OK button; without buttons this does nothing.
     */
    public void setConfirmButtonEnabled(boolean enabled) {
        if (confirmButton != null) {
            confirmButton.setEnabled(enabled);
        }
    }

    /**
     * The side of the popup its arrow sits on: {@code TOP} puts the popup below the point,
     * {@code LEFT} to its right.
     */
    public void setPreferredArrowDirection(ShapeTools.Direction direction) {
        this.arrowDirection = direction;
        // The border insets depend on the direction, so the layout is redone. The location changes
        // only at the next show or reposition.
        getRootPane().revalidate();
        getRootPane().repaint();
    }

    /**
     * Whether the popup may be confirmed now; a refused confirm leaves the popup open.
     */
    protected boolean isInputValid() {
        return true;
    }

    /** Called once when the popup is confirmed. */
    protected abstract void onConfirm();

    /** Called once when the popup is cancelled. */
    protected abstract void onCancel();

    /** Called once when the popup is hidden without being confirmed or cancelled. */
    protected abstract void onHide();

    private boolean isArrowLeft() {
        return arrowDirection == ShapeTools.Direction.LEFT;
    }

    /**
     * With TOP, the popup is centred under the anchor and its top edge is at the anchor. For
     * example, anchor (500,300) and size 200 by 100 give (400,300). With LEFT, the same values
     * give (500,250), centred vertically to the right.
     */
    private Point locationFor(int width, int height) {
        if (isArrowLeft()) {
            return new Point(anchor.x, anchor.y - height / 2);
        }
        return new Point(anchor.x - width / 2, anchor.y);
    }

    /**
     * A line border that leaves room on the arrow's side and draws the arrow there.
     */
    private class ArrowBorder extends AbstractBorder {

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // A 1 pixel line all round, plus ARROW on the arrow's side. TOP gives (9,1,1,1).
            insets.set(1, 1, 1, 1);
            if (isArrowLeft()) {
                insets.left += ARROW;
            } else {
                insets.top += ARROW;
            }
            return insets;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(BORDER_COLOR);
            if (isArrowLeft()) {
                int mid = y + height / 2;
                // The rectangle starts ARROW pixels in from the left and leaves that strip for the
                // arrow.
                g.drawRect(x + ARROW, y, width - ARROW - 1, height - 1);
                g.setColor(c.getBackground());
                // This line erases the rectangle's edge between the arrow's legs, so the arrow
                // opens into the body. With mid = 50, it clears x = 8 from y = 43 to 57, and the
                // legs then meet the edge at 42 and 58.
                g.drawLine(x + ARROW, mid - ARROW + 1, x + ARROW, mid + ARROW - 1);
                g.setColor(BORDER_COLOR);
                g.drawLine(x, mid, x + ARROW, mid - ARROW);
                g.drawLine(x, mid, x + ARROW, mid + ARROW);
            } else {
                int mid = x + width / 2;
                g.drawRect(x, y + ARROW, width - 1, height - ARROW - 1);
                g.setColor(c.getBackground());
                // The same as on the left side, turned to the top edge: the stretch between the
                // legs' ends is cleared in the background colour.
                g.drawLine(mid - ARROW + 1, y + ARROW, mid + ARROW - 1, y + ARROW);
                g.setColor(BORDER_COLOR);
                g.drawLine(mid, y, mid - ARROW, y + ARROW);
                g.drawLine(mid, y, mid + ARROW, y + ARROW);
            }
        }
    }
}
