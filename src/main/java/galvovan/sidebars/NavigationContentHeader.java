/*
 * Draws a sidebar's title header: a light gray bar with a bottom line, and its text and optional
 * icon painted in the center. When settings are given, a gear button at the right opens a popup
 * holding the settings' editor component. A new popup is built on each click. Confirming or hiding
 * it saves the editor's values, and cancelling discards them.
 */
package galvovan.sidebars;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class NavigationContentHeader extends JPanel {

    private final String text;
    private final Icon icon;
    private JButton settingsButton;

    public NavigationContentHeader(final String text, final Icon icon, final SidebarSettings settings) {
        this.text = text;
        this.icon = icon;
        setOpaque(true);
        setLayout(new BorderLayout());
        // The 30-pixel strut gives the panel its height, since the text is painted rather than
        // laid out as a child component.
        add(BorderLayout.CENTER, Box.createVerticalStrut(30));
        setBackground(UIColorScheme.PELRABEX_GRAY_LIGHT);
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM));
        if (settings != null) {
            settingsButton = new JButton(createSettingsAction(settings));
            settingsButton.setBorderPainted(false);
            settingsButton.setContentAreaFilled(false);
            settingsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            settingsButton.setPreferredSize(new Dimension(30, 30));
            add(BorderLayout.EAST, settingsButton);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Works on a copy of the graphics, disposed at the end, so the hints, font and color set
        // here do not carry over to later painting.
        Graphics2D g2 = (Graphics2D) g.create();
        Rectangle bounds = new Rectangle(getSize());
        //Render with the desktop font hints.
        Map<?, ?> hints = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints != null) {
            g2.addRenderingHints(hints);
        }
        g2.setFont(new JLabel().getFont().deriveFont(Font.PLAIN, 15f));
        g2.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
        FontMetrics fm = g2.getFontMetrics(g2.getFont());
        int iconWidth = icon == null ? 0 : icon.getIconWidth();
        // Centers the text, then shifts it right by half the icon width; the icon sits 5 pixels
        // left of the text. With width 200, text width 80 and icon width 16: textX = (200 - 80 +
        // 16) / 2 = 68 and iconX = 68 - 16 - 5 = 47.
        int textX = bounds.x + (bounds.width - fm.stringWidth(text) + iconWidth) / 2;
        // The baseline is half height plus half the ascent minus half the descent, which puts the
        // middle of the glyph box on the vertical center.
        int textY = bounds.y + bounds.height / 2 + fm.getAscent() / 2 - fm.getDescent() / 2;
        g2.drawString(text, textX, textY);
        if (icon != null) {
            int iconX = textX - icon.getIconWidth() - 5;
            int iconY = bounds.y + (bounds.height - icon.getIconHeight()) / 2;
            icon.paintIcon(this, g, iconX, iconY);
        }
        g2.dispose();
    }

    private Action createSettingsAction(final SidebarSettings settings) {
        Icon icon = null;
        try {
            // If the URL is rejected as malformed, icon stays null and the button shows neither
            // icon nor text.
            icon = new ImageIcon(new URL("icon:o16/gearwheel.png"));
        } catch (MalformedURLException e) {
        }
        return new AbstractAction("", icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                SettingsUI ui = new SettingsUI(settings);
                ui.setPreferredArrowDirection(ShapeTools.Direction.TOP);
                JButton button = (JButton) e.getSource();
                // The popup is anchored at the button's center with its arrow set to point up.
                ui.show(button, button.getWidth() / 2, button.getHeight() / 2);
            }
        };
    }

    private static class SettingsUI extends UIPopup {

        private SidebarSettings settings;
        private JComponent editorComponent;

        public SettingsUI(SidebarSettings settings) {
            super(false, true);
            this.settings = settings;
            setLayout(new BorderLayout());
            // The editor component is fetched once, and this same instance is handed back to the
            // settings on confirm, cancel or hide.
            add(BorderLayout.CENTER, this.editorComponent = settings.getEditorComponent());
            pack();
        }

        protected void onConfirm() {
            settings.saveSettings(editorComponent);
        }

        protected void onCancel() {
            settings.discardSettings(editorComponent);
        }

        protected void onHide() {
            settings.saveSettings(editorComponent);
        }
    }
}
