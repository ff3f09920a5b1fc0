/*
 * A BorderLayout panel with a scrolling ButtonBar on the west and a view panel in the centre. Each
 * button's action is expected to call setViewComponent, which replaces the single child of the
 * view panel. The ButtonBar keeps its toggle buttons in one ButtonGroup and spaces them with
 * struts. setFirstSelected only marks a button as selected, so the first view has to be set
 * separately.
 */
package se.pelrabex.mt.ui.buttons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A panel with a column of category buttons on its left and, beside it, the view of the chosen
 * category, as in a settings dialog: each button's action puts its view in place through
 * {@link #setViewComponent(Component)}.
 */
public class UIButtonBarContainer extends JPanel {

    private final ButtonBar buttonBar = new ButtonBar();
    private final JPanel viewPanel = new JPanel(new BorderLayout());

    public UIButtonBarContainer() {
        super(new BorderLayout());
        // Scrolls only vertically, so the column keeps its width and long columns scroll.
        JScrollPane barScroll = new JScrollPane(buttonBar,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        barScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY));
        add(barScroll, BorderLayout.WEST);
        viewPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        add(viewPanel, BorderLayout.CENTER);
    }

    /**
     * @return the column of category buttons.
     */
    public ButtonBar getButtonBar() {
        return buttonBar;
    }

    /**
     * Shows the given component as the view, in place of the one shown before.
     */
    public void setViewComponent(Component view) {
        // Only one view is shown at a time. A null view leaves the area empty.
        viewPanel.removeAll();
        if (view != null) {
            viewPanel.add(view, BorderLayout.CENTER);
        }
        // The panel may already be on screen, so it must be laid out and repainted again after its
        // children change.
        viewPanel.revalidate();
        viewPanel.repaint();
    }

    /**
     * The column of category buttons: toggle buttons of which one is selected at a time, each
     * showing its action's name above the 24 pixel icon its action names under "iconName".
     */
    public static class ButtonBar extends JPanel {

        /**
         * The shared group keeps at most one button selected.
         */
        private final ButtonGroup group = new ButtonGroup();

        /**
         * Package-private, so outside code gets the bar only through getButtonBar.
         */
        ButtonBar() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            setBackground(Color.WHITE);
        }

        /**
         * Adds a button for the action at the end of the column.
         */
        public void addButton(Action action) {
            JToggleButton button = new JToggleButton(action);
            Object iconName = action.getValue("iconName");
            // The "icon:" URL is used only when the action has no large icon of its own. If no
            // handler is installed for that protocol, new URL throws MalformedURLException, which
            // is logged, and the button has no icon.
            if (iconName != null && action.getValue(Action.LARGE_ICON_KEY) == null) {
                try {
                    button.setIcon(new ImageIcon(new URL("icon:o24/" + iconName)));
                } catch (MalformedURLException ex) {
                    Logger.getLogger(UIButtonBarContainer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.setFocusPainted(false);
            // The preferred size is at least 90 by 60: a 70 by 50 button becomes 90 by 60, and a
            // 110 by 55 button becomes 110 by 60. Setting the maximum to the same size stops
            // BoxLayout from stretching the button.
            Dimension size = new Dimension(Math.max(90, button.getPreferredSize().width),
                    Math.max(60, button.getPreferredSize().height));
            button.setPreferredSize(size);
            button.setMaximumSize(size);
            group.add(button);
            // A strut goes before every button except the first, so the spacing appears only
            // between buttons.
            if (getComponentCount() > 0) {
                add(Box.createVerticalStrut(4));
            }
            add(button);
            revalidate();
        }

        /**
         * Selects the first button, without running its action.
         */
        public void setFirstSelected() {
            // Skips the struts. setSelected runs no action, so the view does not change.
            for (Component c : getComponents()) {
                if (c instanceof JToggleButton) {
                    ((JToggleButton) c).setSelected(true);
                    return;
                }
            }
        }
    }
}
