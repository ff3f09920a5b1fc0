/*
 * A button whose icon paints the current colour as a 16 by 12 swatch with a dark outline. When it
 * is pressed, it opens UIColorChooser with the button's text as title and the current colour as
 * start. A chosen colour goes through setColor, which repaints and fires "color". Cancelling
 * changes nothing and fires nothing.
 */
package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that shows a colour as a swatch beside its text and, when pressed, lets the user pick
 * another one; a new colour is announced as the bound property {@code "color"}.
 */
public class UIColorPickerButton extends JButton {

    /**
     * The colour starts as black.
     */
    private Color color = Color.BLACK;

    public UIColorPickerButton() {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // A disabled button shows a light grey swatch, whatever its colour.
                g.setColor(isEnabled() ? color : Color.LIGHT_GRAY);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.DARK_GRAY);
                // The size minus 1 keeps the outline inside the 16 by 12 area.
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 12;
            }
        });
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color chosen = UIColorChooser.showDialog(UIColorPickerButton.this, getText(), color);
                if (chosen != null) {
                    setColor(chosen);
                }
            }
        });
    }

    /**
     * @return the colour the button shows.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the colour the button shows and fires {@code "color"} when it changed.
     */
    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        repaint();
        // PropertyChangeSupport sends no event when the old and new values are equal and not null.
        // So picking the same colour again notifies no listener.
        firePropertyChange("color", old, color);
    }
}
