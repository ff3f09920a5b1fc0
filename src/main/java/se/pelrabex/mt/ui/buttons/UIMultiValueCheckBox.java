/*
 * A check box that keeps an indefinite flag beside its model's selection. getState reads the flag
 * before the selection, and setState writes both. The custom toggle model clears the flag on the
 * next selection change and forces that change to selected. The icon wraps the look and feel's
 * check box icon and draws a dash over it while the flag is set. The field is shared by the icon,
 * the model and the two state methods.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * A check box for a value shared by several objects: besides selected and unselected it has an
 * indefinite state, for when the objects differ, shown as a dash. A click on an indefinite box
 * selects it; after that it toggles as usual.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    /**
     * The states of the box.
     */
    public enum State {
        SELECTED, UNSELECTED, INDEFINITE
    }

    /**
     * True only in the INDEFINITE state. While it is true, the model stays unselected.
     */
    private boolean indefinite;

    public UIMultiValueCheckBox(String text, State state) {
        super(text);
        // The model is installed before setState, so the state is written through MultiValueModel.
        setModel(new MultiValueModel());
        final Icon base = UIManager.getIcon("CheckBox.icon");
        // Without a CheckBox.icon in the look and feel, no dash is drawn, but getState still
        // reports INDEFINITE.
        if (base != null) {
            setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    base.paintIcon(c, g, x, y);
                    if (indefinite) {
                        int w = getIconWidth();
                        int h = getIconHeight();
                        g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
                        // The dash is centred and half the icon's width. For a 13 by 13 icon it is
                        // a 6 by 2 bar at (x+3, y+5).
                        g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
                    }
                }

                @Override
                public int getIconWidth() {
                    return base.getIconWidth();
                }

                @Override
                public int getIconHeight() {
                    return base.getIconHeight();
                }
            });
        }
        setState(state);
    }

    /**
     * @return the state of the box.
     */
    public State getState() {
        if (indefinite) {
            return State.INDEFINITE;
        }
        return isSelected() ? State.SELECTED : State.UNSELECTED;
    }

    /**
     * Sets the state of the box; an indefinite box reports itself as not selected.
     */
    public void setState(State state) {
        // The flag is cleared first. Otherwise MultiValueModel would turn setSelected(false) on an
        // indefinite box into a select.
        indefinite = false;
        getModel().setSelected(state == State.SELECTED);
        // INDEFINITE passed false to the model above, so the flag is set only after the model is
        // unselected.
        indefinite = state == State.INDEFINITE;
        repaint();
    }

    /**
     * The toggle model: a change of the selection by a click leaves the indefinite state, to
     * selected, before the box's listeners hear of the click.
     */
    private class MultiValueModel extends JToggleButton.ToggleButtonModel {

        @Override
        public void setSelected(boolean selected) {
            // Any setSelected call made while the flag is set ends selected, whatever its
            // argument. For example, setSelected(false) on an indefinite box gives SELECTED.
            if (indefinite) {
                indefinite = false;
                selected = true;
            }
            super.setSelected(selected);
        }
    }
}
