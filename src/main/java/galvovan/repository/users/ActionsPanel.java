/*
 * Shows one action as a single button centred in the panel.
 */
package galvovan.repository.users;

import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The users editor's panel for a node that offers one action: a large button for it in the middle.
 */
public class ActionsPanel extends JPanel {

    public ActionsPanel(Action action) {
        // GridBagLayout with default constraints centres the lone button and keeps it at its
        // preferred size instead of stretching it.
        super(new GridBagLayout());
        JButton button = new JButton(action);
        // The large icon, when the action has one, stands above its name.
        if (action.getValue(Action.LARGE_ICON_KEY) != null) {
            button.setVerticalTextPosition(SwingConstants.BOTTOM);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
        }
        add(button);
    }
}
