/*
 * Builds a start-page column from a header panel and a content panel, and adds actions as flat,
 * link-like buttons whose text colour follows the mouse. The settings button is decided late: the
 * first addNotify asks getSettingsActions once and adds a gear button only if the list isn't
 * empty. The button asks again on every click to fill a fresh popup menu. Links and other
 * components appear in the order they are added.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A column of a start page: a heading, and below it a list of links (actions shown as flat
 * buttons with an icon) and other content. A column whose subclass offers settings actions gets a
 * small button in its heading that opens them as a menu.
 */
public class UIColumnPanel extends JPanel {

    /** The panel below the heading that holds the links and the other content. */
    protected final JPanel content = new JPanel(new VerticalLayout(2));

    private final JPanel header = new JPanel(new BorderLayout());
    /**
     * Set on the first addNotify, so removing and re-adding the column never adds a second gear
     * button.
     */
    private boolean settingsChecked = false;

    /**
     * @param title the heading of the column.
     */
    public UIColumnPanel(String title) {
        // Leaves a 6-pixel vertical gap between the heading and the content.
        super(new BorderLayout(0, 6));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel heading = new JLabel(title);
        // Bold, and 3 points larger than the label's default font.
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 3f));
        heading.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        header.setOpaque(false);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                BorderFactory.createEmptyBorder(0, 0, 3, 0)));
        header.add(heading, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        content.setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    /**
     * Adds a link that runs the action, with the action's own icon.
     */
    public void addAction(Action action) {
        // The cast needs SMALL_ICON to be null or an Icon; null gives a link without an icon.
        addAction(action, (Icon) action.getValue(Action.SMALL_ICON));
    }

    /**
     * Adds a link that runs the action, shown with the given icon.
     */
    public void addAction(Action action, Icon icon) {
        JButton link = new JButton(action);
        // Set after construction, because a button built from an action takes the action's icon;
        // this replaces it.
        link.setIcon(icon);
        link.setHorizontalAlignment(SwingConstants.LEADING);
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.setFocusPainted(false);
        link.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        link.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setRolloverEnabled(true);
        // Runs on every change of the button model and sets the colour from the rollover flag, so
        // leaving the link restores the dark grey.
        link.getModel().addChangeListener(e -> link.setForeground(link.getModel().isRollover()
                ? UIColorScheme.MAIN_COLOR_MEDIUM : UIColorScheme.PELRABEX_GRAY_DARK));
        content.add(link);
    }

    /**
     * Adds a component below the links and content added before.
     */
    public void addContent(Component component) {
        // Goes below the links in the vertical layout, 2 pixels apart.
        content.add(component);
    }

    /**
     * Removes all links and content.
     */
    public void removeAllContent() {
        content.removeAll();
        // Revalidated and repainted here because the column may already be shown. The add methods
        // leave that to the caller.
        content.revalidate();
        content.repaint();
    }

    /**
     * The actions of the column's settings menu; none by default, so no settings button is shown.
     */
    protected List<Action> getSettingsActions() {
        return Collections.emptyList();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Asked once, when the column is first shown, so the subclass is fully built by then.
        if (!settingsChecked) {
            settingsChecked = true;
            // An empty list means no button, and no later change adds one, since this check never
            // runs again.
            if (!getSettingsActions().isEmpty()) {
                header.add(createSettingsButton(), BorderLayout.EAST);
                header.revalidate();
            }
        }
    }

    private JButton createSettingsButton() {
        final JButton button = new JButton();
        try {
            // A URL whose protocol has no registered handler throws MalformedURLException. That is
            // logged, and the button then has no icon.
            button.setIcon(new ImageIcon(new URL("icon:o16/gear.png")));
        } catch (MalformedURLException ex) {
            Logger.getLogger(UIColumnPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        button.setBackground(Color.WHITE);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The actions are asked for each time, so they may depend on the column's state.
                JPopupMenu menu = new JPopupMenu();
                for (Action action : getSettingsActions()) {
                    menu.add(action);
                }
                // Shown just below the button, lined up with its left edge.
                menu.show(button, 0, button.getHeight());
            }
        });
        return button;
    }
}
