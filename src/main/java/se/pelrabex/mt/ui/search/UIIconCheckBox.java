/*
 * Builds one combined icon from the look and feel's check mark and a fixed picture and installs it
 * for every button state. The icon is rebuilt whenever the fixed icon or the look and feel
 * changes.
 */
package se.pelrabex.mt.ui.search;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that shows a fixed icon between its check mark and its text, so that a choice is
 * known by its picture as well as its name.
 */
public class UIIconCheckBox extends JCheckBox {

    /**
     * The pixels between the look and feel's check mark and the fixed icon.
     */
    private static final int CHECK_ICON_GAP = 4;

    /**
     * Null means the box uses the look and feel's own default icons.
     */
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
        // With no fixed icon, or no check mark from UIManager, the icon is null, which leaves the
        // look and feel to draw its default check box.
        Icon icon = (staticIcon == null || check == null) ? null : new UIPairIcon(check, staticIcon, CHECK_ICON_GAP);
        setIcon(icon);
        // Every state gets the same pair; the check mark part draws the checked, pressed and
        // disabled look itself from the button it is painted on.
        setSelectedIcon(icon);
        setPressedIcon(icon);
        setRolloverIcon(icon);
        setRolloverSelectedIcon(icon);
        setDisabledIcon(icon);
        setDisabledSelectedIcon(icon);
        // The pair is wider than a plain check mark, so the preferred size changes and layout must
        // be redone.
        revalidate();
        repaint();
    }
}
