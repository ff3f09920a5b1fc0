/*
 * A glue added in the constructor divides the bar. Left and top items are inserted at the glue's
 * current index, so they line up before it in the order they are added. Right and bottom items are
 * appended after it. The top and bottom methods delegate to the left and right ones, so in a
 * vertical bar the same glue separates top from bottom. Every button passes through prepare before
 * it is added.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A tool bar with two ends: in a horizontal bar buttons go to the left or to the right end, in a
 * vertical bar to the top or to the bottom, and a glue between the two ends keeps them apart.
 * Buttons made from actions show their icons only, with the action's description as tool tip.
 */
public class UIToolBar extends JToolBar {

    /**
     * Used for both width and height, so a space works in either orientation.
     */
    private static final int SPACE = 8;

    /**
     * The divider between the two groups. Every left or top insertion looks up its current index.
     */
    private final Component glue;

    /**
     * @param orientation {@link SwingConstants#HORIZONTAL} or {@link SwingConstants#VERTICAL}.
     */
    public UIToolBar(int orientation) {
        super(orientation);
        // A fixed bar with rollover borders, so buttons show a border only under the mouse.
        setFloatable(false);
        setRollover(true);
        // Only VERTICAL gives vertical glue. Any other value gives horizontal glue.
        glue = orientation == VERTICAL ? Box.createVerticalGlue() : Box.createHorizontalGlue();
        add(glue);
    }

    /**
     * Adds a button for the action at the end of the left group.
     *
     * @return the button.
     */
    public JButton addLeft(Action action) {
        // The cast holds because addLeft(AbstractButton) returns the JButton that createButton
        // made.
        return (JButton) addLeft(createButton(action));
    }

    /**
     * Adds a button at the end of the left group.
     *
     * @return the button.
     */
    public AbstractButton addLeft(AbstractButton button) {
        prepare(button);
        // Inserting at the glue's index puts the button just before it: [glue] becomes [A, glue],
        // then [A, B, glue].
        add(button, getComponentIndex(glue));
        return button;
    }

    /**
     * Adds a button for the action at the end of the right group.
     *
     * @return the button.
     */
    public JButton addRight(Action action) {
        JButton button = createButton(action);
        // Appended after the glue and after earlier right buttons: [A, glue, R1] becomes [A, glue,
        // R1, R2].
        add(button);
        return button;
    }

    /**
     * Adds a separator at the end of the left group.
     */
    public void addSeparatorLeft() {
        // The tool bar turns the separator across its own orientation.
        add(new JToolBar.Separator(), getComponentIndex(glue));
    }

    /**
     * Adds an empty space at the end of the left group.
     */
    public void addSpaceLeft() {
        // A square rigid area, so the gap is the same in either orientation.
        add(Box.createRigidArea(new Dimension(SPACE, SPACE)), getComponentIndex(glue));
    }

    /**
     * Adds a button for the action at the end of the top group.
     *
     * @return the button.
     */
    public JButton addTop(Action action) {
        // Delegates to the left group, which in a vertical bar sits above the glue.
        return addLeft(action);
    }

    /**
     * Adds a button at the end of the top group.
     *
     * @return the button.
     */
    public AbstractButton addTop(AbstractButton button) {
        return addLeft(button);
    }

    /**
     * Adds an empty space at the end of the top group.
     */
    public void addSpaceTop() {
        addSpaceLeft();
    }

    /**
     * Adds a button for the action at the end of the bottom group.
     *
     * @return the button.
     */
    public JButton addBottom(Action action) {
        return addRight(action);
    }

    private JButton createButton(Action action) {
        JButton button = new JButton(action);
        prepare(button);
        return button;
    }

    /**
     * A button without an icon keeps its text. Buttons are made unfocusable, so a click leaves
     * keyboard focus where it was.
     */
    private void prepare(AbstractButton button) {
        // A button with an icon shows only the icon; its name is left to the tool tip.
        if (button.getIcon() != null) {
            button.setHideActionText(true);
        }
        button.setFocusable(false);
    }
}
