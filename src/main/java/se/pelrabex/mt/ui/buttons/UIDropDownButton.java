/*
 * A button that shows a popup menu of the actions added to it, just below itself, when it is
 * pressed. addAction and clear fill the one menu the button owns, and the action listener shows it
 * only when it has entries. The preferred size grows by ARROW_SPACE so that paintComponent can
 * draw a small triangle in that strip on the right.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that opens a menu of actions below itself when pressed; a small arrow on its right
 * shows that it does.
 */
public class UIDropDownButton extends JButton {

    /**
     * Width added to the preferred size, and how far from the right edge the arrow starts.
     */
    private static final int ARROW_SPACE = 10;

    private final JPopupMenu menu = new JPopupMenu();

    public UIDropDownButton() {
        this("");
    }

    public UIDropDownButton(String text) {
        super(text);
        // Text and icon keep to the left, clear of the arrow drawn on the right.
        setHorizontalAlignment(LEFT);
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (menu.getComponentCount() > 0) {
                    // The menu's top left corner is placed at y = getHeight(), that is, at the
                    // button's bottom left corner. An empty menu is never shown.
                    menu.show(UIDropDownButton.this, 0, getHeight());
                }
            }
        });
    }

    /**
     * Adds an action as the last entry of the menu.
     */
    public void addAction(Action action) {
        menu.add(action);
    }

    /**
     * Removes every entry from the menu.
     */
    public void clear() {
        menu.removeAll();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // A size the caller set explicitly is returned unchanged. Only a computed size gets the
        // extra room for the arrow.
        if (!isPreferredSizeSet()) {
            d.width += ARROW_SPACE;
        }
        return d;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The arrow sits in the room the preferred size adds on the right.
        int cx = getWidth() - ARROW_SPACE - 1;
        int cy = getHeight() / 2 - 2;
        // A disabled button draws the arrow in a darker shade of its background instead of its
        // foreground colour.
        g.setColor(isEnabled() ? getForeground() : getBackground().darker());
        g.fillPolygon(new int[]{cx, cx + 7, cx + 3}, new int[]{cy, cy, cy + 4}, 3);
    }
}
