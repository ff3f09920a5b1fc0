/*
 * Displays a fixed icon and message, centred, with nothing to act on.
 */
package galvovan.repository.users;

import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The users editor's panel for a node that only needs a hint: an icon with a message below it, in
 * the middle.
 */
public class MessagePanel extends JPanel {

    public MessagePanel(Icon icon, String message) {
        // GridBagLayout with default constraints centres the single label at its preferred size.
        super(new GridBagLayout());
        JLabel label = new JLabel(message, icon, SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        add(label);
    }
}
