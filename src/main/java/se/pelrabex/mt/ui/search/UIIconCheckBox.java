package se.pelrabex.mt.ui.search;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that shows a fixed icon between its check mark and its text, so that a choice is
 * known by its picture as well as its name.
 */
public class UIIconCheckBox extends JCheckBox {

    private Icon staticIcon;

    public UIIconCheckBox() {
        super();
    }

    /**
     * @param icon the icon shown beside the check mark; <code>null</code> for none
     */
    public void setStaticIcon(Icon icon) {
        this.staticIcon = icon;
        installIcons();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The check mark comes from the look and feel, so it is taken again after a change.
        installIcons();
    }

    private void installIcons() {
        Icon check = UIManager.getIcon("CheckBox.icon");
        Icon icon = (staticIcon == null || check == null) ? null : new CheckAndIcon(check, staticIcon);
        setIcon(icon);
        setSelectedIcon(icon);
        setPressedIcon(icon);
        setRolloverIcon(icon);
        setRolloverSelectedIcon(icon);
        setDisabledIcon(icon);
        setDisabledSelectedIcon(icon);
        revalidate();
        repaint();
    }

    /**
     * The look and feel's check mark, which paints the box's state, followed by the fixed icon.
     */
    private static final class CheckAndIcon implements Icon {

        private static final int GAP = 4;
        private final Icon check;
        private final Icon icon;

        CheckAndIcon(Icon check, Icon icon) {
            this.check = check;
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int h = getIconHeight();
            check.paintIcon(c, g, x, y + (h - check.getIconHeight()) / 2);
            icon.paintIcon(c, g, x + check.getIconWidth() + GAP, y + (h - icon.getIconHeight()) / 2);
        }

        @Override
        public int getIconWidth() {
            return check.getIconWidth() + GAP + icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return Math.max(check.getIconHeight(), icon.getIconHeight());
        }
    }
}
